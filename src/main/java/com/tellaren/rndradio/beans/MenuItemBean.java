/*
 * Pairs a drawable resource id with a label for one menu entry, and builds the fixed menus offered
 * for local, favourite, playlist and chart songs. Each generator resolves its labels through the
 * given context at call time, so the text follows that context's language. The entries in each
 * list keep the order in which they are built.
 */
package com.tellaren.rndradio.beans;

import android.content.Context;

import com.tellaren.rndradio.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MenuItemBean {

    private int iconId;
    private String text;

    public MenuItemBean(int iconId, String text) {
        this.iconId = iconId;
        this.text = text;
    }

    public int getIconId() {
        return iconId;
    }

    public void setIconId(int iconId) {
        this.iconId = iconId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public static List<MenuItemBean> generateLocalSongMenu(Context context) {
        // Arrays.asList returns a fixed-size list: entries can be replaced, but add or remove
        // throws UnsupportedOperationException. Local songs get all eight actions, from play
        // through delete.
        return Arrays.asList(
                new MenuItemBean(R.drawable.ic_play_arrow_white_24dp, context.getString(R.string.playSong)),
                new MenuItemBean(R.drawable.ic_playlist_add_white_24dp, context.getString(R.string.nextSong)),
                new MenuItemBean(R.drawable.ic_playlist_play_white_24dp, context.getString(R.string.addToPlaylist)),
                new MenuItemBean(R.drawable.ic_edit_white_24dp, context.getString(R.string.modifyMetadata)),
                new MenuItemBean(R.drawable.ic_music_note_white_24dp, context.getString(R.string.showSongInfo)),
                new MenuItemBean(R.drawable.ic_mic_white_24dp, context.getString(R.string.showArtistInfo)),
                new MenuItemBean(R.drawable.ic_phonelink_ring_white_24dp, context.getString(R.string.useAsRingtone)),
                new MenuItemBean(R.drawable.ic_delete_white_24dp, context.getString(R.string.deleteSong))
        );
    }

    public static List<MenuItemBean> generateFavouriteSongMenu(Context context) {
        // Favourites offer a subset of four: play, song info, artist info and delete.
        return Arrays.asList(
                new MenuItemBean(R.drawable.ic_play_arrow_white_24dp, context.getString(R.string.playSong)),
                new MenuItemBean(R.drawable.ic_music_note_white_24dp, context.getString(R.string.showSongInfo)),
                new MenuItemBean(R.drawable.ic_mic_white_24dp, context.getString(R.string.showArtistInfo)),
                new MenuItemBean(R.drawable.ic_delete_white_24dp, context.getString(R.string.deleteSong))
        );
    }

    public static List<MenuItemBean> generatePlaylistSongMenu(Context context, boolean canDelete) {
        // Built as an ArrayList, unlike the other menus, so the optional delete entry can be
        // added; the result can also be resized.
        List<MenuItemBean> menuItemBeans = new ArrayList<>();
        menuItemBeans.add(new MenuItemBean(R.drawable.ic_play_arrow_white_24dp, context.getString(R.string.startPlaylistFromSong)));
        // When canDelete is true the delete entry sits second and the menu has four items;
        // otherwise song info moves up to second and there are three.
        if (canDelete) {
            menuItemBeans.add(new MenuItemBean(R.drawable.ic_clear_white_24dp, context.getString(R.string.deleteSongFromPlaylist)));
        }
        menuItemBeans.add(new MenuItemBean(R.drawable.ic_music_note_white_24dp, context.getString(R.string.showSongInfo)));
        menuItemBeans.add(new MenuItemBean(R.drawable.ic_mic_white_24dp, context.getString(R.string.showArtistInfo)));
        return menuItemBeans;
    }

    public static List<MenuItemBean> generateChartSongMenu(Context context) {
        // Chart songs get play, song info and artist info only, with no delete entry.
        return Arrays.asList(
                new MenuItemBean(R.drawable.ic_play_arrow_white_24dp, context.getString(R.string.playSong)),
                new MenuItemBean(R.drawable.ic_music_note_white_24dp, context.getString(R.string.showSongInfo)),
                new MenuItemBean(R.drawable.ic_mic_white_24dp, context.getString(R.string.showArtistInfo))
        );
    }


}
