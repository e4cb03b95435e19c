/*
 * Records one-time flags in a private preferences file, one key per UI spot: toolbar search, like
 * buttons and settings page. Each method reads its key with a default of 0, writes 1 when the key
 * was still 0, and returns true only on that first call. Later calls return false until the
 * preferences are cleared. apply writes to disk in the background, but the in-memory value changes
 * at once, so an immediate second call already returns false.
 */
package com.tellaren.rndradio.handlers.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class FirstTimesHandler {

    private final static String FIRST_TIMES_FILE_NAME = "firstTimesFileName";

    public static boolean isFirstTimeInToolbarSearch(Context context){
        SharedPreferences firstTimesSharedPreferences = context.getSharedPreferences(FIRST_TIMES_FILE_NAME, 0);
        int toolbarFirstTime = firstTimesSharedPreferences.getInt("toolbar", 0);
        if (toolbarFirstTime == 0){
            SharedPreferences.Editor editor = firstTimesSharedPreferences.edit();
            editor.putInt("toolbar", 1);
            editor.apply();
        }
        return (toolbarFirstTime == 0);
    }

    public static boolean isFirstTimeLike(Context context){
        SharedPreferences firstTimesSharedPreferences = context.getSharedPreferences(FIRST_TIMES_FILE_NAME, 0);
        int likeButtonFirstTime = firstTimesSharedPreferences.getInt("likeButtons", 0);
        if (likeButtonFirstTime == 0){
            SharedPreferences.Editor editor = firstTimesSharedPreferences.edit();
            editor.putInt("likeButtons", 1);
            editor.apply();
        }
        return (likeButtonFirstTime == 0);
    }

    public static boolean isFirstTimeOnSettingsPage(Context context){
        SharedPreferences firstTimesSharedPreferences = context.getSharedPreferences(FIRST_TIMES_FILE_NAME, 0);
        int settingsPageFirstTime = firstTimesSharedPreferences.getInt("settingsPage", 0);
        if (settingsPageFirstTime == 0){
            SharedPreferences.Editor editor = firstTimesSharedPreferences.edit();
            editor.putInt("settingsPage", 1);
            editor.apply();
        }
        return (settingsPageFirstTime == 0);
    }

}
