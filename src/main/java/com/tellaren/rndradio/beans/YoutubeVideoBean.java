/*
 * A mutable holder with no checks or copying: each of the three string fields is null until its
 * setter runs and is returned as stored.
 */
package com.tellaren.rndradio.beans;

/**
 * A YouTube video suggested on the song information page.
 */
public class YoutubeVideoBean {

    private String title;
    /**
     * Not checked to be a URL; any string, or null, is kept.
     */
    private String videoUrl;
    private String imageUrl;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
