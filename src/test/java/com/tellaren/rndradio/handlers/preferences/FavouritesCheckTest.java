package com.tellaren.rndradio.handlers.preferences;

import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.tellaren.rndradio.Device;
import com.tellaren.rndradio.activities.FavouriteSongsActivityTest;
import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.activities.PlaylistActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FavouritesCheckTest {

    /** A start two weeks after the last check sends the favourites to the server, which drops one it no longer has and keeps a known one. */
    @Test
    public void aStartTwoWeeksLaterChecksTheFavourites() {
        MainActivity activity = PlaylistActivityTest.playPaperHeart();
        String second = FavouriteSongsActivityTest.likeTwoSongs(activity);
        SharedPreferences check = activity.getSharedPreferences("favouriteFile", 0);
        // Waits for the first check to record its time, so the backdated value written below is
        // not overwritten by it.
        Device.settleUntil(5000, () -> check.contains("lastUpdateTime"));
        // two weeks and a day pass, and the service loses the second song
        long lastCheck = System.currentTimeMillis() - 15L * 24 * 60 * 60 * 1000;
        // commit() writes synchronously, so the relaunch reads the backdated time.
        check.edit().putLong("lastUpdateTime", lastCheck).commit();
        // Counted before the relaunch, so only a check made by that start raises the count.
        long checks = checks();
        Runnable back = Device.server.withdraw(second);

        try {
            MainActivity again = Device.launch();
            // A stored time later than the backdated one shows the check ran and finished.
            Device.settleUntil(15000, () -> check.getLong("lastUpdateTime", 0) > lastCheck);
            assertTrue(checks() > checks);
            List<String> saved = FavouriteSongsActivityTest.saved(again);
            assertTrue(saved.toString(), saved.contains("Paper Heart") && !saved.contains(second));
        } finally {
            // Undoes the withdrawal even when an assertion fails, so later tests see both songs.
            back.run();
        }
    }

    private static long checks() {
        return Device.server.requests().stream().filter(request -> request.equals("POST songcheck.example/checkSongs")).count();
    }
}
