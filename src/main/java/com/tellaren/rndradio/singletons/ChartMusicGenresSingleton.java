/*
 * Supplies chart genres in two parallel forms. GENRES holds the keys, and DISPLAYED_GENRES holds
 * the labels shown to the user: a localized all-genres entry followed by BASE_GENRES. Both arrays
 * have thirty entries in the same order, so a position picked from the displayed list maps to its
 * key through getGenre.
 */
package com.tellaren.rndradio.singletons;

import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.MainActivity;

/**
 * This singleton contains all the possible Chart Music Genres
 */
public class ChartMusicGenresSingleton
{
    private static final String[] GENRES = { "all", "alternativerock", "ambient", "classical", "country", "danceedm", "dancehall", "deephouse", "disco", "drumbass", "dubstep", "electronic", "folksingersongwriter", "hiphoprap", "house", "indie", "jazzblues", "latin", "metal", "piano", "pop", "rbsoul", "reggae", "reggaeton", "rock", "soundtrack", "techno", "trance", "trap", "triphop"};
    private static final String[] BASE_GENRES = { "Alternative Rock", "Ambient", "Classical", "Country", "Dance & EDM", "Dancehall", "Deephouse", "Disco", "Drum & Bass", "Dubstep", "Electronic", "Folk & Singer-songwriter", "Hip-hop & Rap", "House", "Indie", "Jazz & Blues", "Latin", "Metal", "Piano", "Pop", "R&B & soul", "Reggae", "Reggaeton", "Rock", "Soundtrack", "Techno", "Trance", "Trap", "Triphop" };
    private final String[] DISPLAYED_GENRES;
    private static ChartMusicGenresSingleton instance;

    private ChartMusicGenresSingleton()
    {
        MainActivity mainActivity = CrossApplicationReferencesSingleton.getInstance().getMainActivity();
        // The array is one slot longer than BASE_GENRES so index 0 can hold the all-genres label,
        // which pairs with "all" at GENRES[0].
        DISPLAYED_GENRES = new String[BASE_GENRES.length + 1];
        DISPLAYED_GENRES[0] = mainActivity.getString(R.string.allGenres);
        System.arraycopy(BASE_GENRES, 0, DISPLAYED_GENRES, 1, BASE_GENRES.length);
    }

    public static ChartMusicGenresSingleton getInstance()
    {
        if(instance == null)
        {
            instance = new ChartMusicGenresSingleton();
        }

        return instance;
    }

    /**
     * Position 1, shown as "Alternative Rock", returns "alternativerock"; positions outside 0 to
     * 29 throw ArrayIndexOutOfBoundsException.
     */
    public String getGenre(int position)
    {
        return GENRES[position];
    }

    public String[] getAllDisplayedGenres()
    {
        // Returns the array itself, so a caller that writes into it changes what every later
        // caller sees.
        return DISPLAYED_GENRES;
    }
}
