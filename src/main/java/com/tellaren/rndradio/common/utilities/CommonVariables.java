/*
 * Shared constants plus small helpers. Access counting and the vote-dialog flag live in the
 * "settings" shared preferences; addAccess increments a counter that shouldShowVoteDialog reads,
 * and saveDontShowOption sets the flag that silences the dialog. The remaining helpers handle
 * intent resolution, dp conversion, random enum picks and external storage state.
 */
package com.tellaren.rndradio.common.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.util.Random;

public class CommonVariables {
    /**
     * 20 × 1024 × 1024 bytes.
     */
    public static final long MAX_SONG_SIZE = 20971520; //20 mb
    public final static float LOGO_ALPHA = 0.5f;
    public static final String JAVA_BACKEND_HOST = "https://backend.example";
    public static final int CHARTS_FRAGMENT_ID = 1;
    private static final String ACCESSES_NAME = "accesses_v2";
    private static final String VOTE_STOPPED_NAME = "voteStopped_v2";
    private static final String PREFERENCES_FILE_NAME = "settings";
    // rndradio.server (unset on a device) points it at the replacement server, keeping the host in the path
    public static String AUDIUS_API_HOST = System.getProperty("rndradio.server") == null ? "https://discoveryprovider2.audius.co"
            : System.getProperty("rndradio.server") + "/discoveryprovider2.audius.co";

    public static void addAccess(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE_NAME, 0);
        int accesses = preferences.getInt(ACCESSES_NAME, 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(ACCESSES_NAME, accesses + 1);
        editor.apply();
    }

    public static boolean shouldShowVoteDialog(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE_NAME, 0);
        // Despite the variable name, this reads the access counter. Its default of 1 means that
        // before any addAccess call the dialog stays hidden.
        int voteStopped = preferences.getInt(ACCESSES_NAME, 1);
        boolean dialogStopped = preferences.getBoolean(VOTE_STOPPED_NAME, false);
        // The dialog shows on every fifth access (5, 10, 15...) until saveDontShowOption stores
        // true; storing false turns it back on.
        return !dialogStopped && voteStopped % 5 == 0;
    }

    public static boolean isIntentValid(Intent intent, Context context) {
        PackageManager packageManager = context.getPackageManager();
        // Both checks must pass: at least one activity matches, and a default activity resolves.
        return packageManager.queryIntentActivities(intent, 0).size() > 0 && intent.resolveActivity(packageManager) != null;
    }

    public static void saveDontShowOption(Context context, boolean never) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE_NAME, 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(VOTE_STOPPED_NAME, never);
        editor.apply();
    }

    public static int dpToPx(int dp, Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Adding 0.5 before truncation rounds to the nearest pixel for positive values; for
        // example, 3 dp at density 1.5 gives 4.5 + 0.5, which is 5.
        int px = (int) ((TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ((float) dp), displayMetrics) + 0.5f));
        return px;
    }

    public static <T extends Enum<?>> T randomEnum(Class<T> clazz) {
        // Each constant is equally likely. An enum with no constants makes nextInt(0) throw
        // IllegalArgumentException.
        int x = new Random().nextInt(clazz.getEnumConstants().length);
        return clazz.getEnumConstants()[x];
    }

    public static boolean isExternalStorageAvailable() {
        boolean readable;
        boolean writeable;
        String state = Environment.getExternalStorageState();
        // Each hash match is confirmed with equals. On a mismatch, control falls through to the
        // next case and finally to default, which reports unreadable.
        switch (state.hashCode()) {
            case 1242932856:
                if (state.equals(Environment.MEDIA_MOUNTED)) {
                    readable = true;
                    writeable = true;
                    break;
                }
            case 1299749220:
                if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                    readable = true;
                    writeable = false;
                    break;
                }
            default:
                readable = false;
                writeable = false;
                break;
        }
        // Only a read-write mount returns true; a read-only mount returns false even though it is
        // readable.
        if (!readable || !writeable) {
            return false;
        }
        return true;
    }
}
