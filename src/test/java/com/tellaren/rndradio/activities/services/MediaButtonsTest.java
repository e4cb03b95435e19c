/*
 * Drives the player from outside the app and reads what it announces back. After a searched song
 * plays, a "metachanged" broadcast must carry its track and artist. PLAY_PAUSE is then handed to
 * the media session's callback stub through reflection, and a later "playstatechanged" must say
 * not playing. NEXT is then sent as an explicit broadcast to LockScreenReceiver, and the newest
 * "metachanged" must name whichever song replaced the first. lastBroadcast reads Robolectric's
 * record of sent broadcasts from the newest end.
 */
package com.tellaren.rndradio.activities.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.ResultReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import com.tellaren.rndradio.Device;
import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.enums.SearchType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaButtonsTest {

    /**
     * Headset and Bluetooth buttons reach the player through the app's media session, and through LockScreenReceiver
     * when the system hands the button to the session's receiver; other apps hear what plays.
     */
    @Test
    public void mediaButtonsActOnThePlayerAndOtherAppsHearWhatPlays() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = Device.launch();
        Device.settle(1000);
        activity.searchSong("Marla Quinn@@@Paper Heart", SearchType.SONG);
        // The wait also covers the next button becoming enabled, the state in which the later NEXT
        // press is sent.
        Device.settleUntil(30000, () -> activity.isSongPlaying() && activity.isNextSongButtonEnabled());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(sent -> sent.getAction().equals("com.android.music.metachanged")
                && "Paper Heart".equals(sent.getStringExtra("track")) && "Marla Quinn".equals(sent.getStringExtra("artist"))));

        // Clearing the record means the "playstatechanged" found next comes from the pause, not
        // from the start of playback.
        shadowOf(app).clearBroadcastIntents();
        pressOnSession(activity, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        Device.settleUntil(5000, () -> !activity.isSongPlaying());
        // The broadcast is awaited separately because it can land after the playing flag has
        // already changed.
        Device.settleUntil(5000, () -> lastBroadcast(app, "com.android.music.playstatechanged") != null);
        // The default is true, so a broadcast missing the "playing" extra fails as well.
        assertFalse(lastBroadcast(app, "com.android.music.playstatechanged").getBooleanExtra("playing", true));

        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(app, LockScreenReceiver.class)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)));
        // The next song is not fixed by the test, so only a different title that is playing is
        // required.
        Device.settleUntil(20000, () -> !activity.getFirstSong().getSong().equals("Paper Heart") && activity.isSongPlaying());
        // The newest "metachanged" is compared with the current song, because an older one for
        // Paper Heart is still in the record.
        Device.settleUntil(5000, () -> {
            Intent nowPlaying = lastBroadcast(app, "com.android.music.metachanged");
            return nowPlaying != null && activity.getFirstSong().getSong().equals(nowPlaying.getStringExtra("track"));
        });
    }

    /** Hands a headset button to the app's active media session, as the system's media service does. */
    private static void pressOnSession(MainActivity activity, int keyCode) {
        // These field names must match private fields of the player and the support library, or
        // getField fails at run time.
        Object integration = ReflectionHelpers.getField(activity.getMusicPlayer(), "externalIntentIntegrationHandler");
        MediaSessionCompat session = ReflectionHelpers.getField(integration, "mMediaSession");
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        // This calls onMediaButton on the framework session's callback stub with
        // "com.android.bluetooth" as the caller package, zeros for the numeric arguments and no
        // result receiver.
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(session.getMediaSession(), "mCbStub"), "onMediaButton",
                ClassParameter.from(String.class, "com.android.bluetooth"), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(Intent.class, button), ClassParameter.from(int.class, 0), ClassParameter.from(ResultReceiver.class, null));
    }

    /**
     * Returns the newest sent intent with this action. For example, given metachanged(Paper
     * Heart), playstatechanged, metachanged(next), asking for metachanged returns the last one.
     */
    private static Intent lastBroadcast(Application app, String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        // Null means no such broadcast yet, and the callers keep polling until one appears.
        return null;
    }
}
