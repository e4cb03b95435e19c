package com.tellaren.rndradio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tellaren.rndradio.Device;
import com.tellaren.rndradio.R;
import com.tellaren.rndradio.database.handlers.PlaylistDbSingleton;
import com.tellaren.rndradio.enums.SearchType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaylistActivityTest {

    /** G1: my playlist and the server's lists show; a pull brings the server's latest, which now holds mine. */
    @Test
    public void listsShowMineAndTheServersAndAPullRefreshesThem() {
        MainActivity activity = playPaperHeart();
        // an empty name is refused in the dialog, which stays open
        Dialog create = createPlaylist(activity, " ");
        assertEquals(activity.getString(R.string.specifyPlaylistName), String.valueOf(((EditText) create.findViewById(R.id.playlistNameInput)).getError()));
        assertTrue(create.isShowing());
        ((EditText) create.findViewById(R.id.playlistNameInput)).setText("Road Trip");
        create.findViewById(R.id.button2).performClick();
        Device.settleUntil(10000, () -> Device.server.requests().contains("POST playlists.example/playlist"));

        PlaylistActivity playlists = openPlaylists(activity);
        assertEquals(List.of("Road Trip"), Device.texts(playlists.findViewById(R.id.personalPlaylistRecycleView)));
        assertEquals("Night Drive", Device.texts(playlists.findViewById(R.id.trendyPlaylistRecycleView)).get(0));
        assertEquals("Night Drive", Device.texts(playlists.findViewById(R.id.latestPlaylistRecycleView)).get(0));
        assertEquals(View.GONE, playlists.findViewById(R.id.followedPlaylistWrapper).getVisibility());

        pullDown(playlists.findViewById(R.id.swipe_refresh_layout));
        Device.settleUntil(15000, () -> Device.texts(playlists.findViewById(R.id.latestPlaylistRecycleView)).get(0).equals("Road Trip"));
        assertEquals("Night Drive", Device.texts(playlists.findViewById(R.id.topPlaylistRecycleView)).get(0));
    }

    // ------------------------------------------------------------------ the user's part

    static MainActivity playPaperHeart() {
        MainActivity activity = Device.launch();
        Device.settle(1000);
        activity.searchSong("Marla Quinn@@@Paper Heart", SearchType.SONG);
        Device.settleUntil(30000, activity::isSongPlaying);
        return activity;
    }

    /** Runs the action and waits for the dialog it shows. */
    static Dialog dialogOf(Runnable action) {
        Dialog before = ShadowDialog.getLatestDialog();
        action.run();
        Device.settleUntil(10000, () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the row of a menu dialog that shows this text. */
    static void pick(Dialog menu, String text) {
        ListView list = menu.findViewById(R.id.songMenuListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (Device.texts(row).contains(text)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError(text + " is not in the menu");
    }

    /** The player's song menu, "Add to playlist", "create", then a name (and the nickname a public playlist asks for), saved. */
    static Dialog createPlaylist(MainActivity activity, String name) {
        Dialog add = dialogOf(() -> pick(dialogOf(() -> activity.findViewById(R.id.songMenu).performClick()), "Add to playlist"));
        Dialog create = dialogOf(() -> add.findViewById(R.id.createPlaylistButton).performClick());
        ((EditText) create.findViewById(R.id.nicknameInput)).setText("tester");
        ((EditText) create.findViewById(R.id.playlistNameInput)).setText(name);
        create.findViewById(R.id.button2).performClick();
        return create;
    }

    /** The player's song menu, "Add to playlist", then the playlist of this name. */
    static void addToPlaylist(MainActivity activity, String name) {
        Dialog add = dialogOf(() -> pick(dialogOf(() -> activity.findViewById(R.id.songMenu).performClick()), "Add to playlist"));
        row(add.findViewById(R.id.playlistsRecycleView), name).performClick();
    }

    /** The player's next button; waits for the next song to play. */
    static String nextSong(MainActivity activity) {
        String song = activity.getFirstSong().getSong();
        activity.findViewById(R.id.nextButton).performClick();
        Device.settleUntil(30000, () -> activity.isSongPlaying() && !activity.getFirstSong().getSong().equals(song));
        return activity.getFirstSong().getSong();
    }

    /** The drawer's first row, and the screen it starts. */
    static PlaylistActivity openPlaylists(MainActivity activity) {
        ListView drawer = activity.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getChildAt(0), 0, drawer.getAdapter().getItemId(0));
        PlaylistActivity playlists = Robolectric.buildActivity(PlaylistActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        Device.settleUntil(10000, () -> !Device.texts(playlists.findViewById(R.id.trendyPlaylistRecycleView)).isEmpty());
        return playlists;
    }

    /** The row of the list that shows this text, scrolled to as a user would. */
    static View row(RecyclerView list, String text) {
        View[] found = new View[1];
        int[] position = {0};
        Device.settleUntil(15000, () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (Device.texts(list.getChildAt(i)).contains(text)) {
                    found[0] = list.getChildAt(i);
                    return true;
                }
            }
            if (list.getAdapter() != null && list.getAdapter().getItemCount() > 0) {
                list.scrollToPosition(position[0]++ % list.getAdapter().getItemCount());
            }
            return false;
        });
        return found[0];
    }

    /**
     * A finger dragging the list down from its top. Robolectric draws no frames, so the spinner's animation never
     * ends to tell the refresh listener; it is told as that end would.
     */
    static void pullDown(SwipeRefreshLayout view) {
        long time = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 16, MotionEvent.ACTION_MOVE, x, 10 + i * 60, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_UP, x, 610, 0));
        assertTrue(view.isRefreshing());
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(view, "mListener").onRefresh();
    }
}
