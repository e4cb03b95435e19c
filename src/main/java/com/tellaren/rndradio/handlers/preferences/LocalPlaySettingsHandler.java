/*
 * Stores local-playback preferences in one private SharedPreferences file: boolean play settings
 * keyed by enum name, the last local filter string, and the last selected local element type.
 * Every getter supplies a fixed default when nothing has been saved, and each saver writes one key
 * with apply.
 */
package com.tellaren.rndradio.handlers.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.tellaren.rndradio.enums.LocalElementsType;
import com.tellaren.rndradio.enums.PlaySetting;

public class LocalPlaySettingsHandler {

    private static final String PLAY_SETTINGS_FILE = "localPlaySettingsFile";
    private static final String LATEST_LOCAL_FILTER = "latestLocalFilter";
    private static final String LOCAL_SELECTED_TYPE = "localElementsType";

    public static boolean getSetting(PlaySetting setting, Context context) {

        SharedPreferences settings = context.getSharedPreferences(PLAY_SETTINGS_FILE, Context.MODE_PRIVATE);
        // Keys are PlaySetting names, and a setting never saved reads as false.
        return  settings.getBoolean(setting.toString(), false);

    }

    public static void saveSetting(PlaySetting setting, boolean value, Context context) {

        SharedPreferences settings = context.getSharedPreferences(PLAY_SETTINGS_FILE, Context.MODE_PRIVATE);

        SharedPreferences.Editor preferencesEditor = settings.edit();

        preferencesEditor.putBoolean(setting.toString(), value);
        preferencesEditor.apply();
    }

    public static String getLatestLocalFilter(Context context) {

        SharedPreferences settings = context.getSharedPreferences(PLAY_SETTINGS_FILE, Context.MODE_PRIVATE);
        // This default string is returned until a filter has been saved.
        return settings.getString(LATEST_LOCAL_FILTER, "@@@@@@");
    }

    public static void saveLatestLocalFilter(String latestlocalFilter, Context context) {

        SharedPreferences settings = context.getSharedPreferences(PLAY_SETTINGS_FILE, Context.MODE_PRIVATE);

        SharedPreferences.Editor preferencesEditor = settings.edit();

        preferencesEditor.putString(LATEST_LOCAL_FILTER, latestlocalFilter);
        preferencesEditor.apply();
    }

    public static void saveLastLocalElementType(Context context, LocalElementsType localElementsType) {

        SharedPreferences settings = context.getSharedPreferences(PLAY_SETTINGS_FILE, Context.MODE_PRIVATE);

        SharedPreferences.Editor preferencesEditor = settings.edit();

        // Stored as the enum's name so getLastLocalElementType can parse it back with valueOf.
        preferencesEditor.putString(LOCAL_SELECTED_TYPE, localElementsType.toString());
        preferencesEditor.apply();

    }
    public static LocalElementsType getLastLocalElementType(Context context) {

        SharedPreferences settings = context.getSharedPreferences(PLAY_SETTINGS_FILE, Context.MODE_PRIVATE);
        // SONG is used when nothing is stored; valueOf throws IllegalArgumentException if the
        // stored string is not a LocalElementsType constant name.
        return LocalElementsType.valueOf(settings.getString(LOCAL_SELECTED_TYPE, LocalElementsType.SONG.toString()));

    }

}
