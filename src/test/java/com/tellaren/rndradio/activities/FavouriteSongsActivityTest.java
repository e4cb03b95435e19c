/*
 * Drives the app through its screens to check the favourites list: a song plays, the player's
 * thumbs up likes it and the next song, the drawer's second row opens FavouriteSongsActivity, and
 * each test then filters, plays, shuffle-plays or deletes there. The helpers are called in that
 * order, since liking needs a playing song and the list only shows what was liked. They share one
 * state: the favourites store Favourites.db, opened through FavouritesDbSingleton, which saved
 * reads directly to confirm each change outside the UI.
 */
package com.tellaren.rndradio.activities;

import static com.tellaren.rndradio.activities.PlaylistActivityTest.dialogOf;
import static com.tellaren.rndradio.activities.PlaylistActivityTest.nextSong;
import static com.tellaren.rndradio.activities.PlaylistActivityTest.pick;
import static com.tellaren.rndradio.activities.PlaylistActivityTest.playPaperHeart;
import static com.tellaren.rndradio.activities.PlaylistActivityTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.tellaren.rndradio.Device;
import com.tellaren.rndradio.R;
import com.tellaren.rndradio.beans.SongInfo;
import com.tellaren.rndradio.database.handlers.FavouritesDbSingleton;
import com.tellaren.rndradio.enums.ChartType;
import com.tellaren.rndradio.enums.SongVote;
import com.tellaren.rndradio.singletons.CrossApplicationReferencesSingleton;
import com.tellaren.rndradio.singletons.SongVotesSingleton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FavouriteSongsActivityTest {

    /** Songs liked in the player are listed; the toolbar filter keeps those whose title or artist matches. */
    @Test
    public void likedSongsAreListedAndFiltered() {
        MainActivity activity = playPaperHeart();
        // The second title is taken from the player, so the test does not depend on which song
        // comes next.
        String second = likeTwoSongs(activity);
        FavouriteSongsActivity favourites = openFavourites(activity);
        RecyclerView list = favourites.findViewById(R.id.favouriteSongsRecycleView);
        row(list, "Paper Heart");
        row(list, second);

        MenuItem search = shadowOf(favourites).getOptionsMenu().findItem(R.id.action_search);
        // Expanding the action opens the toolbar's search field as a tap on its icon would;
        // setQuery with false types the text without submitting it.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("HEART", false);
        // The filter may apply only after the looper runs, so the test waits for the second song
        // to drop out instead of asserting at once. Paper Heart must stay listed under the query
        // "HEART", so the match has to ignore case.
        Device.settleUntil(5000, () -> !Device.texts(list).contains(second));
        assertTrue(Device.texts(list).contains("Paper Heart"));
    }

    /** A tapped favourite plays; "Shuffle play" starts a radio of the favourites. */
    @Test
    public void aFavouritePlaysAndAllPlayShuffled() {
        MainActivity activity = playPaperHeart();
        likeTwoSongs(activity);
        FavouriteSongsActivity favourites = openFavourites(activity);
        row(favourites.findViewById(R.id.favouriteSongsRecycleView), "Paper Heart").performClick();
        // Thirty seconds covers fetching and starting the stream; the screen must finish itself
        // once the tapped favourite plays.
        Device.settleUntil(30000, () -> activity.isSongPlaying() && activity.getFirstSong().getSong().equals("Paper Heart"));
        assertTrue(favourites.isFinishing());

        // The SongInfo object is kept so the wait below detects a new song by identity; a shuffle
        // that picks Paper Heart again still yields a different object.
        SongInfo playing = activity.getFirstSong();
        FavouriteSongsActivity again = openFavourites(activity);
        // "Shuffle play" is a row of the list, and the click goes to its own touchable view, not
        // to the row.
        row(again.findViewById(R.id.favouriteSongsRecycleView), "Shuffle play").findViewById(R.id.playAllTouchableView).performClick();
        Device.settleUntil(30000, () -> activity.isSongPlaying() && activity.getFirstSong() != playing);
        assertEquals(ChartType.FAVOURITES, CrossApplicationReferencesSingleton.getInstance().getSelectedChartType());
        // The song now playing must be one of the saved favourites.
        assertTrue(saved(activity).contains(activity.getFirstSong().getSong()));
    }

    /** "Delete song" in a favourite's menu, confirmed, takes it off the list and the store. */
    @Test
    public void aDeletedFavouriteLeavesTheListAndTheStore() {
        MainActivity activity = playPaperHeart();
        String second = likeTwoSongs(activity);
        FavouriteSongsActivity favourites = openFavourites(activity);
        RecyclerView list = favourites.findViewById(R.id.favouriteSongsRecycleView);
        // Opens the row's menu button and picks "Delete song"; the confirmation dialog's positive
        // button below carries out the deletion.
        pick(dialogOf(() -> row(list, second).findViewById(R.id.menuImageButton).performClick()), "Delete song");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The store is checked before the list; both waits allow the deletion to finish on the
        // looper, and Paper Heart must remain, so only the chosen song goes.
        Device.settleUntil(5000, () -> !saved(activity).contains(second));
        Device.settleUntil(5000, () -> !Device.texts(list).contains(second));
        assertTrue(saved(activity).contains("Paper Heart"));
    }

    // ------------------------------------------------------------------ the user's part

    /** The player's thumbs up on the playing song and on the next one; the next one's title. */
    public static String likeTwoSongs(MainActivity activity) {
        like(activity);
        // nextSong skips ahead and returns the new title, so the second like lands on a different
        // song.
        String second = nextSong(activity);
        like(activity);
        return second;
    }

    /**
     * The thumbs up, unless it already shows the song as liked: Robolectric keeps the app's statics (the votes, the
     * open Favourites.db) from the tests before, where a second tap would take the like back.
     */
    static void like(MainActivity activity) {
        SongInfo song = activity.getFirstSong();
        // The vote key is the first space-separated part of the links: for links "a b" the key is
        // "a".
        if (!SongVotesSingleton.getInstance(activity).isSongPresent(song.getLinks().split(" ")[0], SongVote.LIKE)) {
            activity.findViewById(R.id.thumbsUp).performClick();
        }
        // Waiting for the title either way lets a song liked by an earlier test pass as well.
        Device.settleUntil(5000, () -> saved(activity).contains(song.getSong()));
    }

    /** The drawer's second row, and the screen it starts. */
    static FavouriteSongsActivity openFavourites(MainActivity activity) {
        ListView drawer = activity.findViewById(R.id.left_drawer);
        // The drawer's listener is set only once startup work is done; a click before that does
        // nothing.
        Device.settleUntil(10000, () -> drawer.getOnItemClickListener() != null);
        drawer.performItemClick(drawer.getChildAt(1), 1, drawer.getAdapter().getItemId(1));
        // Peeking leaves the intent in place; the next line consumes it and builds the screen by
        // hand, since Robolectric records a started activity but does not run it.
        Device.settleUntil(5000, () -> shadowOf(activity).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(FavouriteSongsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    /** The titles in the favourites store (Favourites.db). */
    public static List<String> saved(MainActivity activity) {
        List<String> songs = new ArrayList<>();
        // Reads the SONG column of every row in order; duplicates are kept.
        try (Cursor cursor = FavouritesDbSingleton.getInstance(activity.getApplicationContext()).getDatabase().rawQuery("SELECT SONG FROM SONG", null)) {
            while (cursor.moveToNext()) {
                songs.add(cursor.getString(0));
            }
        }
        return songs;
    }
}
