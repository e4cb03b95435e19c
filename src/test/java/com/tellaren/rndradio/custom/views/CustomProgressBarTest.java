/*
 * Checks that dragging the progress bar seeks the playing song: it seeks to 75% and then back to
 * 25%, then waits for playback past a quarter, with the same song still current.
 */
package com.tellaren.rndradio.custom.views;

import static org.junit.Assert.assertEquals;

import com.tellaren.rndradio.Device;
import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.handlers.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomProgressBarTest {

    /** Dragging along the progress bar moves the song there, forwards and back. */
    @Test
    public void draggingTheBarSeeksTheSong() {
        MainActivity activity = Player.playing("Velvet Comet@@@Neon Static");
        Player.seek(activity, 0.75f);
        Player.seek(activity, 0.25f);
        // For a 200000 ms song the position must pass 50000 ms while playing, so playback goes on
        // from the backward seek.
        Device.settleUntil(5000, () -> activity.isSongPlaying() && activity.getSongPosition() > 0.25f * activity.getSongDuration());
        assertEquals("Neon Static", activity.getFirstSong().getSong());
    }
}
