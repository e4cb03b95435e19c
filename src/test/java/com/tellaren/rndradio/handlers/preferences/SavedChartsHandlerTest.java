/*
 * Saves a one-song chart for one chart type through SavedChartsHandler and reads it back field by
 * field. It then checks that the refresh flag turns off once a chart is saved. A second chart type
 * checks that saving an empty list over two songs leaves nothing behind.
 */
package com.tellaren.rndradio.handlers.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tellaren.rndradio.beans.SongChartBean;
import com.tellaren.rndradio.enums.ChartType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Charts are kept between starts as the JSON text of each song, read back by its own constructor. */
@RunWith(RobolectricTestRunner.class)
public class SavedChartsHandlerTest {

    @Test
    public void savedChartComesBackAndIsFresh() {
        Context context = RuntimeEnvironment.getApplication();
        // Nothing is saved for this type yet in a fresh Robolectric app, so a refresh is expected
        // here and not after the save below.
        assertTrue(SavedChartsHandler.shouldRefreshChart(ChartType.AUDIUS, context));
        SongChartBean song = new SongChartBean();
        song.setArtist("Marla Quinn");
        // The embedded quotes check that the stored text keeps them when it is read back.
        song.setSong("Paper \"Heart\"");
        song.setLink("https://api.soundcloud.com/tracks/109");
        SavedChartsHandler.saveChart(Collections.singletonList(song), ChartType.AUDIUS, context);

        List<SongChartBean> saved = SavedChartsHandler.getSavedChart(ChartType.AUDIUS, context);
        assertEquals(1, saved.size());
        assertEquals("Paper \"Heart\"", saved.get(0).getSong());
        assertEquals("https://api.soundcloud.com/tracks/109", saved.get(0).getLink());
        // No image URL was set, so the read-back song must carry null rather than any text.
        assertNull(saved.get(0).getImageUrl());
        assertFalse(SavedChartsHandler.shouldRefreshChart(ChartType.AUDIUS, context));
        // a shorter chart saved over a longer one leaves none of the older songs
        SavedChartsHandler.saveChart(Arrays.asList(song, song), ChartType.ITUNES, context);
        SavedChartsHandler.saveChart(Collections.<SongChartBean>emptyList(), ChartType.ITUNES, context);
        assertTrue(SavedChartsHandler.getSavedChart(ChartType.ITUNES, context).isEmpty());
    }
}
