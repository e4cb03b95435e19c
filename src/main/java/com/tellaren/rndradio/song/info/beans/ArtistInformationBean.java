/*
 * Holds one artist's details and presents them through InformationInterface. getInformationList
 * builds HTML rows with bold localized labels. getWikiText, getImageUrl and getLastFMLink return
 * the stored description, image and link unchanged. Similar artists are added in place through the
 * live list that getSimilarArtist returns, because the field is final and has no setter.
 */
package com.tellaren.rndradio.song.info.beans;

import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.singletons.CrossApplicationReferencesSingleton;

import java.util.ArrayList;
import java.util.List;

/**
 * Data class that holds information about an artist on LastFM
 *
 */
public class ArtistInformationBean implements InformationInterface {

    //========================================================
    //FIELDS
    //========================================================
    private String artist;
    /**
     * Stored and returned as given; neither getInformationList nor the interface methods read it.
     */
    private String artistID;
    private String artistUrl;
    private String description;
    private String imageUrl;
    /**
     * Shown as a single row exactly as stored; nothing here splits or joins it.
     */
    private String tags;
    /**
     * Entries are "name@@@imageUrl"; starts empty and is filled by the downloader.
     */
    private final List<String> similarArtist = new ArrayList<>();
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

    public String getArtistID() {
        return artistID;
    }

    public void setArtistID(String artistID) {
        this.artistID = artistID;
    }

    public void setArtistUrl(String artistUrl) {
        this.artistUrl = artistUrl;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public List<String> getSimilarArtist() {
        return similarArtist;
    }

    /**
     * The artist value is not underlined, so it is not a link: this page already shows the
     * artist.
     */
    @Override
    public List<String> getInformationList() {
        List<String> list = new ArrayList<>();

        // The labels are resolved through the main activity held by
        // CrossApplicationReferencesSingleton, so this must run after that reference is set.
        MainActivity mainActivity = CrossApplicationReferencesSingleton.getInstance().getMainActivity();

        // Null or empty values add no row, so the result may be empty. With only tags set, it
        // holds just the tags row.
        if(artist != null && !artist.equals(""))
            list.add("<b>" + mainActivity.getString(R.string.artistString) + "</b>:" + SEPARATOR + artist);

        if(tags != null && !tags.equals(""))
            list.add("<b>" + mainActivity.getString(R.string.tags) + "</b>:" + SEPARATOR + tags);

        return list;
    }

    @Override
    public String getWikiText() {
        return description;
    }

    @Override
    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Returns the artist URL.
     */
    @Override
    public String getLastFMLink() {
        return artistUrl;
    }
    //========================================================

}
