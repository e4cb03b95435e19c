/*
 * Builds the Jamendo spinner labels once, on first use, from a fixed English genre list with the
 * localized all-genres string at index 0. Every later call reuses the same array.
 */
package com.tellaren.rndradio.singletons;

import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.MainActivity;

/**
 * Genre labels of the Jamendo chart spinner, "all genres" first.
 */
public class JamendoGenresSingleton
{
    private static final String[] BASE_GENRES = { "Ambient", "Blues", "Classical", "Electronic", "Folk", "Hip-hop", "Jazz", "Latin", "Metal", "Pop", "Punk", "Reggae", "Rock", "Soundtrack", "World" };
    private final String[] GENRES;
    private static JamendoGenresSingleton instance;

    private JamendoGenresSingleton()
    {
        // The index 0 label is read through the main activity held by
        // CrossApplicationReferencesSingleton, so the first getInstance call must come after that
        // reference is set.
        MainActivity mainActivity = CrossApplicationReferencesSingleton.getInstance().getMainActivity();
        GENRES = new String[BASE_GENRES.length + 1];
        GENRES[0] = mainActivity.getString(R.string.allGenres);
        // Copying into position 1 moves each base genre up one index: Ambient lands at 1 and World
        // at 15, giving 16 labels in all.
        System.arraycopy(BASE_GENRES, 0, GENRES, 1, BASE_GENRES.length);
    }

    public static JamendoGenresSingleton getInstance()
    {
        if(instance == null)
        {
            instance = new JamendoGenresSingleton();
        }

        return instance;
    }

    public String[] getGenres()
    {
        // Returns the shared array itself, so a caller that changes an entry changes it for every
        // user.
        return GENRES;
    }
}
