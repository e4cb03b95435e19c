/*
 * Builds the action buttons shown for a song or a playlist from parallel static arrays, where one
 * index gives an action's icon, its enabled flags for local and streaming items, its function name
 * and its label. createSongActionList and createPlaylistActionList walk the indexes in order and
 * keep the actions enabled for the item's kind, so the button order follows the array order. Each
 * kept action is a SongActionBean holding the icon id, function name and label.
 */
package com.tellaren.rndradio.beans;

import android.app.Activity;

import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.singletons.RootUserSingleton;

import java.util.ArrayList;
import java.util.List;

public class SongActionBean {

    /**
     * The nine song arrays below and the songActionArray string resource are read with the same
     * index, so entries must be added, removed or reordered in all of them together.
     */
    private static final int[] ACTIONS_ICONS = new int[]{
            R.drawable.ic_playlist_add_white_24dp,
            R.drawable.ic_music_note_white_24dp,
            R.drawable.ic_mic_white_24dp,
            R.drawable.ic_phonelink_ring_white_24dp,
            R.drawable.ic_delete_white_24dp,
            R.drawable.ic_cached_white_48dp,
            R.drawable.ic_share_white_48dp,
            R.drawable.ic_file_download_white_36dp,
            R.drawable.ic_queue_music_white_48dp
    };

    private static final boolean[] ARE_ENABLED_FOR_LOCAL_SONGS = new boolean[]{
            true,
            true,
            true,
            true,
            true,
            false,
            false,
            false,
            true
    };

    private static final boolean[] ARE_ENABLED_FOR_STREAMING_SONGS = new boolean[]{
            true,
            true,
            true,
            false,
            false,
            true,
            true,
            true,
            true
    };

    private static final String[] BUTTON_FUNCTIONS = new String[]{
            "local-addSongToPlaylist",
            "local-downloadSongInfo",
            "local-showArtistInfo",
            "local-setAsRingtone",
            "local-deleteSong",
            "searchAnotherVersion",
            "shareSong",
            "downloadSong",
            "local-downloadLyrics"
    };

    /**
     * The five playlist arrays are aligned the same way with the playlistActionArray string
     * resource.
     */
    private static final int[] PLAYLIST_ACTIONS_ICONS = new int[] {
            R.drawable.ic_info_white_24dp,
            R.drawable.ic_play_arrow_white_24dp,
            R.drawable.ic_shuffle_white_24dp,
            R.drawable.ic_edit_white_24dp,
            R.drawable.ic_delete_white_24dp
    };

    private static final boolean[] ARE_ENABLED_FOR_LOCAL_PLAYLIST = new boolean[]{
            true,
            true,
            true,
            true,
            true
    };

    private static final boolean[] ARE_ENABLED_FOR_STREAMING_PLAYLIST = new boolean[]{
            true,
            true,
            true,
            false,
            false
    };

    private static final String[] PLAYLIST_BUTTON_FUNCTIONS = new String[]{
            "showPlaylistInfo",
            "playPlaylist",
            "playPlaylistShuffly",
            "renamePlaylist",
            "deletePlaylist"
    };


    private int iconResourceId;

    /**
     * One of the function names from BUTTON_FUNCTIONS or PLAYLIST_BUTTON_FUNCTIONS, identifying
     * which action the button stands for.
     */
    private String buttonMethodToCall;

    private String buttonText;

    public int getIconResourceId() {
        return iconResourceId;
    }

    public void setIconResourceId(int iconResourceId) {
        this.iconResourceId = iconResourceId;
    }

    public String getButtonMethodToCall() {
        return buttonMethodToCall;
    }

    public void setButtonMethodToCall(String buttonMethodToCall) {
        this.buttonMethodToCall = buttonMethodToCall;
    }

    public String getButtonText() {
        return buttonText;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    public static List<SongActionBean> createSongActionList(SongInfo songInfo, MainActivity mainActivity) {
        List<SongActionBean> songActionBeans = new ArrayList<>();

        // The resource array must hold at least as many entries as ACTIONS_ICONS, or
        // buttonTexts[i] throws ArrayIndexOutOfBoundsException.
        String[] buttonTexts = mainActivity.getResources().getStringArray(R.array.songActionArray);

        boolean isLocal = songInfo.isLocalFile();

        for (int i = 0; i < ACTIONS_ICONS.length; i++) {
            // downloadSong ignores both enabled tables: it is added only for a streaming song that
            // is downloadable or when RootUserSingleton reports root.
            if (BUTTON_FUNCTIONS[i].equals("downloadSong")) {
                if (!isLocal && (songInfo.isDownloadable() || RootUserSingleton.getInstance().isRoot())) {
                    SongActionBean songActionBean = new SongActionBean();
                    songActionBean.setButtonMethodToCall(BUTTON_FUNCTIONS[i]);
                    songActionBean.setIconResourceId(ACTIONS_ICONS[i]);
                    songActionBean.setButtonText(buttonTexts[i]);
                    songActionBeans.add(songActionBean);
                }
            } else if (isLocal && ARE_ENABLED_FOR_LOCAL_SONGS[i] || !isLocal && ARE_ENABLED_FOR_STREAMING_SONGS[i]) {
                SongActionBean songActionBean = new SongActionBean();
                songActionBean.setButtonMethodToCall(BUTTON_FUNCTIONS[i]);
                songActionBean.setIconResourceId(ACTIONS_ICONS[i]);
                songActionBean.setButtonText(buttonTexts[i]);
                songActionBeans.add(songActionBean);
            }
        }

        return songActionBeans;
    }

    public static List<SongActionBean> createPlaylistActionList(PlaylistBean playlistBean, Activity activity) {
        List<SongActionBean> songActionBeans = new ArrayList<>();

        String[] buttonTexts = activity.getResources().getStringArray(R.array.playlistActionArray);

        // Personal playlists get all five actions; any other playlist gets only info, play and
        // shuffle, as rename and delete are disabled in the streaming table.
        boolean isLocal = playlistBean.isPersonalPlaylist();

        for (int i = 0; i < PLAYLIST_ACTIONS_ICONS.length; i++) {
            if (isLocal && ARE_ENABLED_FOR_LOCAL_PLAYLIST[i] || !isLocal && ARE_ENABLED_FOR_STREAMING_PLAYLIST[i]) {
                SongActionBean songActionBean = new SongActionBean();
                songActionBean.setButtonMethodToCall(PLAYLIST_BUTTON_FUNCTIONS[i]);
                songActionBean.setIconResourceId(PLAYLIST_ACTIONS_ICONS[i]);
                songActionBean.setButtonText(buttonTexts[i]);
                songActionBeans.add(songActionBean);
            }
        }

        return songActionBeans;
    }
}
