/*
 * Checks that a "previous" media button broadcast sent to the activity restarts the playing song
 * rather than moving to another one. Each of two rounds waits until playback passes 8000 ms, sends
 * a key-up that must change nothing, then sends a key-down and waits for the position to fall back
 * under 3000 ms while playing.
 */
package com.tellaren.rndradio.activities.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import com.tellaren.rndradio.Device;
import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.handlers.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LockScreenReceiverTest {

    /** The "previous" media button restarts the playing song; its key-up alone does nothing. */
    @Test
    public void previousButtonRestartsTheSong() {
        MainActivity activity = Player.playing("Marla Quinn@@@Summer Letters");
        // A second round shows that a restart also works on a song that was already restarted
        // once.
        for (int i = 0; i < 2; i++) {
            Device.settleUntil(10000, () -> activity.getSongPosition() > 8000);
            // The key-up is sent first, so the check below proves that only the key-down acts.
            activity.sendBroadcast(button(KeyEvent.ACTION_UP));
            // This gives a key-up that was wrongly handled time to move the position before it is
            // read.
            Device.settle(300);
            assertTrue(activity.getSongPosition() > 8000);
            activity.sendBroadcast(button(KeyEvent.ACTION_DOWN));
            // Playing is required too, so a button that only stopped the song, leaving the
            // position near zero, would not pass.
            Device.settleUntil(5000, () -> activity.getSongPosition() < 3000 && activity.isSongPlaying());
        }
        // The same title proves that "previous" did not step back to another queued song.
        assertEquals("Summer Letters", activity.getFirstSong().getSong());
    }

    /** What the system sends for a press on the headset's or lock screen's "previous" button. */
    private static Intent button(int action) {
        // With no target class set, any receiver in the app registered for ACTION_MEDIA_BUTTON
        // gets this intent.
        return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
    }
}
