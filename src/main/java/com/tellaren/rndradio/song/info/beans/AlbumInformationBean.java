package com.tellaren.rndradio.song.info.beans;

import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.singletons.CrossApplicationReferencesSingleton;

import java.util.ArrayList;
import java.util.List;

/**
 * Data class that holds information about an album on LastFM
 *
 */
public class AlbumInformationBean implements InformationInterface {

    //========================================================
    //FIELDS
    //========================================================
    private String albumName;
    private String albumUrl;
    private String artist;
    private String description;
    private String imageUrl;
    private String tags;
    /**
     * Entries are "song@@@imageUrl"; starts empty and is filled by the downloader.
     */
    private final List<String> tracks = new ArrayList<>();
    //========================================================

    //========================================================
    //METHODS
    //========================================================

    public String getAlbumName() {
        return albumName;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    public void setAlbumUrl(String albumUrl) {
        this.albumUrl = albumUrl;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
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

    /**
     * Returns the list itself, so tracks added through it change this bean.
     */
    public List<String> getTracks() {
        return tracks;
    }

    /**
     * Only the artist value is underlined, which makes it a link to the artist information; the
     * album row is not a link because this page already shows the album.
     */
    @Override
    public List<String> getInformationList() {
        // Rows are HTML: the label in bold, a colon, SEPARATOR, then the value, in the order
        // album, artist, tags.
        List<String> list = new ArrayList<>();

        // MainActivity must be registered, because it supplies the localized row labels.
        MainActivity mainActivity = CrossApplicationReferencesSingleton.getInstance().getMainActivity();

        // A null or empty field adds no row, so the list can be empty.
        if(albumName != null && !albumName.equals(""))
            list.add("<b>" + mainActivity.getString(R.string.album) + "</b>:" + SEPARATOR + albumName);

        // The <u> tag on this value is what makes this row a link.
        if(artist != null && !artist.equals(""))
            list.add("<b>" + mainActivity.getString(R.string.artistString) + "</b>:" + SEPARATOR + "<u>" + artist + "</u>");

        // Tags are shown as one stored string, exactly as they were set.
        if(tags != null && !tags.equals(""))
            list.add("<b>" + mainActivity.getString(R.string.tags) + "</b>:" + SEPARATOR + tags);

        return list;
    }

    @Override
    public String getWikiText() {
        // This is null when no description was set.
        return description;
    }

    @Override
    public String getImageUrl() {
        // This is null when no image URL was set.
        return imageUrl;
    }

    /**
     * Returns the album URL.
     */
    @Override
    public String getLastFMLink() {
        // This is null when setAlbumUrl was never called.
        return albumUrl;
    }
    //========================================================

}
