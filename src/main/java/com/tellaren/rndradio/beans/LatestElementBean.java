/*
 * Describes one entry in a list of recent items, which is a song or a playlist according to
 * playlistType, and carries a flag isExploreMorePlaylistButton.
 */
package com.tellaren.rndradio.beans;

import com.tellaren.rndradio.enums.PlaylistType;

public class LatestElementBean {

    private SongInfo songInfo;
    /**
     * An element never given a type reports SONG.
     */
    private PlaylistType playlistType = PlaylistType.SONG;
    private PlaylistBean playlistBean;
    private boolean isExploreMorePlaylistButton = false;

    public SongInfo getSongInfo() {
        return songInfo;
    }

    public void setSongInfo(SongInfo songInfo) {
        this.songInfo = songInfo;
    }

    public PlaylistType getPlaylistType() {
        return playlistType;
    }

    public void setPlaylistType(PlaylistType playlistType) {
        this.playlistType = playlistType;
    }

    public PlaylistBean getPlaylistBean() {
        // Lazily creates and stores an empty PlaylistBean, so this getter never returns null and
        // later calls return the same instance until setPlaylistBean replaces it.
        if (this.playlistBean == null) {
            this.playlistBean = new PlaylistBean();
        }
        return this.playlistBean;
    }

    public void setPlaylistBean(PlaylistBean playlistBean) {
        this.playlistBean = playlistBean;
    }

    public boolean isExploreMorePlaylistButton() {
        return isExploreMorePlaylistButton;
    }

    public void setExploreMorePlaylistButton(boolean exploreMorePlaylistButton) {
        isExploreMorePlaylistButton = exploreMorePlaylistButton;
    }
}
