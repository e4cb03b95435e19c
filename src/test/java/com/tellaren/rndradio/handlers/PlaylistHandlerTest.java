/*
 * Checks the up-next list against the activity's queue: the test opens it with the playlist
 * button, then taps and swipes rows and follows the result through getSongArray and getFirstSong.
 * Child 0 of the RecyclerView is a header, so row i stands for queue index i-1; shown skips that
 * header and swipe picks rows by adapter position.
 */
package com.tellaren.rndradio.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.shadows.ShadowView.clickOn;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.tellaren.rndradio.Device;
import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.beans.SongInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaylistHandlerTest {

    /** The up-next list shows the queue; a tapped row plays now, a swiped row leaves, the swiped playing row skips; back closes it. */
    @Test
    public void upNextQueueIsPlayedAndEdited() {
        MainActivity activity = Player.playing("The Paper Lanterns@@@Slow River");
        // More than four queued songs, so four titles can be compared and rows remain after the
        // later swipes.
        Device.settleUntil(20000, () -> activity.getSongArraySize() > 4);
        clickOn(activity.findViewById(R.id.playlistButton));
        View wrapper = activity.findViewById(R.id.playlistWrapper);
        RecyclerView rows = activity.findViewById(R.id.playlistRecycleView);
        // A child count above four means the header plus at least four song rows, so both lists
        // below have four entries.
        Device.settleUntil(5000, () -> wrapper.isShown() && rows.getChildCount() > 4);
        assertEquals(titles(activity).subList(0, 4), shown(rows).subList(0, 4));

        SongInfo third = activity.getSongArray().get(2);
        // Child 3 is the third song row, queue index 2: tapping it plays that song now and the old
        // playing song must leave the queue.
        clickOn(rows.getChildAt(3));
        Player.nextPlaying(activity, "Slow River");
        assertEquals(third, activity.getFirstSong());
        assertFalse(titles(activity).contains("Slow River"));

        SongInfo queued = activity.getSongArray().get(1);
        // Adapter position 2 is queue index 1, the next song; swiping it only removes it, and the
        // playing song stays.
        swipe(rows, 2);
        Device.settleUntil(5000, () -> !activity.getSongArray().contains(queued));
        assertEquals(third, activity.getFirstSong());

        SongInfo next = activity.getSongArray().get(1);
        // Adapter position 1 is the playing song itself, so swiping it must skip to the next song.
        swipe(rows, 1);
        Player.nextPlaying(activity, third.getSong());
        assertEquals(next, activity.getFirstSong());
        Device.settleUntil(5000, () -> shown(rows).get(0).equals(next.getSong()));

        activity.onBackPressed();
        Device.settleUntil(5000, () -> wrapper.getVisibility() == View.GONE);
    }

    /** A finger swiping the row at this adapter position across the list. */
    private static void swipe(RecyclerView rows, int position) {
        // The fixed pause lets the list settle after the previous change before the row's place is
        // read.
        Device.settle(500);
        View row = rows.findViewHolderForAdapterPosition(position).itemView;
        // Drags across the list from 10 px inside the left edge to 10 px inside the right one, at
        // the row's middle height; a row with top 300 and height 120 is swiped along y = 360.
        Player.drag(rows, 10, rows.getWidth() - 10, row.getTop() + row.getHeight() / 2f);
    }

    private static List<String> titles(MainActivity activity) {
        // The queue's titles in order, comparable with shown because both start at the song that
        // getFirstSong returns.
        List<String> titles = new ArrayList<>();
        for (SongInfo song : activity.getSongArray()) {
            titles.add(song.getSong());
        }
        return titles;
    }

    /** The song titles of the shown rows, after the header. */
    private static List<String> shown(RecyclerView rows) {
        List<String> titles = new ArrayList<>();
        // Starts at 1 to skip the header; a row with no text adds an empty string so later
        // positions stay aligned with the queue.
        for (int i = 1; i < rows.getChildCount(); i++) {
            List<String> texts = Device.texts(rows.getChildAt(i));
            titles.add(texts.isEmpty() ? "" : texts.get(0));
        }
        return titles;
    }
}
