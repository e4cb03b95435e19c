package com.tellaren.rndradio.beans;

import com.tellaren.rndradio.enums.PlaylistVisibilityType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A personal or public playlist. It is passed to PlaylistActivity as an Intent extra, and two
 * beans are the same playlist when their ids are equal.
 */
public class PlaylistBean implements Serializable {

    /**
     * Keep this value fixed: if it changes, a bean serialized under the old value can no longer be
     * read back.
     */
    private static final long serialVersionUID = 4018552509077702029L;

    private String id;
    private String name;
    private String imageUrl;
    private String username;
    private String highlight;
    /**
     * Compared as text when favourites are sorted by date.
     */
    private String lastUpdateDate;
    private int followings;
    private int listenings;
    private int numberOfSongs;
    /**
     * Every server or search source sets false; the device's own playlists (getPlaylistList)
     * never set it.
     */
    private boolean personalPlaylist = true;
    private boolean updated;
    private boolean loading;
    /**
     * Any field added to this class must be Serializable too, or putting the bean into an Intent
     * extra fails.
     */
    private PlaylistVisibilityType playlistVisibilityType;
    /**
     * Starts empty; callers add the tags straight after creating the bean.
     */
    private final List<String> tagList = new ArrayList<>();

    public String getId() {
        return id;
    }

    /**
     * The id is the whole identity, so changing it on a bean already held in a hash set or map
     * leaves it unfindable there.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getHighlight() {
        return highlight;
    }

    public void setHighlight(String highlight) {
        this.highlight = highlight;
    }

    public String getLastUpdateDate() {
        return lastUpdateDate;
    }

    public void setLastUpdateDate(String lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }

    public int getFollowings() {
        return followings;
    }

    public void setFollowings(int followings) {
        this.followings = followings;
    }

    public int getListenings() {
        return listenings;
    }

    public void setListenings(int listenings) {
        this.listenings = listenings;
    }

    public int getNumberOfSongs() {
        return numberOfSongs;
    }

    public void setNumberOfSongs(int numberOfSongs) {
        this.numberOfSongs = numberOfSongs;
    }

    public boolean isPersonalPlaylist() {
        return personalPlaylist;
    }

    public void setPersonalPlaylist(boolean personalPlaylist) {
        this.personalPlaylist = personalPlaylist;
    }

    public boolean isUpdated() {
        return updated;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public PlaylistVisibilityType getPlaylistVisibilityType() {
        return playlistVisibilityType;
    }

    public void setPlaylistVisibilityType(PlaylistVisibilityType playlistVisibilityType) {
        this.playlistVisibilityType = playlistVisibilityType;
    }

    /**
     * Returns the live list, not a copy: tags added through it belong to the bean, and the field
     * is final, so there is no setter.
     */
    public List<String> getTagList() {
        return tagList;
    }

    /**
     * Equal by id only; a bean without an id equals only itself.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PlaylistBean)) {
            return false;
        }
        return id != null && id.equals(((PlaylistBean) o).id);
    }

    @Override
    public int hashCode() {
        // Matches equals: beans with the same id share a hash, and every bean without an id hashes
        // to 0.
        return id != null ? id.hashCode() : 0;
    }
}
