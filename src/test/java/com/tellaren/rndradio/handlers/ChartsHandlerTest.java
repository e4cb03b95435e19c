package com.tellaren.rndradio.handlers;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tellaren.rndradio.Device;
import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartsHandlerTest {

    /**
     * Adapter positions in the chart selector; 0 and 4 are not picked here.
     */
    private static final int ITUNES = 1, SPOTIFY = 2, LASTFM = 3, AUDIUS = 5;

    /** Each chart of the selector shows its list for its country, genre or interval. */
    @Test
    public void chosenChartShowsItsListForItsSpinners() {
        MainActivity activity = HomeScreenHandlerTest.start();
        // the app's own chart opens on this week's plays
        Device.settleUntil(30000, () -> shows(activity, "Shuffly Music top songs", 20, "1. Fox and Crow"));
        // On the app's own chart, spinner1 chooses the interval.
        select(activity, R.id.spinner1, "All time");
        Device.settleUntil(30000, () -> shows(activity, "Shuffly Music top songs", 20, "1. Paper Heart"));

        choose(activity, SPOTIFY);
        Device.settleUntil(30000, () -> shows(activity, "Spotify top songs", 20, "1. Paper Heart"));
        // Spotify has only the country spinner.
        assertEquals(View.GONE, activity.findViewById(R.id.spinner2).getVisibility());
        select(activity, R.id.spinner1, "Germany");
        // A country's list can be shorter than 20: 8 for Germany.
        Device.settleUntil(30000, () -> shows(activity, "Spotify top songs", 8, "1. Comet Tail"));

        choose(activity, ITUNES);
        // iTunes has two spinners: country in spinner1, genre in spinner2.
        Device.settleUntil(30000, () -> shows(activity, "iTunes top songs", 9, "1. Paper Heart"));
        select(activity, R.id.spinner1, "France");
        Device.settleUntil(30000, () -> shows(activity, "iTunes top songs", 7, "1. Paper Heart"));
        select(activity, R.id.spinner2, "Jazz");
        Device.settleUntil(30000, () -> shows(activity, "iTunes top songs", 4, "1. Blue Hour"));
        // Each row shows the numbered title, then the artist.
        assertEquals(Arrays.asList("1. Blue Hour", "Oskar Vey", "2. Blue Kitchen", "Marla Quinn"), Device.texts(activity.findViewById(R.id.top_songs_recycler_view)).subList(0, 4));

        choose(activity, AUDIUS);
        Device.settleUntil(30000, () -> shows(activity, "Audius top songs", 20, "1. Comet Tail"));
        // After the switch to Audius, spinner1 again chooses the interval.
        select(activity, R.id.spinner1, "This week");
        Device.settleUntil(30000, () -> shows(activity, "Audius top songs", 20, "1. Fox and Crow"));

        // Last.fm: the artists, most played first, and under them the songs; no spinner
        choose(activity, LASTFM);
        // For Last.fm the first list holds artist names, unnumbered.
        Device.settleUntil(30000, () -> shows(activity, "Last.fm top artists", 7, "Marla Quinn"));
        assertEquals(View.GONE, activity.findViewById(R.id.spinner1).getVisibility());
        // The songs go in the second list.
        assertEquals(Arrays.asList("1. Paper Heart", "Marla Quinn"), Device.texts(activity.findViewById(R.id.top_songs_second_recycler_view)).subList(0, 2));
        // the choices are kept for the next start
        Device.settleUntil(5000, () -> activity.getSharedPreferences("chartInfoFile_v2", 0).getInt("selectedChart", 0) == LASTFM);
        // Audius's "This week" was stored as 2, and it stays after switching away.
        assertEquals(2, activity.getSharedPreferences("chartInfoFile_v2", 0).getInt("AUDIUS_INTERVAL", 0));
    }

    /** "Play all", a chart row and a row's menu "Play song" each play from the chart; play all goes on down the chart. */
    @Test
    public void playAllRowAndRowMenuPlayFromTheChart() {
        MainActivity activity = HomeScreenHandlerTest.start();
        Device.settleUntil(30000, () -> shows(activity, "Shuffly Music top songs", 20, "1. Fox and Crow"));
        // play all from the top, then on to the chart's second song
        activity.findViewById(R.id.playall_header_view).findViewById(R.id.playAllTouchableView).performClick();
        // Waits until the queue holds more than one song, so "next" has somewhere to go.
        Device.settleUntil(30000, () -> HomeScreenHandlerTest.isPlaying(activity, "Fox and Crow") && activity.getSongArraySize() > 1);
        activity.findViewById(R.id.nextButton).performClick();
        // "Next" goes on to the chart's second song.
        Device.settleUntil(30000, () -> HomeScreenHandlerTest.isPlaying(activity, "Neon Static"));

        // a row of a chart of links
        HomeScreenHandlerTest.tap(activity.findViewById(R.id.top_songs_recycler_view), "3. Blue Kitchen");
        Device.settleUntil(30000, () -> HomeScreenHandlerTest.isPlaying(activity, "Blue Kitchen"));

        // a row of a chart of names, through its menu
        choose(activity, SPOTIFY);
        Device.settleUntil(30000, () -> shows(activity, "Spotify top songs", 20, "1. Paper Heart"));
        RecyclerView chart = activity.findViewById(R.id.top_songs_recycler_view);
        // Scrolls row 1 into view; otherwise the holder used on the next line could be null.
        HomeScreenHandlerTest.cardTexts(chart, 1);
        chart.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.menuImageButton).performClick();
        Device.settle(500);
        ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.songMenuListView);
        assertEquals(Arrays.asList("Play song", "Song information", "Artist information"), Device.texts(menu));
        // Position 0 is "Play song".
        menu.performItemClick(menu.getChildAt(0), 0, menu.getAdapter().getItemId(0));
        // Spotify's second row is Comet Tail.
        Device.settleUntil(30000, () -> HomeScreenHandlerTest.isPlaying(activity, "Comet Tail"));
    }

    /** Whether the charts page shows this title and a list of this size that starts with this row. */
    private static boolean shows(MainActivity activity, String title, int size, String first) {
        TextView titleView = activity.findViewById(R.id.chartTopTitle);
        RecyclerView list = activity.findViewById(R.id.top_songs_recycler_view);
        // Polled by settleUntil while the page loads, so anything not set yet must yield false,
        // not throw.
        return titleView != null && titleView.getText().toString().equals(title) && list.getAdapter() != null
                && list.getAdapter().getItemCount() == size && HomeScreenHandlerTest.cardTexts(list, 0).contains(first);
    }

    /** Taps the chart's picture in the selector. */
    private static void choose(MainActivity activity, int position) {
        RecyclerView selector = activity.findViewById(R.id.chart_choice_recycler_view);
        // Scrolls first, since a holder off screen comes back null.
        selector.scrollToPosition(position);
        Device.settle(300);
        selector.findViewHolderForAdapterPosition(position).itemView.performClick();
        Device.settle(300);
    }

    /** Picks the spinner's entry that shows this text, as the drop-down does. */
    private static void select(MainActivity activity, int spinnerId, String text) {
        Spinner spinner = activity.findViewById(spinnerId);
        // The spinner stays hidden until its chart is shown.
        Device.settleUntil(10000, () -> spinner.getVisibility() == View.VISIBLE);
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            // Entries are compared with equals, so the adapter must hold the shown strings
            // themselves.
            if (spinner.getAdapter().getItem(i).equals(text)) {
                spinner.setSelection(i);
                return;
            }
        }
        // Fails loudly instead of leaving the old selection in place.
        throw new AssertionError("no entry " + text);
    }
}
