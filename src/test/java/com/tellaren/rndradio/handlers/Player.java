package com.tellaren.rndradio.handlers;

import static org.robolectric.shadows.ShadowView.clickOn;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.tellaren.rndradio.Device;
import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.beans.SongInfo;
import com.tellaren.rndradio.enums.SearchType;
import com.tellaren.rndradio.singletons.FragmentUtilitiesSingleton;

import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** What the player tests do as a user: start a radio, open the song menu, draw the screen, drag a finger. */
public final class Player {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private Player() {
    }

    /** Launches the app and, once its splash is gone, opens the Player tab. */
    public static MainActivity launch() {
        MainActivity activity = Device.launch();
        // the splash fades out, then the player's buttons are set up
        Device.settleUntil(40000, () -> activity.findViewById(R.id.splashWrapper) == null && activity.findViewById(R.id.lastFMView).isClickable());
        // The Player tab's index comes from the app rather than from a fixed number.
        clickOn(((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(FragmentUtilitiesSingleton.getInstance().getPlayerPageId()).view);
        return activity;
    }

    /** Starts a radio from "artist@@@song" as a tap on a search suggestion does, and waits until it plays with a next song. */
    public static void play(MainActivity activity, String suggestion) {
        // The same entry point a suggestion tap uses, so the radio starts without typing.
        activity.searchSong(suggestion, SearchType.SONG);
        Device.settleUntil(30000, () -> activity.isSongPlaying() && activity.findViewById(R.id.nextButton).isEnabled());
    }

    public static MainActivity playing(String suggestion) {
        MainActivity activity = launch();
        play(activity, suggestion);
        return activity;
    }

    /** Waits until the next song is playing, shown, and another can follow it. */
    public static void nextPlaying(MainActivity activity, String current) {
        Device.settleUntil(20000, () -> !activity.getFirstSong().getSong().equals(current) && activity.isSongPlaying()
                && showsPlayingSong(activity) && activity.findViewById(R.id.nextButton).isEnabled());
    }

    /** The player shows the playing song's title (and its buttons act on it). */
    public static boolean showsPlayingSong(MainActivity activity) {
        // The title shown is the song's social title, not its plain name.
        return ((TextView) activity.findViewById(R.id.textView3)).getText().toString().equals(activity.getFirstSong().getSocialTitle());
    }

    /**
     * Whether the community server holds a vote for the song's first link. The app sends one vote per link in a
     * process, and every test of a run shares one process, so the vote's kind may come from an earlier test.
     */
    public static boolean voted(SongInfo song) {
        // Links are separated by spaces; only the first is used, in its https form, and any vote
        // of any kind counts.
        return Arrays.stream(Device.server.votes(song.getLinks().split(" ")[0].replace("http://", "https://"))).sum() > 0;
    }

    /** Taps the song menu button and then the entry with this label. */
    public static void menu(MainActivity activity, String label) {
        Dialog before = ShadowDialog.getLatestDialog();
        clickOn(activity.findViewById(R.id.songMenu));
        Device.settleUntil(10000, () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.songMenuListView);
        // Rows come from the adapter, so entries not laid out on screen are still found.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.item_title)).getText().toString().equals(label)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("the song menu has no " + label);
    }

    /**
     * Drags a finger along the progress bar to this fraction of the song, again while the bar still shows its loading
     * sweep (it takes no seek then), until the player is there.
     */
    public static void seek(MainActivity activity, float fraction) {
        View bar = activity.findViewById(R.id.customProgressBar);
        Device.settleUntil(20000, () -> {
            // A frame is drawn on every try so the bar updates its state and can leave its loading
            // sweep.
            frame(activity);
            // The finger goes down and lifts at the same spot, so only the target fraction
            // matters.
            drag(bar, bar.getWidth() * fraction, bar.getWidth() * fraction, bar.getHeight() / 2f);
            Device.settle(200);
            // Within three seconds counts as arrived: 0.5 of a 240000 ms song passes between
            // 117000 and 123000 ms.
            return Math.abs(activity.getSongPosition() - fraction * activity.getSongDuration()) < 3000;
        });
    }

    /** Draws one frame of the window, as the screen does at each vsync. */
    public static void frame(MainActivity activity) {
        View window = activity.getWindow().getDecorView();
        // The window must already be laid out, because createBitmap rejects a zero width or
        // height.
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** A finger put down at (x0, y), moved to x1 in ten steps and lifted. */
    public static void drag(View view, float x0, float x1, float y) {
        long t = SystemClock.uptimeMillis();
        // Every event shares the down time `t`, which marks them as one gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Moving from x0=0 to x1=100 gives x at 10, 20, ... 100, at t+10 to t+100 ms.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y, 0));
        }
        // Lifted 20 ms after the last move, still at x1.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y, 0));
    }
}
