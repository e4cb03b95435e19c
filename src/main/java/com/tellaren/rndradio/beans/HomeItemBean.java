package com.tellaren.rndradio.beans;

/**
 * A genre, mood or hot-artist tile of the home screen. The display name holds the tag or artist
 * id, and the weight orders the tags.
 */
public class HomeItemBean {

    private String displayName;
    private String imageUrl;
    /**
     * 0 when never set; the value is used only for ordering, so only its size relative to other
     * tiles matters.
     */
    private float weight;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }
}
