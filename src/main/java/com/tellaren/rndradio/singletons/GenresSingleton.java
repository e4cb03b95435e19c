package com.tellaren.rndradio.singletons;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the genre tags listed one per line in assets/genres.txt, lowercase, in file order.
 */
public class GenresSingleton {

    private static final String GENRES_FILE = "genres.txt";
    private static GenresSingleton instance = null;
    private final List<String> genres = new ArrayList<>();

    private GenresSingleton(AssetManager assetManager) {
        try {
            // The file is read as UTF-8, so non-ASCII genre names decode the same on every device.
            BufferedReader reader = new BufferedReader(new InputStreamReader(assetManager.open(GENRES_FILE), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines are skipped and entries are trimmed, so ids match without padding.
                if (!line.trim().equals("")) {
                    genres.add(line.trim());
                }
            }
            reader.close();
        } catch (Exception e) {
            // An unreadable file leaves the list empty.
        }
    }

    /**
     * Only the first AssetManager is used; later arguments are ignored.
     */
    public static GenresSingleton getInstance(AssetManager assetManager) {
        if (instance == null) {
            instance = new GenresSingleton(assetManager);
        }
        return instance;
    }

    public List<String> getAllGenres() {
        // Returns the held list itself, so a caller's changes affect every other user.
        return genres;
    }

    /**
     * The label of a genre is the string resource "genre_" + its id (characters other than a-z
     * and 0-9 turned into "_"), when the app has one. Genres without such a resource, and ids that
     * are not genres, are returned unchanged.
     */
    public String getLocalizedGenre(String genreId, Context context) {
        if (genres.contains(genreId)) {
            // For example, "hip hop" is looked up as genre_hip_hop. Uppercase letters would also
            // become "_".
            int resourceId = context.getResources().getIdentifier("genre_" + genreId.replaceAll("[^a-z0-9]", "_"), "string", context.getPackageName());
            // getIdentifier returns 0 when no such resource exists.
            if (resourceId != 0) {
                return context.getString(resourceId);
            }
        }
        return genreId;
    }

    /**
     * Up to count distinct genres in random order.
     */
    public List<String> getRandomGenres(int count) {
        // A copy is shuffled, so the held list keeps the file order.
        List<String> shuffled = new ArrayList<>(genres);
        Collections.shuffle(shuffled);
        // If the file is empty, the result is empty. A negative count throws
        // IndexOutOfBoundsException.
        return shuffled.subList(0, Math.min(count, shuffled.size()));
    }
}
