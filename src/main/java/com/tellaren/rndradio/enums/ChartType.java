package com.tellaren.rndradio.enums;

import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.singletons.CrossApplicationReferencesSingleton;

import java.util.Arrays;
import java.util.List;

/**
 * Song lists that can be played as a chart. The name is used as a preference key prefix for the
 * saved charts, so constants must not be renamed.
 */
public enum ChartType {
    SOUNDCLOUD,
    FANBURST,
    SHUFFLY_MUSIC,
    AUDIUS,
    LASTFM_ARTISTS,
    LASTFM_SONGS,
    ITUNES,
    SPOTIFY,
    JAMENDO,
    FAVOURITES,
    PLAYLIST,
    ALBUM;

    /**
     * The charts loaded for the charts page: the ones of the chart selector, plus LASTFM_SONGS
     * shown under the Last.fm artists.
     */
    public static List<ChartType> getListForChartsSection() {
        // Arrays.asList gives a fixed-size list: entries can be replaced but not added or removed.
        // FANBURST, JAMENDO, FAVOURITES, PLAYLIST and ALBUM are not in it.
        return Arrays.asList(SHUFFLY_MUSIC, ITUNES, SPOTIFY, LASTFM_ARTISTS, LASTFM_SONGS, SOUNDCLOUD, AUDIUS);
    }

    /**
     * Localized title of a chart, read through the main activity registered in the singleton.
     * PLAYLIST has no fixed title and returns its name.
     */
    public static String getReadableString(ChartType chartType) {
        // Every case except PLAYLIST calls getString on this activity, so one must be registered
        // in the singleton first; chartType must not be null.
        MainActivity mainActivity = CrossApplicationReferencesSingleton.getInstance().getMainActivity();
        switch (chartType) {
            case SOUNDCLOUD:
                return mainActivity.getString(R.string.soundcloudTopSongs);
            case FANBURST:
                return mainActivity.getString(R.string.fanburstTopSongs);
            case SHUFFLY_MUSIC:
                return mainActivity.getString(R.string.shufflyMusicTopSongs);
            case AUDIUS:
                return mainActivity.getString(R.string.audiusTopSongs);
            case LASTFM_ARTISTS:
                return mainActivity.getString(R.string.lastfmTopArtists);
            case LASTFM_SONGS:
                return mainActivity.getString(R.string.lastfmTopSongs);
            case ITUNES:
                return mainActivity.getString(R.string.itunesTopSongs);
            case SPOTIFY:
                return mainActivity.getString(R.string.spotifyTopSongs);
            case JAMENDO:
                return mainActivity.getString(R.string.jamendoTopSongs);
            case FAVOURITES:
                return mainActivity.getString(R.string.playlistFromFavourites);
            case ALBUM:
                return mainActivity.getString(R.string.playlistFromAlbum);
            default:
                // A new constant without its own case also lands here and shows its enum name.
                return chartType.toString();
        }
    }
}
