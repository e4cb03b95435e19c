/*
 * Builds the dropdown adapters for a chart type's filter spinners, each backed by that chart's
 * singleton list and sharing one item layout and one dropdown layout. getSpinnerTypeForChart picks
 * the SpinnerType values that belong to a chart by matching their text.
 */
package com.tellaren.rndradio.common.utilities;

import android.widget.ArrayAdapter;

import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.enums.ChartType;
import com.tellaren.rndradio.enums.SpinnerType;
import com.tellaren.rndradio.singletons.AudiusChartIntervalSingleton;
import com.tellaren.rndradio.singletons.ChartMusicGenresSingleton;
import com.tellaren.rndradio.singletons.ItunesSingleton;
import com.tellaren.rndradio.singletons.JamendoGenresSingleton;
import com.tellaren.rndradio.singletons.ShufflyMusicChartIntervalSingleton;
import com.tellaren.rndradio.singletons.SpotifyCountriesSingleton;

import java.util.ArrayList;
import java.util.List;

public class ChartSpinnersCreator {
    public static List<ArrayAdapter<String>> create(ChartType type, MainActivity activity) {
        List<ArrayAdapter<String>> spinnerAdapters = new ArrayList<>();
        switch (type) {
            case SOUNDCLOUD:
                ArrayAdapter<String> soundCloudAdapter = new ArrayAdapter<>(activity, R.layout.spinner_item, ChartMusicGenresSingleton.getInstance().getAllDisplayedGenres());
                soundCloudAdapter.setDropDownViewResource(R.layout.spinner_dropbown_item);
                spinnerAdapters.add(soundCloudAdapter);
                break;
            case JAMENDO:
                ArrayAdapter<String> jamendoAdapter = new ArrayAdapter<>(activity, R.layout.spinner_item, JamendoGenresSingleton.getInstance().getGenres());
                jamendoAdapter.setDropDownViewResource(R.layout.spinner_dropbown_item);
                spinnerAdapters.add(jamendoAdapter);
                break;
            // ITUNES is the only chart here with two adapters, country first and genre second;
            // callers relying on position must keep that order.
            case ITUNES:
                ArrayAdapter<String> itunesCountryAdapter = new ArrayAdapter<>(activity, R.layout.spinner_item, ItunesSingleton.getInstance(activity).getAllDisplayedCounties());
                itunesCountryAdapter.setDropDownViewResource(R.layout.spinner_dropbown_item);
                spinnerAdapters.add(itunesCountryAdapter);
                ArrayAdapter<String> itunesGenreAdapter = new ArrayAdapter<>(activity, R.layout.spinner_item, ItunesSingleton.getInstance(activity).getAllDisplayedGenres());
                itunesGenreAdapter.setDropDownViewResource(R.layout.spinner_dropbown_item);
                spinnerAdapters.add(itunesGenreAdapter);
                break;
            case SHUFFLY_MUSIC:
                ArrayAdapter<String> shufflyMusicIntervalAdapter = new ArrayAdapter<>(activity, R.layout.spinner_item, ShufflyMusicChartIntervalSingleton.getInstance().getIntervals());
                shufflyMusicIntervalAdapter.setDropDownViewResource(R.layout.spinner_dropbown_item);
                spinnerAdapters.add(shufflyMusicIntervalAdapter);
                break;
            case AUDIUS:
                ArrayAdapter<String> audiusMusicIntervalAdapter = new ArrayAdapter<>(activity, R.layout.spinner_item, AudiusChartIntervalSingleton.getInstance().getIntervals());
                audiusMusicIntervalAdapter.setDropDownViewResource(R.layout.spinner_dropbown_item);
                spinnerAdapters.add(audiusMusicIntervalAdapter);
                break;
            case SPOTIFY:
                ArrayAdapter<String> spotifyAdapter = new ArrayAdapter<>(activity, R.layout.spinner_item, SpotifyCountriesSingleton.getInstance().getCountries());
                spotifyAdapter.setDropDownViewResource(R.layout.spinner_dropbown_item);
                spinnerAdapters.add(spotifyAdapter);
                break;
        }
        // Chart types with no case here get an empty list back, meaning no spinners.
        return spinnerAdapters;
    }

    public static List<SpinnerType> getSpinnerTypeForChart(ChartType chart) {
        List<SpinnerType> chartSpinners = new ArrayList<>();
        for (SpinnerType spinner : SpinnerType.values()) {
            // This is a substring match on toString, so any SpinnerType whose text contains the
            // chart's text is included, in enum declaration order.
            if (spinner.toString().contains(chart.toString())) {
                chartSpinners.add(spinner);
            }
        }
        return chartSpinners;
    }
}
