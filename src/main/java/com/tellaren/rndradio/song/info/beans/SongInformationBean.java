/*
 * Serializable bean that holds LastFM song details, filled through setters and read through the
 * InformationInterface methods. getInformationList turns the song, artist, album and tags fields
 * into display rows made of an HTML-marked label, SEPARATOR and the value. The labels are
 * localized strings taken from the main activity held by CrossApplicationReferencesSingleton, so
 * that activity must be set before rows are built. The interface's wiki text and link map onto
 * songInformation and songUrl.
 */
package com.tellaren.rndradio.song.info.beans;

import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.singletons.CrossApplicationReferencesSingleton;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Data class that holds information about a song on LastFM
 *
 *
 */
public class SongInformationBean implements Serializable, InformationInterface {

    /**
     * Declared explicitly so that the stream id does not change when the class is recompiled after
     * edits.
     */
    private static final long serialVersionUID = 2746724981583271508L;

    //========================================================
    //FIELDS
    //========================================================
    private String artist;
    private String artistUrl;
    private String album;
    private String albumUrl;
    private String tags;
    private String imageUrl;
    private String songInformation;
    private String song;
    private String songUrl;
    private String artistId;
    private String albumId;
    //========================================================
    //========================================================
    //METHODS
    //========================================================

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getArtistUrl() {
        return artistUrl;
    }

    public void setArtistUrl(String artistUrl) {
        this.artistUrl = artistUrl;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getAlbumUrl() {
        return albumUrl;
    }

    public void setAlbumUrl(String albumUrl) {
        this.albumUrl = albumUrl;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getSongInformation() {
        return songInformation;
    }

    public void setSongInformation(String songInformation) {
        this.songInformation = songInformation;
    }

    public String getSong() {
        return song;
    }

    public void setSong(String song) {
        this.song = song;
    }

    public String getSongUrl() {
        return songUrl;
    }

    public void setSongUrl(String songUrl) {
        this.songUrl = songUrl;
    }

    public String getArtistId() {
        return artistId;
    }

    public void setArtistId(String artistId) {
        this.artistId = artistId;
    }

    public String getAlbumId() {
        return albumId;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    @Override
    public List<String> getInformationList() {
        List<String> list = new ArrayList<>();

        // Fetched on each call and used only for the labels; if it is null and any field is
        // non-empty, the getString call throws NullPointerException.
        MainActivity mainActivity = CrossApplicationReferencesSingleton.getInstance().getMainActivity();

        // Null and empty fields are skipped, so the list holds between zero and four rows.
        // Example: song set to Yesterday with artist, album and tags empty gives one row,
        // <b>label</b>:@@@Yesterday.
        if(song != null && !song.equals(""))
            list.add("<b>" + mainActivity.getString(R.string.songString) + "</b>:" + SEPARATOR + song);

        // Artist and album values are wrapped in <u> tags, while song and tags values are not.
        if(artist != null && !artist.equals(""))
            list.add("<b>" + mainActivity.getString(R.string.artistString) + "</b>:" + SEPARATOR + "<u>" + artist + "</u>");

        if(album != null && !album.equals(""))
            list.add("<b>" + mainActivity.getString(R.string.album) + "</b>:" + SEPARATOR + "<u>" + album + "</u>");

        if(tags != null && !tags.equals(""))
            list.add("<b>" + mainActivity.getString(R.string.tags) + "</b>:" + SEPARATOR + tags);

        return list;
    }

    /**
     * Reads songInformation, so the wiki text is whatever setSongInformation last stored, possibly
     * null.
     */
    @Override
    public String getWikiText() {
        return songInformation;
    }

    @Override
    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * The LastFM link is the song's page, songUrl, and not artistUrl or albumUrl.
     */
    @Override
    public String getLastFMLink() {
        return songUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
    //========================================================

}
