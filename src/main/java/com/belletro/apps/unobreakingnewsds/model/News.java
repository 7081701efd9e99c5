/*
 * A mutable holder for one news card: title, description, picture URL, a date string shown exactly
 * as given, and the article link that NewsCardAdapter opens on a tap. The ad flag turns the item
 * into an ad card instead.
 */
package com.belletro.apps.unobreakingnewsds.model;

/**
 * A news search result, or an ad slot when isAd is set.
 */
public class News {
    private String title;
    private String description;
    private String pictureURL;
    private String date;
    private String newsURL;
    /**
     * This defaults to false. For an item marked with setAd(true), NewsCardAdapter binds none of
     * its other fields.
     */
    private boolean ad;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPictureURL() {
        return pictureURL;
    }

    public void setPictureURL(String pictureURL) {
        this.pictureURL = pictureURL;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getNewsURL() {
        return newsURL;
    }

    public void setNewsURL(String newsURL) {
        this.newsURL = newsURL;
    }

    public boolean isAd() {
        return ad;
    }

    public void setAd(boolean ad) {
        this.ad = ad;
    }
}
