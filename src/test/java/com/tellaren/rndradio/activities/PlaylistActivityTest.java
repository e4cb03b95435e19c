/*
 * These tests drive the playlist screens end to end through the real activities. Each one launches
 * the main screen, acts as a user would through dialogs, drawer rows and list rows, then checks
 * three places: what the views show, the playlist table in the device database, and the server's
 * copy of the playlist. The helpers at the bottom build on each other. dialogOf waits for the
 * newest dialog after an action, and pick taps a text row in a menu dialog. row scrolls a
 * RecyclerView until a shown child holds a text, and openPlaylists builds PlaylistActivity from
 * the intent the drawer fires. Every wait goes through Device.settleUntil with a time limit and a
 * condition.
 */
package com.tellaren.rndradio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tellaren.rndradio.Device;
import com.tellaren.rndradio.R;
import com.tellaren.rndradio.beans.PlaylistBean;
import com.tellaren.rndradio.database.handlers.PlaylistDbSingleton;
import com.tellaren.rndradio.downloaders.PlaylistSearchDownloader;
import com.tellaren.rndradio.enums.SearchType;
import com.tellaren.rndradio.handlers.preferences.PlaylistUtilitiesHandler;
import com.tellaren.rndradio.handlers.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaylistActivityTest {

    /** My playlist and the server's lists show; a pull brings the server's latest, which now holds mine. */
    @Test
    public void listsShowMineAndTheServersAndAPullRefreshesThem() {
        // A song must be playing first, because creating a playlist goes through the player's song
        // menu, and that playlist then holds the current song.
        MainActivity activity = playPaperHeart();
        // an empty name is refused in the dialog, which stays open
        Dialog create = createPlaylist(activity, " ");
        // getError returns a CharSequence, so String.valueOf turns it into text before it is
        // compared with the expected message.
        assertEquals(activity.getString(R.string.specifyPlaylistName), String.valueOf(((EditText) create.findViewById(R.id.playlistNameInput)).getError()));
        assertTrue(create.isShowing());
        ((EditText) create.findViewById(R.id.playlistNameInput)).setText("Road Trip");
        // button2 is the create dialog's save button, the same one createPlaylist presses.
        create.findViewById(R.id.button2).performClick();
        awaitPostedToServer(activity, "Road Trip");

        PlaylistActivity playlists = openPlaylists(activity);
        assertTrue(Device.texts(playlists.findViewById(R.id.personalPlaylistRecycleView)).contains("Road Trip"));
        // The new playlist is listed at once among my own, but not yet among the server's latest;
        // the followed section stays hidden while nothing is followed.
        assertEquals("Night Drive", Device.texts(playlists.findViewById(R.id.trendyPlaylistRecycleView)).get(0));
        assertFalse(Device.texts(playlists.findViewById(R.id.latestPlaylistRecycleView)).contains("Road Trip"));
        assertEquals(View.GONE, playlists.findViewById(R.id.followedPlaylistWrapper).getVisibility());

        // After the pull, the test waits until the new playlist heads the latest list.
        pullDown(playlists.findViewById(R.id.swipe_refresh_layout));
        Device.settleUntil(15000, () -> Device.texts(playlists.findViewById(R.id.latestPlaylistRecycleView)).get(0).equals("Road Trip"));
        assertEquals("Night Drive", Device.texts(playlists.findViewById(R.id.topPlaylistRecycleView)).get(0));
    }

    /** A public playlist made in the app is found by the playlist search and opens with its songs from the server. */
    @Test
    public void searchFindsAPlaylistMadeInTheAppAndOpensIt() {
        MainActivity activity = playPaperHeart();
        createPlaylist(activity, "Bike Ride");
        String id = awaitPostedToServer(activity, "Bike Ride");
        PlaylistActivity playlists = openPlaylists(activity);

        // The search item stays disabled for a while, so the test waits before expanding it.
        MenuItem search = shadowOf(playlists).getOptionsMenu().findItem(R.id.action_search);
        Device.settleUntil(5000, search::isEnabled);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("bike", false);
        RecyclerView results = playlists.findViewById(R.id.searchRecycleView);
        // The single match shows as two texts: the name with its song count, then the nickname
        // "tester" that createPlaylist typed.
        Device.settleUntil(10000, () -> Device.texts(results).equals(List.of("Bike Ride   (1 songs)", "by tester")));

        row(results, "Bike Ride   (1 songs)").performClick();
        // Finding this row waits until the playlist's songs are listed; only then is the request
        // log checked for the fetch by id.
        row(playlists.findViewById(R.id.PlaylistInfoRecycleView), "Paper Heart");
        assertTrue(Device.server.requests().contains("GET music-backend.example/playlist/" + id + "/songs"));
    }

    /** A public playlist's card opens its details from the server: owner, counters, tags and songs. */
    @Test
    public void aPublicPlaylistShowsItsDetails() {
        // Only public playlists are read here, so no song needs to play first.
        MainActivity activity = Device.launch();
        PlaylistActivity playlists = openPlaylists(activity);
        row(playlists.findViewById(R.id.trendyPlaylistRecycleView), "Night Drive").performClick();

        RecyclerView info = playlists.findViewById(R.id.PlaylistInfoRecycleView);
        List<String> header = Device.texts(row(info, "Night Drive"));
        // The counters are read from the server rather than fixed in the test; "" + turns them
        // into text to compare with the header's TextViews.
        Map<String, Object> server = Device.server.playlist("pl-night-drive");
        // Each string must be the whole text of one view in the header, so the tags line is
        // matched with its exact spacing and bullets.
        for (String text : new String[]{"by cometrider", "Visibility: PUBLIC\n5 songs", "" + server.get("LISTEN_COUNTER"), "" + server.get("FOLLOW_COUNTER"),
                "Chill  \u2022  Electronic  \u2022  Rock"}) {
            assertTrue(header.toString(), header.contains(text));
        }
        // Looking up these rows waits until the playlist's songs are listed.
        row(info, "Comet Tail");
        row(info, "Late Tram");
    }

    /** A public playlist plays from a tapped song, and shuffled from its card's menu; each start counts a listen. */
    @Test
    public void aPlaylistPlaysFromASongAndShuffledFromItsMenu() {
        MainActivity activity = Device.launch();
        PlaylistActivity playlists = openPlaylists(activity);
        // Both listen counters are read before playing, so each can be checked to rise by exactly
        // one.
        int nightDrive = listens("pl-night-drive"), sundayMorning = listens("pl-sunday-morning");
        row(playlists.findViewById(R.id.trendyPlaylistRecycleView), "Night Drive").performClick();
        row(playlists.findViewById(R.id.PlaylistInfoRecycleView), "Midnight Arcade").performClick();
        Device.settleUntil(30000, () -> activity.isSongPlaying() && activity.getFirstSong().getSong().equals("Midnight Arcade"));
        // Starting playback finishes the playlist screen, which is why a new one is opened next.
        assertTrue(playlists.isFinishing());

        PlaylistActivity again = openPlaylists(activity);
        View card = row(again.findViewById(R.id.topPlaylistRecycleView), "Sunday Morning");
        // A long click on the card opens its menu dialog, and "Play shuffled" is picked from it.
        pick(dialogOf(card::performLongClick), "Play shuffled");
        // These are the songs Sunday Morning is expected to hold; with shuffling, the first one
        // played can be any of them.
        List<String> songs = List.of("Paper Heart", "Lantern Song", "Slow River", "Window Seat", "Blue Hour");
        Device.settleUntil(30000, () -> activity.isSongPlaying() && songs.contains(activity.getFirstSong().getSong()));
        Device.settleUntil(5000, () -> listens("pl-sunday-morning") == sundayMorning + 1);
        assertEquals(nightDrive + 1, listens("pl-night-drive"));
    }

    /** Following a public playlist counts on the server and lists it as followed; unfollowing takes it off. */
    @Test
    public void followingAPlaylistListsItAndUnfollowingTakesItOff() {
        MainActivity activity = Device.launch();
        PlaylistActivity playlists = openPlaylists(activity);
        row(playlists.findViewById(R.id.trendyPlaylistRecycleView), "Night Drive").performClick();
        View header = row(playlists.findViewById(R.id.PlaylistInfoRecycleView), "Night Drive");
        // The follow counter as text, before and after one follow; for example 12 gives "12" and
        // "13".
        String follows = "" + Device.server.playlist("pl-night-drive").get("FOLLOW_COUNTER");
        String followed = "" + (Integer.parseInt(follows) + 1);
        header.findViewById(R.id.followImageButton).performClick();
        // The header shows the raised count straight after the click, before any answer from the
        // server.
        assertTrue(Device.texts(header).contains(followed));
        // the follow counts on the server, then its info is kept
        Device.settleUntil(10000, () -> activity.getSharedPreferences("playlistPreferenceFile", 0).contains("favourite-pl-night-drive"));
        // Once the info is kept on the device, the server's counter must match the raised one.
        assertEquals(followed, "" + Device.server.playlist("pl-night-drive").get("FOLLOW_COUNTER"));

        // A new screen is opened so that the followed list is read again.
        PlaylistActivity again = openPlaylists(activity);
        RecyclerView followedList = again.findViewById(R.id.favouritePlaylistRecycleView);
        Device.settleUntil(5000, () -> Device.texts(followedList).equals(List.of("Night Drive")));
        row(followedList, "Night Drive").performClick();
        View followedHeader = row(again.findViewById(R.id.PlaylistInfoRecycleView), "Night Drive");
        assertTrue(Device.texts(followedHeader).contains(followed));
        followedHeader.findViewById(R.id.followImageButton).performClick();
        // Unfollowing puts the header back to the count from before the follow.
        assertTrue(Device.texts(followedHeader).contains(follows));

        PlaylistActivity third = openPlaylists(activity);
        // With nothing followed any more, the followed section is hidden again.
        assertEquals(View.GONE, third.findViewById(R.id.followedPlaylistWrapper).getVisibility());
    }

    /** My public playlist is renamed (a blank name is ignored), loses a song and is deleted; the server follows. */
    @Test
    public void myPlaylistIsRenamedLosesASongAndIsDeleted() {
        MainActivity activity = playPaperHeart();
        createPlaylist(activity, "Night Bus");
        String id = awaitPostedToServer(activity, "Night Bus");
        // A second song is added, so that removing Paper Heart later still leaves one song, and
        // the server's count can go from 2 to 1.
        String second = nextSong(activity);
        addToPlaylist(activity, "Night Bus");
        Device.settleUntil(10000, () -> Device.server.playlist(id).get("NUMBER_OF_SONGS").equals(2));
        PlaylistActivity playlists = openPlaylists(activity);
        RecyclerView mine = playlists.findViewById(R.id.personalPlaylistRecycleView);

        // A blank name leaves the card under its old name.
        rename(row(mine, "Night Bus"), " ");
        assertTrue(Device.texts(mine).contains("Night Bus"));
        rename(row(mine, "Night Bus"), "Summer Drive");
        Device.settleUntil(5000, () -> Device.texts(mine).contains("Summer Drive") && !Device.texts(mine).contains("Night Bus"));
        // The database row is looked up by id here, because the name has changed.
        assertEquals("Summer Drive", stored(activity, id, "NAME"));
        Device.settleUntil(10000, () -> Device.server.playlist(id).get("NAME").equals("Summer Drive"));

        row(mine, "Summer Drive").performClick();
        View song = row(playlists.findViewById(R.id.PlaylistInfoRecycleView), "Paper Heart");
        // The song's menu offers "Remove from playlist", which asks for confirmation; the next
        // line confirms it.
        pick(dialogOf(() -> song.findViewById(R.id.menuImageButton).performClick()), "Remove from playlist");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settleUntil(5000, () -> !stored(activity, id, "SONG_JSON").contains("Paper Heart"));
        assertTrue(stored(activity, id, "SONG_JSON").contains(second));
        Device.settleUntil(10000, () -> Device.server.playlist(id).get("NUMBER_OF_SONGS").equals(1));

        // Going back leaves the playlist's songs and returns to the lists, where the card can be
        // long-clicked.
        playlists.onBackPressed();
        pick(dialogOf(() -> row(mine, "Summer Drive").performLongClick()), "Delete");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settleUntil(5000, () -> !Device.texts(mine).contains("Summer Drive"));
        // stored returns null when no row matches, so this shows the playlist is gone from the
        // device database.
        assertEquals(null, stored(activity, id, "ID"));
    }

    /** An error page where a playlist's compressed songs or info are due reads as no songs, and a followed playlist keeps what it had. */
    @Test
    public void anErrorPageInsteadOfAPlaylistReadsAsNothingNew() {
        MainActivity activity = Device.launch();
        PlaylistBean nightDrive = new PlaylistBean();
        nightDrive.setId("pl-night-drive");
        // Marks Night Drive as followed with only its id set, then waits until its info is kept
        // under "favourite-" plus the id.
        PlaylistUtilitiesHandler.addFavouritePlaylist(activity.getApplicationContext(), nightDrive);
        SharedPreferences info = activity.getSharedPreferences("playlistPreferenceFile", 0);
        Device.settleUntil(10000, () -> info.contains("favourite-pl-night-drive"));

        // Each errorPages call returns a Runnable that restores normal answers; the finally block
        // runs both even if an assertion fails.
        Runnable playlistsBack = Device.server.errorPages("playlists.example");
        Runnable musicBack = Device.server.errorPages("music-backend.example");
        try {
            PlaylistUtilitiesHandler.updateFavouritePlaylistInfo(activity.getApplicationContext(), true);
            // The kept info still names Night Drive, and the song download gives an empty list
            // instead of failing.
            assertTrue(info.getString("favourite-pl-night-drive", "").contains("Night Drive"));
            assertEquals(List.of(), new PlaylistSearchDownloader().getPlaylistSong("pl-night-drive"));
        } finally {
            playlistsBack.run();
            musicBack.run();
        }
    }

    // ------------------------------------------------------------------ the user's part

    public static MainActivity playPaperHeart() {
        MainActivity activity = Device.launch();
        // the start-up's refresh of the server's lists
        Device.settleUntil(15000, () -> activity.getSharedPreferences("playlistPreferenceFile", 0).contains("lastUpdateTimeLatest"));
        // The query joins artist and song title with "@@@".
        activity.searchSong("Marla Quinn@@@Paper Heart", SearchType.SONG);
        // The wait also needs the player's views to show the song, because later steps open the
        // player's song menu.
        Device.settleUntil(30000, () -> activity.isSongPlaying() && Player.showsPlayingSong(activity));
        return activity;
    }

    /** Runs the action and waits for the dialog it shows. */
    static Dialog dialogOf(Runnable action) {
        // The latest dialog before the action is kept so a new one can be told apart; the wait
        // also needs the new dialog to be showing.
        Dialog before = ShadowDialog.getLatestDialog();
        action.run();
        Device.settleUntil(10000, () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the row of a menu dialog that shows this text. */
    static void pick(Dialog menu, String text) {
        // Only menu dialogs built around songMenuListView can be used with pick.
        ListView list = menu.findViewById(R.id.songMenuListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with a null convertView builds a new row just to read its texts; the tap is
            // then sent through performItemClick with that row's position and id.
            View row = list.getAdapter().getView(i, null, list);
            if (Device.texts(row).contains(text)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError(text + " is not in the menu");
    }

    /** The player's song menu, "Add to playlist", "create", then a name (and the nickname a public playlist asks for), saved. */
    static Dialog createPlaylist(MainActivity activity, String name) {
        // dialogOf calls are nested: the inner one waits for the song menu opened from the player,
        // pick taps "Add to playlist" in it, and the outer one waits for the playlist chooser this
        // opens.
        Dialog add = dialogOf(() -> pick(dialogOf(() -> activity.findViewById(R.id.songMenu).performClick()), "Add to playlist"));
        Dialog create = dialogOf(() -> add.findViewById(R.id.createPlaylistButton).performClick());
        ((EditText) create.findViewById(R.id.nicknameInput)).setText("tester");
        ((EditText) create.findViewById(R.id.playlistNameInput)).setText(name);
        // The dialog is returned so a caller can check its error and whether it is still showing.
        create.findViewById(R.id.button2).performClick();
        return create;
    }

    /** The player's song menu, "Add to playlist", then the playlist of this name. */
    static void addToPlaylist(MainActivity activity, String name) {
        Dialog add = dialogOf(() -> pick(dialogOf(() -> activity.findViewById(R.id.songMenu).performClick()), "Add to playlist"));
        row(add.findViewById(R.id.playlistsRecycleView), name).performClick();
    }

    /** The player's next button, once it is enabled; waits for the next song to play. */
    static String nextSong(MainActivity activity) {
        // The current title is kept, so the wait below ends only once a different song plays with
        // the player's views showing it.
        String song = activity.getFirstSong().getSong();
        Device.settleUntil(30000, activity.findViewById(R.id.nextButton)::isEnabled);
        activity.findViewById(R.id.nextButton).performClick();
        Device.settleUntil(30000, () -> activity.isSongPlaying() && !activity.getFirstSong().getSong().equals(song) && Player.showsPlayingSong(activity));
        return activity.getFirstSong().getSong();
    }

    /** The card's menu, "Rename", the new name, "Rename". */
    static void rename(View card, String name) {
        AlertDialog dialog = (AlertDialog) dialogOf(() -> pick(dialogOf(card::performLongClick), "Rename"));
        // The rename dialog's input is found by searching its view tree instead of by id.
        editText(dialog.getWindow().getDecorView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The rename counts as done once the dialog has closed.
        Device.settleUntil(5000, () -> !dialog.isShowing());
    }

    /**
     * A depth-first search that returns the first EditText in child order, or null if there is
     * none; a view that is neither an EditText nor a ViewGroup skips the loop and gives null.
     */
    static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A column of a playlist stored on the device (NewPlaylists.db), by id or name; null when there is none. */
    static String stored(MainActivity activity, String idOrName, String column) {
        // The query matches either the id or the name, so one helper serves lookups by name before
        // the id is known and by id after; try-with-resources closes the cursor.
        try (Cursor cursor = PlaylistDbSingleton.getInstance(activity.getApplicationContext()).getDatabase()
                .rawQuery("SELECT * FROM PLAYLIST WHERE ID = ? OR NAME = ?", new String[]{idOrName, idOrName})) {
            // Only the first matching row is read.
            return cursor.moveToNext() ? cursor.getString(cursor.getColumnIndexOrThrow(column)) : null;
        }
    }

    /** Waits until the playlist made on the device is on the server; its id. */
    static String awaitPostedToServer(MainActivity activity, String name) {
        // The wait has two steps: the device row must exist with an id, then the server must know
        // that id.
        Device.settleUntil(10000, () -> stored(activity, name, "ID") != null && Device.server.playlist(stored(activity, name, "ID")) != null);
        return stored(activity, name, "ID");
    }

    static int listens(String id) {
        return (Integer) Device.server.playlist(id).get("LISTEN_COUNTER");
    }

    /** The drawer's first row, and the screen it starts. */
    static PlaylistActivity openPlaylists(MainActivity activity) {
        // Waits for the same marker in preferences as playPaperHeart, so the lists of a new screen
        // are filled from a finished refresh.
        Device.settleUntil(15000, () -> activity.getSharedPreferences("playlistPreferenceFile", 0).contains("lastUpdateTimeLatest"));
        ListView drawer = activity.findViewById(R.id.left_drawer);
        // The drawer's rows can be tapped only after its click listener is set.
        Device.settleUntil(10000, () -> drawer.getOnItemClickListener() != null);
        drawer.performItemClick(drawer.getChildAt(0), 0, drawer.getAdapter().getItemId(0));
        // Under Robolectric the drawer's click only records the intent; the test takes it and
        // builds and sets up PlaylistActivity from it.
        PlaylistActivity playlists = Robolectric.buildActivity(PlaylistActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        Device.settleUntil(10000, () -> !Device.texts(playlists.findViewById(R.id.trendyPlaylistRecycleView)).isEmpty());
        return playlists;
    }

    /** The row of the list that shows this text, scrolled to as a user would. */
    static View row(RecyclerView list, String text) {
        // One-element arrays let the lambda hand back the row and keep the scroll position between
        // tries.
        View[] found = new View[1];
        int[] position = {0};
        Device.settleUntil(15000, () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                // Only children already laid out are checked, and the match must also be shown.
                if (Device.texts(list.getChildAt(i)).contains(text) && list.getChildAt(i).isShown()) {
                    found[0] = list.getChildAt(i);
                    return true;
                }
            }
            if (list.getAdapter() != null && list.getAdapter().getItemCount() > 0) {
                // Otherwise each try scrolls one position further, wrapping around with the
                // modulo; with 3 items it goes 0, 1, 2, 0 and so on.
                list.scrollToPosition(position[0]++ % list.getAdapter().getItemCount());
            }
            return false;
        });
        return found[0];
    }

    /**
     * A finger dragging the list down from its top. Robolectric draws no frames, so the spinner's animation never
     * ends to tell the refresh listener; it is told as that end would.
     */
    static void pullDown(SwipeRefreshLayout view) {
        // The finger goes down at y 10, makes ten moves 60 px apart every 16 ms up to y 610, and
        // lifts there, a 600 px drag down.
        long time = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 16, MotionEvent.ACTION_MOVE, x, 10 + i * 60, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_UP, x, 610, 0));
        // The spinner must be refreshing, which shows the drag went past the distance that starts
        // a refresh.
        assertTrue(view.isRefreshing());
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(view, "mListener").onRefresh();
    }
}
