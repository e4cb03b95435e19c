/*
 * Builds a small playlist record from a SongInfo. Its setters are private, so createFromSongInfo
 * is the only way to fill one.
 */
package com.tellaren.rndradio.beans;

public class SongPlaylistBean {
    private String song;
    private String artist;
    private String songUrl;
    private String imageUrl;

    public String getSong() {
        return song;
    }

    private void setSong(String song) {
        this.song = song;
    }

    public String getArtist() {
        return artist;
    }

    private void setArtist(String artist) {
        this.artist = artist;
    }

    public String getSongUrl() {
        return songUrl;
    }

    private void setSongUrl(String songUrl) {
        this.songUrl = songUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    private void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public static SongPlaylistBean createFromSongInfo(SongInfo songInfo) {
        SongPlaylistBean bean = new SongPlaylistBean();
        bean.setSong(songInfo.getSong());
        bean.setArtist(songInfo.getArtist());

        // Local files keep their url as the song address. Remote songs take the first
        // space-separated token of links instead of the stream url; for example, links "a b" gives
        // "a". A remote song with null links throws NullPointerException here.
        if (songInfo.isLocalFile()) {
            bean.setSongUrl(songInfo.getUrl());
        } else {

            bean.setSongUrl(songInfo.getLinks().split(" ")[0]);
        }

        bean.setImageUrl(songInfo.getImageUrl());

        return bean;
    }
}
