package com.tellaren.rndradio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.android.material.tabs.TabLayout;
import com.tellaren.rndradio.Device;
import com.tellaren.rndradio.R;
import com.tellaren.rndradio.enums.SearchType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /** The launcher opens the main screen with its four tabs and Home filled from the server. */
    @Test
    public void launchShowsHomeFilledFromTheServer() {
        MainActivity activity = Device.launch();
        // a quote of the catalogue and the hot artists, the most played first
        Device.settleUntil(30000, () -> activity.findViewById(R.id.hotArtitsRecycleView) != null
                && Device.texts(activity.findViewById(R.id.hotArtitsRecycleView)).contains("Velvet Comet")
                && Device.texts(activity.getWindow().getDecorView()).stream().anyMatch(text -> text.endsWith("walk into.") || text.endsWith("their shape.") || text.endsWith("coming back to.")));
        // The tab count is checked only after Home has filled, so the tabs are already laid out.
        assertEquals(4, ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabCount());
        List<String> artists = Device.texts(activity.findViewById(R.id.hotArtitsRecycleView));
        // indexOf pins the order as well as presence: Marla Quinn at 0, Velvet Comet at 1.
        assertTrue(artists.toString(), artists.indexOf("Marla Quinn") == 0 && artists.indexOf("Velvet Comet") == 1);
    }

    /** A notification or media button reaches the activity through the receiver that ReceiversManager registers. */
    @Test
    public void buttonBroadcastRunsTheNamedMethod() {
        MainActivity activity = Device.launch();
        Device.settle(1000);
        // The starting value is read first, so the assertion holds whatever repeat's default is.
        boolean repeat = activity.isRepeatCurrentSong();
        // The action names the receiver; the "methodToCall" extra names the activity method it
        // runs.
        activity.sendBroadcast(new Intent("com.tellaren.rndradio.activities.services.NotificationActionReceiver")
                .putExtra("methodToCall", "switchRepeatOneValue"));
        Device.settle(500);
        assertEquals(!repeat, activity.isRepeatCurrentSong());
    }

    /** A song picked from the search starts a radio that plays it from its stream. */
    @Test
    public void searchedSongPlaysFromItsStream() {
        MainActivity activity = Device.launch();
        Device.settle(1000);
        // The query joins artist and title with "@@@".
        activity.searchSong("Marla Quinn@@@Paper Heart", SearchType.SONG);
        Device.settleUntil(30000, activity::isSongPlaying);
        assertEquals("Paper Heart", activity.getFirstSong().getSong());
        // Playing is also checked against the server's request log, not only the player's state.
        assertTrue(Device.server.requests().stream().anyMatch(request -> request.endsWith("/109/stream")));
    }
}
