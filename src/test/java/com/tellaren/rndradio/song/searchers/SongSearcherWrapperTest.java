/*
 * Opens MainActivity with VIEW intents that carry music links, and checks that each link's track
 * plays from its stream URL. The first link launches the app; the rest arrive through onNewIntent
 * on the running activity, as a link opened while the app is up would. awaitPlaying is the shared
 * check: the named song must be first and playing, and its URL must hold the expected stream path.
 */
package com.tellaren.rndradio.song.searchers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import androidx.test.platform.app.InstrumentationRegistry;

import com.tellaren.rndradio.Device;
import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SongSearcherWrapperTest {

    private static Intent view(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    private static void awaitPlaying(MainActivity activity, String song, String stream) {
        Device.settleUntil(30000, () -> activity.isSongPlaying() && activity.getFirstSong().getSong().equals(song));
        // The URL is the assertion message, so a failure shows the stream that was actually
        // chosen.
        assertTrue(activity.getFirstSong().getUrl(), activity.getFirstSong().getUrl().contains(stream));
    }

    /** A music link opens the app, or reaches it while it runs, and starts a radio from that track. */
    @Test
    public void musicLinkStartsARadio() {
        MainActivity activity = Device.launch(view("https://www.jamendo.com/track/1500110/window-seat"));
        awaitPlaying(activity, "Window Seat", "/api.jamendo.com/tracks/1500110/stream");
        assertEquals("Marla Quinn", activity.getFirstSong().getArtist());
        Device.settleUntil(30000, () -> activity.getSongArraySize() > 1);   // a radio: similar songs follow

        // Each row is a link, its expected title and part of its stream path; one row's path is
        // only a prefix, with the track id left open.
        String[][] links = {
                {"https://fanburst.com/velvetcomet/neon-static", "Neon Static", "/api.fanburst.com/tracks/"},
                {"https://audius.co/oskarvey/blue-hour", "Blue Hour", "/discoveryprovider2.audius.co/v1/tracks/117/stream"},
                {"https://soundcloud.com/thepaperlanterns/slow-river", "Slow River", "/api.soundcloud.com/tracks/115/stream"}};
        for (String[] link : links) {
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, view(link[0]));
            awaitPlaying(activity, link[1], link[2]);
        }
        // For that prefix-only row, the server log must show a stream request under the tracks
        // path.
        assertTrue(Device.server.requests().stream().anyMatch(request -> request.startsWith("GET api.fanburst.com/tracks/") && request.endsWith("/stream")));

        // a link to nothing is not found, and the radio goes on
        int toasts = ShadowToast.shownToastCount();
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, view("https://soundcloud.com/nobody/nothing"));
        // The toast count is taken before the bad link, so only a toast raised afterwards ends the
        // wait.
        Device.settleUntil(30000, () -> ShadowToast.shownToastCount() > toasts);
        assertEquals(activity.getString(R.string.songNotFound), ShadowToast.getTextOfLatestToast());
        // The last track stays first and playing after the failed link.
        assertEquals("Slow River", activity.getFirstSong().getSong());
        assertTrue(activity.isSongPlaying());
    }
}
