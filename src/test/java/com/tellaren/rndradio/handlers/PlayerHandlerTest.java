/*
 * Drives the main player through Robolectric as a user would: each test launches or reuses a
 * MainActivity, taps views with clickOn or the Player helpers, then polls the activity's state and
 * views through Device.settleUntil, because playback, queue filling and server replies arrive
 * asynchronously. The tests read the queue through getSongArray, with index 1 as the song after
 * the one getFirstSong returns. They capture each expected song before the action that shifts the
 * queue. Device.server keeps the requests the app made, which the lyrics test counts.
 */
package com.tellaren.rndradio.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowView.clickOn;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.tellaren.rndradio.Device;
import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.beans.SongInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerHandlerTest {

    /**
     * The play button does nothing before any song, pauses and resumes the playing song, and after a restart
     * starts a radio from the song the player shows.
     */
    @Test
    public void playButtonPausesResumesAndRestartsTheLastSong() {
        // A fresh launch with nothing played: tapping play must not start the music player, and
        // the fixed 500 ms settle gives any wrongly started playback time to show.
        MainActivity activity = Player.launch();
        View play = activity.findViewById(R.id.playButton);
        clickOn(play);
        Device.settle(500);
        assertFalse(activity.getMusicPlayer().isStarted());

        // The song is named as artist and title joined by "@@@"; the later check that getSong
        // returns "Paper Heart" shows the title is the part after it.
        Player.play(activity, "Marla Quinn@@@Paper Heart");
        clickOn(play);
        // Pause is confirmed both by the player state and by the button tag turning to the play
        // animation drawable; the tag is compared through Integer.valueOf because getTag returns
        // an Object.
        Device.settleUntil(5000, () -> !activity.isSongPlaying() && Integer.valueOf(R.drawable.vector_play_button_animation).equals(play.getTag()));
        // The position at pause is kept so that the resume check can demand playback moved past
        // it, which rules out both a restart from zero and a player that stayed still.
        long position = activity.getSongPosition();
        assertTrue(activity.getMusicPlayer().isPaused());
        clickOn(play);
        Device.settleUntil(5000, () -> activity.isSongPlaying() && activity.getSongPosition() > position
                && Integer.valueOf(R.drawable.vector_play_button_animation_reverse).equals(play.getTag()));

        // A second launch stands for restarting the app: it must restore the first activity's song
        // title into textView3 without starting playback.
        MainActivity restarted = Player.launch();
        Device.settleUntil(10000, () -> ((TextView) restarted.findViewById(R.id.textView3)).getText().toString().equals(activity.getFirstSong().getSocialTitle()));
        assertFalse(restarted.getMusicPlayer().isStarted());
        clickOn(restarted.findViewById(R.id.playButton));
        // Playing alone is not enough: next must also be enabled, and the 30 s budget covers
        // building the radio from the restored song before the title check.
        Device.settleUntil(30000, () -> restarted.isSongPlaying() && restarted.findViewById(R.id.nextButton).isEnabled());
        assertEquals("Paper Heart", restarted.getFirstSong().getSong());
    }

    /** Next plays the queued song (a community skip vote for one heard 3-15 s), and so does the end of a song. */
    @Test
    public void nextButtonAndSongEndPlayTheQueuedSong() {
        // The queue must hold more than two songs so that, after the skip, index 1 still holds a
        // third song for the song-end check.
        MainActivity activity = Player.playing("Night Harbor@@@Glass Tide");
        Device.settleUntil(20000, () -> activity.getSongArraySize() > 2);
        SongInfo first = activity.getFirstSong();
        // Waiting past 5000 ms of playback puts the skip inside the 3-15 s window, so it counts as
        // a community vote for the first song.
        Device.settleUntil(10000, () -> activity.getSongPosition() > 5000);
        // Read before the tap, because the skip shifts the queue and index 1 then holds a
        // different song.
        SongInfo second = activity.getSongArray().get(1);
        clickOn(activity.findViewById(R.id.nextButton));
        // Player.nextPlaying is passed the title being left behind, here the song that was
        // playing.
        Player.nextPlaying(activity, "Glass Tide");
        assertEquals(second, activity.getFirstSong());
        assertEquals(second.getSocialTitle(), ((TextView) activity.findViewById(R.id.textView3)).getText().toString());
        Device.settleUntil(5000, () -> Player.voted(first));

        SongInfo third = activity.getSongArray().get(1);
        // Seeking to 98% lets the song end on its own, which must advance the queue the same way
        // next does and drop the finished song.
        Player.seek(activity, 0.98f);
        Player.nextPlaying(activity, second.getSong());
        assertEquals(third, activity.getFirstSong());
        assertFalse(activity.getSongArray().contains(second));
    }

    /** "another version" plays the same song from another uploader (tapped again while the search finds none). */
    @Test
    public void anotherVersionPlaysTheSongFromAnotherUploader() {
        MainActivity activity = Player.playing("Oskar Vey@@@Smoke Rings");
        SongInfo first = activity.getFirstSong();
        // The search may find the same upload again on the other source, which the player leaves playing: tap again.
        for (int tries = 0; activity.getFirstSong() == first; tries++) {
            // At most ten menu taps, each waited on for up to 3 s, bound the loop.
            assertTrue(tries < 10);
            Player.menu(activity, "Another version");
            // A wall-clock deadline rather than settleUntil, because running out of time here is
            // not a failure, only a reason to tap again.
            long end = System.currentTimeMillis() + 3000;
            while (activity.getFirstSong() == first && System.currentTimeMillis() < end) {
                Device.settle(100);
            }
        }
        SongInfo other = activity.getFirstSong();
        assertNotEquals(first.getSocialUser(), other.getSocialUser());
        assertTrue(other.getSocialTitle(), other.getSocialTitle().contains("Smoke Rings"));
        // The stream id the URL must contain depends on which of the two other uploaders the
        // search picked.
        String id = other.getSocialUser().equals("Oskar Vey Trio") ? "128" : "118";
        assertTrue(other.getUrl(), other.getUrl().contains("/" + id + "/stream"));
        // The new version must really play from near its start, under 10 s, not only be set as the
        // first song.
        Device.settleUntil(20000, () -> activity.isSongPlaying() && activity.getSongPosition() < 10000);
        assertEquals(other.getSocialTitle(), ((TextView) activity.findViewById(R.id.textView3)).getText().toString());
    }

    /** Share hands a text with the playing song's link to the system chooser, for each song. */
    @Test
    public void shareSendsTheSongLink() {
        MainActivity activity = Player.playing("Marla Quinn@@@Window Seat");
        // Two passes, with a skip between them, so the shared text must follow the song change
        // instead of repeating the first link.
        for (int i = 0; i < 2; i++) {
            SongInfo song = activity.getFirstSong();
            Player.menu(activity, "Share");
            // peekNextStartedActivity waits without consuming the intent; getNextStartedActivity
            // then takes it, so the second pass sees only its own chooser.
            Device.settleUntil(5000, () -> shadowOf(activity).peekNextStartedActivity() != null);
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("text/plain", send.getType());
            // getLinks holds space-separated links, the first of which is the song page; the
            // shared text must end with the title, " - " and that link.
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).endsWith(song.getSocialTitle() + " - " + song.getLinks().split(" ")[0]));
            clickOn(activity.findViewById(R.id.nextButton));
            Player.nextPlaying(activity, song.getSong());
        }
    }

    /** Lyrics of the playing song are shown from the lyrics server, with a link to their source; back hides them. */
    @Test
    public void lyricsShowForThePlayingSong() {
        MainActivity activity = Player.playing("The Paper Lanterns@@@Lantern Song");
        View lyrics = activity.findViewById(R.id.lyricsWrapper);
        TextView text = activity.findViewById(R.id.lyricsTextView);
        View next = activity.findViewById(R.id.nextButton);
        for (int i = 0; i < 2; i++) {
            SongInfo song = activity.getFirstSong();
            Player.menu(activity, "Lyrics");
            // The lyrics text must open with the current title and a comma, which ties what is
            // shown to the playing song rather than a stale one.
            Device.settleUntil(10000, () -> lyrics.getVisibility() == View.VISIBLE && text.getText().toString().startsWith(song.getSong() + ", "));
            assertTrue(((TextView) activity.findViewById(R.id.lyricsTitle)).getText().toString().contains("Musixmatch"));
            // A drag that starts and ends at one point acts as a touch; the started intent must
            // end with the title, spaces turned to hyphens, so "Lantern Song" gives a path ending
            // in /Lantern-Song.
            Player.drag(activity.findViewById(R.id.lyricsFooter), 5, 5, 5);
            assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("/" + song.getSong().replace(' ', '-')));
            // Next is hidden while the lyrics cover the player and must be shown again once back
            // closes them.
            Device.settleUntil(5000, () -> !next.isShown());
            activity.onBackPressed();
            Device.settleUntil(5000, () -> lyrics.getVisibility() != View.VISIBLE && next.isShown());
            clickOn(next);
            Player.nextPlaying(activity, song.getSong());
        }
        // At least two lyrics POSTs show that each song's lyrics were fetched from the server, not
        // reused.
        assertTrue(Device.server.requests().stream().filter(request -> request.equals("POST music-backend.example/lyrics")).count() >= 2);
    }
}
