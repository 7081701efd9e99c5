/*
 * A mutable holder for one video card: title, description, date, picture URL and a video id. It
 * also has an ad flag that marks the item as an ad slot instead of a video.
 */
package com.belletro.apps.unobreakingnewsds.model;

/**
 * A video search result, or an ad slot when isAd is set.
 */
public class Video {
    private String title;
    private String description;
    private String date;
    private String pictureURL;
    /**
     * This holds only an id, kept separately from the picture URL.
     */
    private String videoId;
    /**
     * This is false by default, so an item is a video unless setAd(true) is called.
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

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getPictureURL() {
        return pictureURL;
    }

    public void setPictureURL(String pictureURL) {
        this.pictureURL = pictureURL;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public boolean isAd() {
        return ad;
    }

    public void setAd(boolean ad) {
        this.ad = ad;
    }
}
