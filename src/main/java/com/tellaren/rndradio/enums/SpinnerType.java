package com.tellaren.rndradio.enums;

/**
 * Chart spinners. Each name starts with the ChartType it belongs to and is the preference key of
 * its selection; the spinners of a chart are matched in declaration order, so ITUNES_COUNTRY
 * must stay before ITUNES_GENRE.
 */
public enum SpinnerType {
    SOUNDCLOUD_GENRE,
    ITUNES_COUNTRY,
    ITUNES_GENRE,
    /**
     * The SHUFFLY_MUSIC prefix ties this spinner to its chart type.
     */
    SHUFFLY_MUSIC_INTERVAL,
    AUDIUS_INTERVAL,
    SPOTIFY_COUNTRY
}
