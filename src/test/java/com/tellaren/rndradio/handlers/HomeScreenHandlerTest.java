package com.tellaren.rndradio.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tellaren.rndradio.Device;
import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.activities.PlaylistActivity;
import com.tellaren.rndradio.beans.PlaylistBean;
import com.tellaren.rndradio.enums.SearchType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreenHandlerTest {

    /** A song played before comes back in "Latest songs", and a tap on its card plays it again. */
    @Test
    public void latestSongCardReplaysTheSong() {
        MainActivity activity = start();
        activity.searchSong("Marla Quinn@@@Paper Heart", SearchType.SONG);
        Device.settleUntil(30000, () -> isPlaying(activity, "Paper Heart"));
        activity.searchSong("Velvet Comet@@@Comet Tail", SearchType.SONG);
        // A second song is played so Paper Heart moves into the history.
        Device.settleUntil(30000, () -> isPlaying(activity, "Comet Tail"));
        RecyclerView latest = activity.findViewById(R.id.recycler_view);
        Device.settleUntil(5000, () -> texts(latest).contains("Paper Heart"));
        tap(latest, "Paper Heart");
        Device.settleUntil(30000, () -> isPlaying(activity, "Paper Heart"));
        Device.settleUntil(5000, () -> texts(latest).contains("Comet Tail"));
        tap(latest, "Comet Tail");
        Device.settleUntil(30000, () -> isPlaying(activity, "Comet Tail"));
        // The replay brings back the artist too, not just the title.
        assertEquals("Velvet Comet", activity.getFirstSong().getArtist());
    }

    /** A recent playlist card opens the playlist screen on that playlist; "explore more" opens it on the list. */
    @Test
    public void recentPlaylistCardOpensItsPlaylist() {
        MainActivity activity = start();
        // More than one card: at least one playlist besides the "explore more" card tapped below.
        Device.settleUntil(30000, () -> cards(activity, R.id.playlist_recycler_view) > 1);
        RecyclerView playlists = activity.findViewById(R.id.playlist_recycler_view);
        List<String> opened = new ArrayList<>();
        for (String name : Arrays.asList("Sunday Morning", "Night Drive", "Quiet Focus")) {
            // Which of these playlists appear depends on the server's answer, so absent ones are
            // skipped.
            if (!texts(playlists).contains(name)) continue;
            tap(playlists, name);
            // getNextStartedActivity consumes the intent, so each round sees only its own tap.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(PlaylistActivity.class.getName(), intent.getComponent().getClassName());
            PlaylistBean playlist = (PlaylistBean) intent.getSerializableExtra("playlistBean");
            assertEquals(name, playlist.getName());
            // Playlist ids start with "pl-"; the id is the failure message.
            assertTrue(playlist.getId(), playlist.getId().startsWith("pl-"));
            opened.add(name);
        }
        assertTrue(texts(playlists).toString(), opened.size() >= 1);
        tap(playlists, activity.getString(R.string.otherPlaylists));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlaylistActivity.class.getName(), intent.getComponent().getClassName());
        // No playlistBean extra means the screen opens on the list.
        assertFalse(intent.hasExtra("playlistBean"));
    }

    /** Songs liked while they play seed "You may like"; on the next start its cards play a song or open a playlist. */
    @Test
    public void youMayLikeIsMadeWhileSongsPlayAndPlaysFromItsCard() {
        MainActivity activity = start();
        // from the fourth song started on, each start asks for suggestions with even odds
        for (String search : Arrays.asList("Marla Quinn@@@Paper Heart", "Night Harbor@@@Glass Tide", "Velvet Comet@@@Comet Tail",
                "Oskar Vey@@@Blue Hour", "Marla Quinn@@@Window Seat", "Night Harbor@@@Salt Roads", "Velvet Comet@@@Neon Static",
                "Oskar Vey@@@Smoke Rings", "Marla Quinn@@@Summer Letters", "Night Harbor@@@Harbor Lights", "Velvet Comet@@@Midnight Arcade",
                "Oskar Vey@@@Late Tram", "Marla Quinn@@@Blue Kitchen", "Night Harbor@@@Northern Wire")) {
            // The fourth to the fourteenth starts give 11 even-odds tries, so all failing has odds
            // of (1/2)^11, about 1 in 2048. The loop stops at the first request.
            if (Device.server.requests().contains("POST radio-api.example/suggestion")) break;
            String song = search.split("@@@")[1];
            activity.searchSong(search, SearchType.SONG);
            Device.settleUntil(30000, () -> isPlaying(activity, song));
            activity.findViewById(R.id.thumbsUp).performClick();
            // Waits until the like is recorded, so the next search cannot overtake it.
            Device.settleUntil(30000, () -> activity.getSharedPreferences("scrobblingFileName", 0).getString("scrobbling", "").contains(song));
        }
        // Suggestions must be saved before the restart reads them.
        Device.settleUntil(10000, () -> activity.getSharedPreferences("suggestedSongs", 0).getAll().size() > 0);
        MainActivity next = start();
        Device.settleUntil(30000, () -> cards(next, R.id.suggestionRecycleView) > 0);
        RecyclerView suggested = next.findViewById(R.id.suggestionRecycleView);
        // One card per saved suggestion.
        assertEquals(activity.getSharedPreferences("suggestedSongs", 0).getAll().size(), suggested.getAdapter().getItemCount());
        int songCard = -1;
        for (int i = 0; i < suggested.getAdapter().getItemCount(); i++) {
            List<String> card = cardTexts(suggested, i);
            // A card with a "by " line is a playlist; its second text is the playlist's name.
            if (card.stream().anyMatch(text -> text.startsWith("by "))) {
                suggested.findViewHolderForAdapterPosition(i).itemView.performClick();
                Device.settle(500);
                Intent intent = shadowOf(next).getNextStartedActivity();
                assertEquals(card.toString(), ((PlaylistBean) intent.getSerializableExtra("playlistBean")).getName(), card.get(1));
            } else if (!card.equals(Arrays.asList("The Paper Lanterns", "Harbor Lights")) && !card.equals(Arrays.asList("Night Harbor", "Tidewater Demo"))) {
                // two cards play nothing: the app avoids the tag cover by default, and no service streams the demo
                songCard = i;
            }
        }
        // a song card (a suggestion in no playlist) plays its song
        if (songCard >= 0) {
            // The card's second text is the song title.
            String title = cardTexts(suggested, songCard).get(1);
            suggested.findViewHolderForAdapterPosition(songCard).itemView.performClick();
            Device.settleUntil(30000, () -> isPlaying(next, title));
        }
    }

    /** A popular artist's card starts that artist's radio. */
    @Test
    public void popularArtistCardStartsItsRadio() {
        MainActivity activity = start();
        Device.settleUntil(30000, () -> cards(activity, R.id.hotArtitsRecycleView) > 0);
        RecyclerView artists = activity.findViewById(R.id.hotArtitsRecycleView);
        tap(artists, "Night Harbor");
        // Artist radio: any song by that artist counts.
        Device.settleUntil(30000, () -> activity.isSongPlaying() && activity.getFirstSong().getArtist().equals("Night Harbor"));
        tap(artists, "Oskar Vey");
        Device.settleUntil(30000, () -> activity.isSongPlaying() && activity.getFirstSong().getArtist().equals("Oskar Vey"));
    }

    /** Genre and mood tiles, ordered by the server's weights, start a tag radio and count the tap. */
    @Test
    public void genreAndMoodTilesStartTheirTagRadio() {
        MainActivity activity = start();
        // Waits for the moods list and for "Chill" to come first, the order given by the server's
        // weights.
        Device.settleUntil(30000, () -> cards(activity, R.id.moods_recycler_view) > 0
                && cardTexts(activity.findViewById(R.id.moods_recycler_view), 0).equals(Arrays.asList("Chill")));
        RecyclerView genres = activity.findViewById(R.id.genres_recycler_view);
        RecyclerView moods = activity.findViewById(R.id.moods_recycler_view);
        // the most tagged genre of the catalogue first
        assertEquals(Arrays.asList("Folk"), cardTexts(genres, 0));
        tap(genres, "Jazz");
        Device.settleUntil(30000, () -> activity.isSongPlaying() && radio(activity).equals("Jazz")
                && Arrays.asList("Blue Kitchen", "Blue Hour", "Smoke Rings", "Late Tram", "Smoke Rings (Live)").contains(activity.getFirstSong().getSong()));
        // a tenth of the song later, the next tile
        Device.settleUntil(30000, () -> activity.getMusicPlayer().getPercentPosition() > 0.1);
        tap(moods, "Chill");
        Device.settleUntil(30000, () -> activity.isSongPlaying() && radio(activity).equals("Chill") && Arrays.asList("Glass Tide", "Harbor Lights", "Midnight Arcade", "Window Seat",
                "Slow River", "Blue Hour", "Late Tram").contains(activity.getFirstSong().getSong()));
        // One tag statistics post per tile tap, two in all.
        Device.settleUntil(10000, () -> Device.server.requests().stream().filter(r -> r.equals("POST api.example/statistics/tags")).count() == 2);
        // One tap on "Chill" gives it weight 1.
        assertEquals(1f, activity.getSharedPreferences("tagsPreferenceFile_v4", 0).getFloat("weight-chill", 0), 0);
    }

    /** Launches the app and waits, as a user does, until its start screen has gone. */
    static MainActivity start() {
        MainActivity activity = Device.launch();
        // The splash is removed from the view tree, so it reads null once gone, not merely hidden.
        Device.settleUntil(30000, () -> activity.findViewById(R.id.splashWrapper) == null);
        return activity;
    }

    /** The radio the player says it plays. */
    private static String radio(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.playlistInfoTextView2)).getText().toString();
    }

    /**
     * True only while playing and the first song has this title.
     */
    static boolean isPlaying(MainActivity activity, String song) {
        return activity.isSongPlaying() && activity.getFirstSong().getSong().equals(song);
    }

    /** How many cards the list holds once the app has filled it. */
    static int cards(MainActivity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        // 0 until the list and its adapter exist, so callers can poll without a null check.
        return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    private static List<String> texts(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        // Goes through every card, scrolling to each; the adapter is checked on every pass.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) texts.addAll(cardTexts(list, i));
        return texts;
    }

    /** What the card at this position shows, once scrolled into view. */
    static List<String> cardTexts(RecyclerView list, int position) {
        // Scrolls, then settles so the holder gets laid out; the result is an empty list if it
        // still is not bound.
        list.scrollToPosition(position);
        Device.settle(200);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? new ArrayList<>() : Device.texts(holder.itemView);
    }

    /** Taps the first card of the list that shows this text, as a user would after scrolling to it. */
    static void tap(RecyclerView list, String text) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            if (cardTexts(list, i).contains(text)) {
                // The holder is bound, since cardTexts has just scrolled to it and read its text.
                View card = list.findViewHolderForAdapterPosition(i).itemView;
                card.performClick();
                Device.settle(200);
                return;
            }
        }
        // Fails when no card shows the text, rather than tapping nothing.
        throw new AssertionError("no card shows " + text);
    }
}
