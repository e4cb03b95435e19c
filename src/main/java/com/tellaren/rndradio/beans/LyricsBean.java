/*
 * Carries the lyrics text found for a song together with the LyricsSource it came from and a link
 * to it; no field has a default, so each stays null until set.
 */
package com.tellaren.rndradio.beans;

import com.tellaren.rndradio.enums.LyricsSource;

public class LyricsBean {

    private String lyrics;
    private LyricsSource lyricsSource;
    private String lyricsLink;

    public String getLyrics() {
        return lyrics;
    }

    public void setLyrics(String lyrics) {
        this.lyrics = lyrics;
    }

    public LyricsSource getLyricsSource() {
        return lyricsSource;
    }

    public void setLyricsSource(LyricsSource lyricsSource) {
        this.lyricsSource = lyricsSource;
    }

    public String getLyricsLink() {
        return lyricsLink;
    }

    public void setLyricsLink(String lyricsLink) {
        this.lyricsLink = lyricsLink;
    }
}
