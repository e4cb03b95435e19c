/*
 * Checks each of the drawer's four rows on a launched MainActivity: row 0 opens the playlists, 1
 * the favourites or a toast if none is saved, 2 the settings, and 3 exits, first asking for a
 * rating on the fifth opening. Every test taps through clickDrawerRow, then inspects the intent
 * Robolectric recorded, the latest toast or the latest dialog, building any started screen by hand
 * from that intent.
 */
package com.tellaren.rndradio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;

import com.tellaren.rndradio.Device;
import com.tellaren.rndradio.R;
import com.tellaren.rndradio.enums.SearchType;
import com.tellaren.rndradio.handlers.preferences.SongUtilites;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityDrawerTest {

    /** The drawer's first row opens the playlists screen. */
    @Test
    public void playlistsRowOpensPlaylists() {
        MainActivity activity = Device.launch();
        clickDrawerRow(activity, 0);
        // Read at once, without waiting: this row's start happens within the click.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlaylistActivity.class.getName(), started.getComponent().getClassName());
        PlaylistActivity playlists = Robolectric.buildActivity(PlaylistActivity.class, started).setup().get();
        // The playlists load in the background, so the test waits up to 20 s for a known playlist
        // title to be shown.
        Device.settleUntil(20000, () -> Device.texts(playlists.getWindow().getDecorView()).contains("Sunday Morning"));
    }

    /** With no favourite the row says so; once the playing song is liked it opens the favourites with that song. */
    @Test
    public void favouritesRowOpensTheFavouritesOnceOneIsSaved() {
        // Clears the app's store singletons so this launch opens fresh stores, not favourites an
        // earlier test left open.
        Device.newProcess();
        MainActivity activity = Device.launch();
        clickDrawerRow(activity, 1);
        Device.settleUntil(5000, () -> activity.getString(R.string.noSongSaved).equals(ShadowToast.getTextOfLatestToast()));
        // The toast replaces the start: no activity may be recorded.
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.searchSong("Marla Quinn@@@Paper Heart", SearchType.SONG);
        Device.settleUntil(30000, activity::isSongPlaying);
        // The like must be stored before the second tap, or the row would show the toast again.
        activity.findViewById(R.id.thumbsUp).performClick();
        Device.settleUntil(5000, () -> SongUtilites.areSongsPresent(activity));
        clickDrawerRow(activity, 1);
        // Waited for here rather than read at once: the start now comes only after the row finds a
        // saved song.
        Device.settleUntil(5000, () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FavouriteSongsActivity.class.getName(), started.getComponent().getClassName());
        FavouriteSongsActivity favourites = Robolectric.buildActivity(FavouriteSongsActivity.class, started).setup().get();
        Device.settleUntil(20000, () -> Device.texts(favourites.getWindow().getDecorView()).contains("Paper Heart"));
    }

    /** The drawer's settings row opens the settings screen. */
    @Test
    public void settingsRowOpensTheSettings() {
        MainActivity activity = Device.launch();
        clickDrawerRow(activity, 2);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), started.getComponent().getClassName());
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, started).setup().get();
        Device.settleUntil(10000, () -> Device.texts(settings.getWindow().getDecorView()).contains(settings.getString(R.string.addTag)));
    }

    /** On the fifth opening, exit asks for a rating first; rating opens the store, stops asking and closes the app. */
    @Test
    public void exitOnTheFifthOpeningAsksForARating() {
        Application app = RuntimeEnvironment.getApplication();
        // Four stored openings plus this launch make the fifth, the one on which exit asks for a
        // rating.
        app.getSharedPreferences("settings", 0).edit().putInt("accesses_v2", 4).commit();
        // the device has a store app that opens the app's page
        Intent storePage = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.tellaren.rndradio"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.example.store";
        store.activityInfo.name = "com.example.store.Details";
        // Without a resolver entry for the market address the store intent would have no handler
        // on this device.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(storePage, store);
        MainActivity activity = Device.launch();
        clickDrawerRow(activity, 3);
        Dialog rating = ShadowDialog.getLatestDialog();
        assertTrue(rating.isShowing());
        assertTrue(Device.texts(rating.getWindow().getDecorView()).contains(activity.getString(R.string.voteMessage)));

        // The first button rates: it must start the store page, set voteStopped_v2 so the app
        // stops asking, and finish the activity.
        rating.findViewById(R.id.button1).performClick();
        assertEquals(storePage.getData(), shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(app.getSharedPreferences("settings", 0).getBoolean("voteStopped_v2", false));
        assertTrue(activity.isFinishing());
    }

    /** Taps a row of the drawer once the start has wired it. */
    private static void clickDrawerRow(MainActivity activity, int row) {
        ListView drawer = activity.findViewById(R.id.left_drawer);
        Device.settleUntil(20000, () -> drawer.getOnItemClickListener() != null);
        // getChildAt(row) matches the position only while the list is scrolled to the top, as it
        // is right after launch.
        drawer.performItemClick(drawer.getChildAt(row), row, drawer.getItemIdAtPosition(row));
    }
}
