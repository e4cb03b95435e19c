/*
 * These tests check the song info screen, reached from a chart row's menu or the player's song
 * menu. They cover its song, album and artist pages, its own search, its related videos and its
 * play buttons. openFromChart waits for the main screen's chart, scrolls it until find sees the
 * song, and picks a menu item with LocalSongsHandlerTest's pick. started then builds
 * SongInfoActivity from the intent the main activity recorded. Assertions read every text in the
 * window through texts. find matches a TextView after removing a leading "N. ", and rowOf climbs
 * from that view to the row that holds a menu button.
 */
package com.tellaren.rndradio.activities;

import static com.tellaren.rndradio.handlers.LocalSongsHandlerTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.tellaren.rndradio.Device;
import com.tellaren.rndradio.R;
import com.tellaren.rndradio.enums.SearchType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SongInfoActivityTest {

    /** The player's and a chart's menus open the info screen; its artist and album labels lead on to their pages. */
    @Test
    public void infoScreenShowsSongAlbumAndArtist() {
        MainActivity activity = Device.launch();
        SongInfoActivity chartInfo = openFromChart(activity, "Comet Tail", "Artist information");
        // The artist page opened from the chart must list the similar-artists label and the names
        // under it.
        Device.settleUntil(20000, () -> texts(chartInfo).containsAll(List.of(chartInfo.getString(R.string.similarArtistLabel), "Oskar Vey", "Neon Static", "Zero Gravity")));

        activity.searchSong("Marla Quinn@@@Paper Heart", SearchType.SONG);
        Device.settleUntil(30000, activity::isSongPlaying);
        // This pick takes the view that opens the menu, and the text of the item to tap.
        pick(activity.findViewById(R.id.songMenu), "Song info");
        SongInfoActivity info = started(activity);
        Device.settleUntil(20000, () -> texts(info).contains("Quiet Rooms"));
        List<String> song = texts(info);
        assertTrue(song.toString(), song.containsAll(List.of("Song:", "Paper Heart", "Artist:", "Marla Quinn", "Album:", "Tags:", "pop, folk",
                "Paper Heart is a song by Marla Quinn, track 1 of the album Quiet Rooms.")));

        // The album name in the song's info leads to the album page; its tracks must be listed in
        // album order, and Blue Kitchen, which shows later on the artist page, must not be among
        // them.
        touch(find(info.findViewById(R.id.songInfoRecycleView), "Quiet Rooms"));
        Device.settleUntil(20000, () -> texts(info).contains(info.getString(R.string.albumTracksLabel)));
        List<String> album = texts(info);
        assertTrue(album.toString(), album.indexOf("Paper Heart") < album.indexOf("Window Seat") && album.indexOf("Window Seat") < album.indexOf("Summer Letters"));
        assertFalse(album.contains("Blue Kitchen"));

        // The artist's name leads to the artist page, which lists similar artists next to the
        // artist's own songs.
        touch(find(info.findViewById(R.id.songInfoRecycleView), "Marla Quinn"));
        Device.settleUntil(20000, () -> texts(info).contains(info.getString(R.string.similarArtistLabel)) && texts(info).contains("Blue Kitchen"));
        List<String> artist = texts(info);
        assertTrue(artist.toString(), artist.containsAll(List.of("The Paper Lanterns", "Velvet Comet", "Marla Quinn has 4 songs on Quiet Rooms and Small Hours, best known for Paper Heart.")));

        // the device's browser opens the artist's Last.fm page
        touch(info.findViewById(R.id.lasftFMLinkTextView));
        // The space in the artist's name becomes "+" in the page address.
        assertEquals("https://www.last.fm/music/Marla+Quinn", shadowOf(info).getNextStartedActivity().getDataString());
    }

    /** The screen's own search shows an artist for an artist's name, and the best-known song for words in song titles or for one song's title. */
    @Test
    public void freeTextSearchFindsAnArtistOrASong() {
        MainActivity activity = Device.launch();
        SongInfoActivity info = openFromChart(activity, "Paper Heart", "Song information");
        Device.settleUntil(20000, () -> texts(info).contains("Quiet Rooms"));
        // The search item belongs to the screen's Toolbar menu, so it is looked up there.
        MenuItem search = ((Toolbar) info.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);

        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("velvet comet", true);
        Device.settleUntil(20000, () -> texts(info).contains("Midnight Arcade"));
        assertTrue(texts(info).contains("Velvet Comet has 4 songs on Orbit Club and Afterglow, best known for Comet Tail."));

        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("blue", true);
        // "blue" matches words in several titles, and the page of the best-known match must show,
        // with its artist and album.
        Device.settleUntil(20000, () -> texts(info).contains("Nocturnes"));
        assertTrue(texts(info).containsAll(List.of("Blue Hour", "Oskar Vey")));

        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("cinder waltz", true);
        Device.settleUntil(20000, () -> texts(info).containsAll(List.of("Song:", "Cinder Waltz", "Paper Satellites")));
        List<String> one = texts(info);
        // A single-title match opens that song's page, so the text right after the "Song:" label
        // is its title.
        assertEquals(one.toString(), "Cinder Waltz", one.get(one.indexOf("Song:") + 1));
    }

    /** The related videos come up once the info is shown; a tap opens the video in the device's viewer. */
    @Test
    public void relatedVideoOpensInTheViewer() {
        MainActivity activity = Device.launch();
        SongInfoActivity info = openFromChart(activity, "Comet Tail", "Artist information");
        ViewGroup videos = info.findViewById(R.id.youtubeSuggestionsRecyclerView);
        // The wait ends only once the videos wrapper is visible and the list has more than one
        // child, since the first two titles are checked.
        Device.settleUntil(20000, () -> info.findViewById(R.id.youtubeSuggestionsWrapper).getVisibility() == View.VISIBLE && videos.getChildCount() > 1);
        assertEquals(List.of("Velvet Comet - Comet Tail (Official Video)", "Velvet Comet - Neon Static (Official Video)"), Device.texts(videos).subList(0, 2));

        videos.getChildAt(1).performClick();
        Intent opened = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The opened link must be a watch page whose id is 11 characters from 0-9 and a-f.
        assertTrue(opened.getDataString(), opened.getDataString().matches("https://www\\.youtube\\.com/watch\\?v=[0-9a-f]{11}"));
    }

    /** The screen's play button, on a song it leads to or opens with, and a top song's play button start the radio from that song, and leave the screen. */
    @Test
    public void playFromTheInfoScreen() {
        MainActivity activity = Device.launch();
        SongInfoActivity info = openFromChart(activity, "Paper Heart", "Artist information");
        Device.settleUntil(20000, () -> texts(info).contains("Summer Letters"));
        // Tapping a top song's row opens that song's page, where the play view is set up.
        rowOf(info.findViewById(R.id.topSongsRecyclerView), "Summer Letters").performClick();
        View play = info.findViewById(R.id.playView);
        // Play is pressed only after the play view's tag reads "Visible".
        Device.settleUntil(20000, () -> texts(info).contains("Song:") && "Visible".equals(play.getTag()));
        // The label shows the play-song string in upper case.
        assertEquals(info.getString(R.string.playSong).toUpperCase(), ((TextView) play.findViewById(R.id.playAllTextView)).getText().toString());
        play.findViewById(R.id.playTouchableView).performClick();
        Device.settleUntil(30000, () -> activity.isSongPlaying() && "Summer Letters".equals(activity.getFirstSong().getSong()));
        assertTrue(info.isFinishing());

        SongInfoActivity artist = openFromChart(activity, "Comet Tail", "Artist information");
        Device.settleUntil(20000, () -> texts(artist).contains("Neon Static"));
        // In the top songs list, the row's menu button is the one the test presses to start the
        // song.
        rowOf(artist.findViewById(R.id.topSongsRecyclerView), "Neon Static").findViewById(R.id.menuImageButton).performClick();
        Device.settleUntil(30000, () -> activity.isSongPlaying() && "Neon Static".equals(activity.getFirstSong().getSong()));
        assertEquals("Velvet Comet", activity.getFirstSong().getArtist());
        assertTrue(artist.isFinishing());

        SongInfoActivity song = openFromChart(activity, "Paper Heart", "Song information");
        View songPlay = song.findViewById(R.id.playView);
        Device.settleUntil(20000, () -> texts(song).contains("Quiet Rooms") && "Visible".equals(songPlay.getTag()));
        songPlay.findViewById(R.id.playTouchableView).performClick();
        Device.settleUntil(30000, () -> activity.isSongPlaying() && "Paper Heart".equals(activity.getFirstSong().getSong()));
        assertTrue(song.isFinishing());
    }

    /** Opens the info screen from a chart row's menu, scrolling the chart down to the song. */
    private static SongInfoActivity openFromChart(MainActivity activity, String song, String item) {
        // The chart's adapter must hold more than one item before it is scrolled.
        Device.settleUntil(30000, () -> {
            RecyclerView list = activity.findViewById(R.id.top_songs_recycler_view);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 1;
        });
        RecyclerView chart = activity.findViewById(R.id.top_songs_recycler_view);
        // The chart scrolls one position at a time, settling 50 ms after each step, until find
        // sees the song among the laid-out views or the positions run out.
        for (int i = 0; find(chart, song) == null && i < chart.getAdapter().getItemCount(); i++) {
            chart.scrollToPosition(i);
            Device.settle(50);
        }
        pick(rowOf(chart, song).findViewById(R.id.menuImageButton), item);
        return started(activity);
    }

    private static SongInfoActivity started(Activity from) {
        // peekNextStartedActivity leaves the recorded intent in place, so getNextStartedActivity
        // can take it afterwards.
        Device.settleUntil(5000, () -> shadowOf(from).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(SongInfoActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    private static List<String> texts(SongInfoActivity info) {
        return Device.texts(info.getWindow().getDecorView());
    }

    /** A tap on an underlined value, which answers touches rather than clicks. */
    private static void touch(View view) {
        // A down and an up at the same point, 10 ms apart, make one tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** The list row showing this text. */
    private static View rowOf(View list, String text) {
        // The row is found by climbing parents from the matched text until one holds a
        // menuImageButton, so the text must sit inside such a row.
        View row = find(list, text);
        while (row.findViewById(R.id.menuImageButton) == null) row = (View) row.getParent();
        return row;
    }

    /**
     * A depth-first search for the first TextView whose text equals the given one; "3. Comet Tail"
     * matches "Comet Tail", and the result is null when nothing matches.
     */
    private static View find(View view, String text) {
        // a numbered row reads "1. Title"
        if (view instanceof TextView && ((TextView) view).getText().toString().replaceFirst("^\\d+\\. ", "").equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
