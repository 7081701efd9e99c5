/*
 * A mutable holder for one image card's title, description and picture URL. It also has the ad
 * flag that makes ImageCardAdapter show an ad card in its place.
 */
package com.belletro.apps.unobreakingnewsds.model;

/**
 * An image search result, or an ad slot when isAd is set.
 */
public class Image {
    private String title;
    private String description;
    private String pictureURL;
    /**
     * This is false unless setAd(true) is called, and only then does the item become an ad row.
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

    public boolean isAd() {
        return ad;
    }

    public void setAd(boolean ad) {
        this.ad = ad;
    }
}
