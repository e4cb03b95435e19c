package com.tellaren.rndradio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.tellaren.rndradio.Device;
import com.tellaren.rndradio.R;
import com.tellaren.rndradio.enums.SearchType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Each test launches the app itself through Device and waits with Device.settle or
 * Device.settleUntil, not fixed sleeps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityKeysTest {

    /** With the app in front, media keys act on the player, volume keys on the music volume, and menu toggles the drawer. */
    @Test
    public void hardwareKeysActOnThePlayerTheVolumeAndTheDrawer() {
        MainActivity activity = Device.launch();
        Device.settle(1000);
        activity.searchSong("Marla Quinn@@@Paper Heart", SearchType.SONG);
        // The next key is pressed only after the next button is enabled as well as the song
        // playing.
        Device.settleUntil(30000, () -> activity.isSongPlaying() && activity.isNextSongButtonEnabled());

        press(activity, KeyEvent.KEYCODE_MEDIA_NEXT);
        // The next song is recognised only by the first song's title no longer being "Paper
        // Heart".
        Device.settleUntil(20000, () -> !activity.getFirstSong().getSong().equals("Paper Heart") && activity.isSongPlaying());
        press(activity, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(activity.isSongPlaying());

        AudioManager audio = activity.getSystemService(AudioManager.class);
        // Starting from 5 leaves room both ways: one up gives 6, then two downs give 4.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        press(activity, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        press(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
        press(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        press(activity, KeyEvent.KEYCODE_MENU);
        drawUntil(activity, () -> drawer.isDrawerOpen(GravityCompat.START));
        press(activity, KeyEvent.KEYCODE_MENU);
        // Closed is checked with isDrawerVisible, because a drawer still sliding shut is already
        // not open but still on screen.
        drawUntil(activity, () -> !drawer.isDrawerVisible(GravityCompat.START));
    }

    /** A key pressed and let go, as the window hands it to the activity in front. */
    private static void press(MainActivity activity, int keyCode) {
        // A down followed by an up, as one real press sends.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /** Draws the screen frame by frame, as the display does, until the condition holds (the drawer slides as it is drawn). */
    private static void drawUntil(MainActivity activity, java.util.function.BooleanSupplier condition) {
        View window = activity.getWindow().getDecorView();
        // The canvas matches the decor view's size, so each draw covers the whole window.
        Canvas screen = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        Device.settleUntil(5000, () -> {
            window.draw(screen);
            return condition.getAsBoolean();
        });
    }
}
