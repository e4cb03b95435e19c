package com.tellaren.rndradio.beans;

import com.tellaren.rndradio.enums.SearchElementType;

/**
 * A row of the search results. text1 is the song title, artist, tag, history entry or section
 * label; text2 is the artist of a song row.
 */
public class SearchBean {

    private String text1;
    private String text2;
    private String imageUrl;
    /**
     * Tells the row kinds apart, since text1 holds a different kind of value for each; text2 is
     * meaningful only on song rows.
     */
    private SearchElementType searchElementType;

    public String getText1() {
        return text1;
    }

    public void setText1(String text1) {
        this.text1 = text1;
    }

    public String getText2() {
        return text2;
    }

    public void setText2(String text2) {
        this.text2 = text2;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public SearchElementType getSearchElementType() {
        return searchElementType;
    }

    public void setSearchElementType(SearchElementType searchElementType) {
        this.searchElementType = searchElementType;
    }
}
