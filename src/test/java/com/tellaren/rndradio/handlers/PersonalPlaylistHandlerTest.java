/*
 * Creates a public playlist from the song playing in the player, adds the next song to it, and
 * checks the dialogs, the toasts, the local PLAYLIST table and the server's copy. Player helpers
 * start the radio and open the song menu. openAddToPlaylist and row drive the add dialog, query
 * reads the first column of the matching database rows, and songs turns a stored song array into
 * titles so that the two stores can be compared in order.
 */
package com.tellaren.rndradio.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowView.clickOn;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.tellaren.rndradio.Device;
import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.beans.SongInfo;
import com.tellaren.rndradio.database.handlers.PlaylistDbSingleton;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PersonalPlaylistHandlerTest {

    /** A public playlist is created with the playing song (not without a name), and the next song is added to it, on the device and the server. */
    @Test
    public void songsGoIntoANewPublicPlaylist() throws Exception {
        MainActivity activity = Player.playing("Oskar Vey@@@Blue Hour");
        SongInfo first = activity.getFirstSong();
        Dialog add = openAddToPlaylist(activity);
        clickOn(add.findViewById(R.id.createPlaylistButton));
        // The create dialog opens on top of the add dialog, so the wait asks for a newer dialog
        // than `add` rather than just any showing one.
        Device.settleUntil(5000, () -> ShadowDialog.getLatestDialog() != add && ShadowDialog.getLatestDialog().isShowing());
        Dialog create = ShadowDialog.getLatestDialog();
        EditText name = create.findViewById(R.id.playlistNameInput);
        ((EditText) create.findViewById(R.id.nicknameInput)).setText("tramrider");
        // Only the nickname is filled at this point, so this first press must set an error on the
        // name field and leave the dialog open.
        clickOn(create.findViewById(R.id.button2));
        assertNotNull(name.getError());
        assertTrue(create.isShowing());
        name.setText("Late Jazz");
        clickOn(create.findViewById(R.id.button2));
        assertFalse(create.isShowing());
        assertEquals("tramrider", activity.getSharedPreferences("credentialFile", Context.MODE_PRIVATE).getString("nickname", ""));
        String id = playlistId(activity, "Late Jazz");
        // The server copy is written after the dialog closes, so the test polls for it before
        // going on.
        Device.settleUntil(10000, () -> Device.server.playlist(id) != null);

        clickOn(activity.findViewById(R.id.nextButton));
        // Waits until the player has moved off the first title and the next button is enabled, so
        // that `second` is read from the new song.
        Player.nextPlaying(activity, first.getSong());
        SongInfo second = activity.getFirstSong();
        clickOn(row(openAddToPlaylist(activity), "Late Jazz"));
        assertEquals(activity.getString(R.string.songAddedToPlaylist), ShadowToast.getTextOfLatestToast());

        List<String> songs = List.of(first.getSong(), second.getSong());
        // Titles come back in insertion order, so this also checks that the second song was
        // appended after the first.
        assertEquals(songs, songs(new JSONArray(query(activity, "SELECT SONG_JSON FROM PLAYLIST WHERE ID = ?", id).get(0))));
        assertEquals("PUBLIC", query(activity, "SELECT VSB_TYP FROM PLAYLIST WHERE ID = ?", id).get(0));
        // The server gets the added song later than the local table does; the wait holds until
        // both songs are there.
        Device.settleUntil(10000, () -> ((JsonArray) Device.server.playlist(id).get("SONG_JSON")).size() == 2);
        Map<String, Object> stored = Device.server.playlist(id);
        assertEquals("Late Jazz", stored.get("NAME"));
        assertEquals("tramrider", stored.get("USER"));
        List<String> storedSongs = new ArrayList<>();
        for (JsonElement song : (JsonArray) stored.get("SONG_JSON")) {
            storedSongs.add(song.getAsJsonObject().get("song").getAsString());
        }
        assertEquals(songs, storedSongs);

        // Adding the same song a second time gives the "already present" toast and leaves the
        // local array at two entries.
        clickOn(row(openAddToPlaylist(activity), "Late Jazz"));
        assertEquals(activity.getString(R.string.songAlreadyPresentInPlaylist), ShadowToast.getTextOfLatestToast());
        assertEquals(2, new JSONArray(query(activity, "SELECT SONG_JSON FROM PLAYLIST WHERE ID = ?", id).get(0)).length());
    }

    private static Dialog openAddToPlaylist(MainActivity activity) {
        // The dialog from an earlier call is remembered so the wait below can't return a stale
        // dialog that is still showing.
        Dialog before = ShadowDialog.getLatestDialog();
        Player.menu(activity, "Add to playlist");
        Device.settleUntil(5000, () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().findViewById(R.id.createPlaylistButton) != null
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The row of the dialog's playlist list showing this name. */
    private static View row(Dialog dialog, String name) {
        RecyclerView playlists = dialog.findViewById(R.id.playlistsRecycleView);
        // A one-element array lets the lambda keep the found row across polls; if several children
        // match, the last one is kept.
        View[] row = new View[1];
        Device.settleUntil(5000, () -> {
            for (int i = 0; i < playlists.getChildCount(); i++) {
                if (Device.texts(playlists.getChildAt(i)).contains(name)) {
                    row[0] = playlists.getChildAt(i);
                }
            }
            return row[0] != null;
        });
        return row[0];
    }

    private static String playlistId(MainActivity activity, String name) {
        return query(activity, "SELECT ID FROM PLAYLIST WHERE NAME = ?", name).get(0);
    }

    /**
     * Gives an empty list when no row matches, so callers that take get(0) fail with an index
     * error instead of a null.
     */
    private static List<String> query(MainActivity activity, String sql, String arg) {
        List<String> values = new ArrayList<>();
        try (Cursor cursor = PlaylistDbSingleton.getInstance(activity).getDatabase().rawQuery(sql, new String[]{arg})) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
        }
        return values;
    }

    private static List<String> songs(JSONArray json) {
        List<String> songs = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            songs.add(json.optJSONObject(i).optString("song"));
        }
        return songs;
    }
}
