package com.tellaren.rndradio.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.tellaren.rndradio.Device;
import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolbarHandlerTest {

    /**
     * Set by launch(), which each test calls first.
     */
    private MainActivity activity;
    private MenuItem search;
    private RecyclerView results;

    private void launch() {
        activity = Device.launch();
        // the user waits for Home to show its playlists, where the start-up work ends
        Device.settleUntil(20000, () -> activity.findViewById(R.id.playlist_recycler_view) != null
                && ((RecyclerView) activity.findViewById(R.id.playlist_recycler_view)).getChildCount() > 0);
        search = ((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu().findItem(R.id.action_search);
        results = activity.findViewById(R.id.searchRecycleView);
    }

    /** Opens the search once the last one has closed (the tabs are back). */
    private void open() {
        // An already expanded search counts too, so open() may be called twice in a row.
        Device.settleUntil(5000, () -> search.isActionViewExpanded() || activity.findViewById(R.id.tab_layout).getVisibility() == View.VISIBLE);
        search.expandActionView();
    }

    /** Opens the search and types the text; waits for the row that starts with the given text. */
    private void type(String text, String row) {
        open();
        ((SearchView) search.getActionView()).setQuery(text, false);
        // Suggestions arrive asynchronously, so the test waits for the row itself.
        Device.settleUntil(10000, () -> row(results, row) != null);
    }

    /** The shown row of the list whose first text is the given one. */
    private static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = Device.texts(list.getChildAt(i));
            // Only a row's first text is matched. Rows with no text are passed over.
            if (!texts.isEmpty() && texts.get(0).equals(text)) return list.getChildAt(i);
        }
        return null;
    }

    /** What the player shows the radio is made from. */
    private String header() {
        return ((TextView) activity.findViewById(R.id.playlistInfoTextView2)).getText().toString();
    }

    private void awaitNotFound(int toasts) {
        // Counts only toasts shown after the count taken before the action, so an older toast
        // cannot pass.
        Device.settleUntil(30000, () -> ShadowToast.shownToastCount() > toasts);
        assertEquals(activity.getString(R.string.songNotFound), ShadowToast.getTextOfLatestToast());
    }

    /** A song, a history entry and an artist picked from the search suggestions each start a radio. */
    @Test
    public void suggestionPicksStartRadios() {
        launch();
        type("marla", "Window Seat");
        assertNotNull(row(results, "Marla Quinn"));   // the artist, above the songs
        row(results, "Window Seat").performClick();
        // 15 songs mark a radio that has been built, not just a first song.
        Device.settleUntil(30000, () -> activity.isSongPlaying() && activity.getSongArraySize() >= 15);
        assertEquals("Window Seat", activity.getFirstSong().getSong());
        assertEquals("Window Seat", activity.getSupportActionBar().getTitle());
        assertEquals("Window Seat - Marla Quinn", header());
        // A request for stream 110 shows the picked song was actually streamed.
        assertTrue(Device.server.requests().stream().anyMatch(request -> request.endsWith("/110/stream")));
        // The last song and the recent songs are both stored.
        assertTrue(activity.getSharedPreferences("lastSongInfo", Context.MODE_PRIVATE).getString("song", "").contains("Window Seat"));
        assertTrue(activity.getSharedPreferences("latestSongs_v3", Context.MODE_PRIVATE).getAll().toString().contains("Window Seat"));

        // the history entry only fills the box, which brings its suggestions
        open();
        // History entries are stored in lower case as artist and title.
        Device.settleUntil(5000, () -> row(results, "marla quinn window seat") != null);
        row(results, "marla quinn window seat").performClick();
        Device.settleUntil(10000, () -> row(results, "Window Seat") != null);
        // The box holds the entry's text, and no radio started.
        assertEquals("marla quinn window seat", ((SearchView) search.getActionView()).getQuery().toString());

        type("velvet", "Velvet Comet");
        row(results, "Velvet Comet").performClick();
        Device.settleUntil(30000, () -> activity.isSongPlaying() && activity.getFirstSong().getArtist().equals("Velvet Comet"));
        // An artist radio's header is the artist alone, where a song radio shows "song - artist".
        assertEquals("Velvet Comet", header());   // an artist radio

        // a song that no service streams is not found, and the radio goes on
        int toasts = ShadowToast.shownToastCount();
        type("tidewater", "Tidewater Demo");
        row(results, "Tidewater Demo").performClick();
        awaitNotFound(toasts);
        // The failed pick leaves the artist radio playing.
        assertEquals("Velvet Comet", activity.getFirstSong().getArtist());
        assertTrue(activity.isSongPlaying());
    }

    /** A mood no song has finds nothing; a #tag suggestion and a Home genre tile start tag radios. */
    @Test
    public void tagSuggestionAndHomeTileStartTagRadios() {
        launch();
        RecyclerView genres = activity.findViewById(R.id.genres_recycler_view);
        RecyclerView moods = activity.findViewById(R.id.moods_recycler_view);
        Device.settleUntil(20000, () -> row(genres, "Folk") != null && row(moods, "Happy") != null);   // the most used first
        row(moods, "Happy").performClick();
        // No toast has shown yet in this test.
        awaitNotFound(0);
        // Nothing was playing before, and finding nothing does not start playback.
        assertFalse(activity.isSongPlaying());

        type("#chi", "#chi");   // the typed tag heads the suggestions (the history may hold "#chill" too)
        // The tap is on "#chill", not on the typed "#chi".
        row(results, "#chill").performClick();
        Device.settleUntil(30000, () -> activity.isSongPlaying() && activity.getSongArraySize() >= 15);
        // Any song with the tag may come first, so this checks the first song against the whole
        // list.
        List<String> chill = Arrays.asList("Glass Tide", "Harbor Lights", "Midnight Arcade", "Window Seat", "Slow River", "Blue Hour", "Late Tram");
        assertTrue(activity.getFirstSong().getSong(), chill.contains(activity.getFirstSong().getSong()));
        assertEquals("Chill", header());
        // Both the suggestion lookup and the tag statistics must have been requested.
        assertTrue(Device.server.requests().contains("GET suggestqueries.google.com/complete/search"));
        assertTrue(Device.server.requests().contains("POST api.example/statistics/tags"));
        assertTrue(activity.getSharedPreferences("searchHistory", Context.MODE_PRIVATE).getAll().containsValue("#chill"));
        // One use of the tag gives it weight 1, written asynchronously.
        Device.settleUntil(5000, () -> activity.getSharedPreferences("tagsPreferenceFile_v4", Context.MODE_PRIVATE).getFloat("weight-chill", 0f) == 1f);

        // A genre tile replaces the playing tag radio.
        row(genres, "Folk").performClick();
        List<String> folk = Arrays.asList("Harbor Lights", "Paper Heart", "Summer Letters", "Lantern Song", "Wooden Bridges", "Slow River", "Fox and Crow");
        Device.settleUntil(30000, () -> activity.isSongPlaying() && header().equals("Folk"));
        assertTrue(activity.getFirstSong().getSong(), folk.contains(activity.getFirstSong().getSong()));
    }
}
