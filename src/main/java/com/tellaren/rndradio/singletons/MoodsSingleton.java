package com.tellaren.rndradio.singletons;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the mood tags listed one per line in assets/moods.txt, lowercase, in file order.
 */
public class MoodsSingleton {

    private static final String MOODS_FILE = "moods.txt";
    private static MoodsSingleton instance = null;
    private final List<String> moods = new ArrayList<>();

    private MoodsSingleton(AssetManager assetManager) {
        try {
            // The file is decoded as UTF-8, the same way as the genres file.
            BufferedReader reader = new BufferedReader(new InputStreamReader(assetManager.open(MOODS_FILE), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines are dropped and entries are trimmed, so lookups by id match.
                if (!line.trim().equals("")) {
                    moods.add(line.trim());
                }
            }
            reader.close();
        } catch (Exception e) {
            // An unreadable file leaves the list empty.
        }
    }

    /**
     * Only the first AssetManager is used; later arguments are ignored, so once MainActivity has
     * created the instance callers may pass null.
     */
    public static MoodsSingleton getInstance(AssetManager assetManager) {
        if (instance == null) {
            instance = new MoodsSingleton(assetManager);
        }
        return instance;
    }

    public List<String> getAllMoods() {
        // Returns the held list itself; changes made through it are seen by every caller.
        return moods;
    }

    /**
     * The label of a mood is the string resource "mood_" + its id (characters other than a-z
     * and 0-9 turned into "_"), when the app has one. Moods without such a resource, and ids that
     * are not moods, are returned unchanged.
     */
    public String getLocalizedMood(String moodId, Context context) {
        if (moods.contains(moodId)) {
            // For example, "feel good" is looked up as mood_feel_good. Uppercase letters would
            // also become "_".
            int resourceId = context.getResources().getIdentifier("mood_" + moodId.replaceAll("[^a-z0-9]", "_"), "string", context.getPackageName());
            // A result of 0 from getIdentifier means the app has no such string.
            if (resourceId != 0) {
                return context.getString(resourceId);
            }
        }
        return moodId;
    }

    /**
     * Up to count distinct moods in random order.
     */
    public List<String> getRandomMoods(int count) {
        // A copy is shuffled, so the order of the held list is unchanged.
        List<String> shuffled = new ArrayList<>(moods);
        Collections.shuffle(shuffled);
        // An empty mood list gives an empty result. A negative count throws
        // IndexOutOfBoundsException.
        return shuffled.subList(0, Math.min(count, shuffled.size()));
    }
}
