/*
 * Sends usage statistics when the app opens, except for users flagged as root. A background thread
 * posts a JSON body holding a persistent random user id, the app version, the device locale and
 * the Android release to the statistics endpoint. getUserID generates the id once and keeps it in
 * shared preferences, so later opens report the same id.
 */
package com.tellaren.rndradio.handlers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.tellaren.rndradio.common.utilities.DeviceMethods;
import com.tellaren.rndradio.common.utilities.InternetUtilityClass;
import com.tellaren.rndradio.common.utilities.SecretBuilder;
import com.tellaren.rndradio.singletons.RootUserSingleton;

import java.util.Random;

import org.json.JSONObject;

public class StatisticsBackendHandler {
    private static final String STATISTICS_FILE_NAME = "statisticsFile";
    private static final String OPEN_APP_URL = "https://backend.example/statistics/open?secret=@secret@";

    public static void sendAppOpened(final Context context) {
        if (RootUserSingleton.getInstance().isRoot()) {
            return;
        }
        // The work runs on a new thread because the POST is a network call, which Android does not
        // allow on the main thread.
        new Thread(new Runnable() {
            public void run() {

                // Stays an empty string if the release cannot be read, so the field is still sent.
                String androidVersion = "";
                try {
                    androidVersion = Build.VERSION.RELEASE;
                } catch (Exception e) {

                }
                try {
                    String userID = getUserID(context);

                    JSONObject data = new JSONObject();
                    data.put("userID", userID);
                    data.put("appVersion", DeviceMethods.getAppVersion(context));
                    data.put("lang", DeviceMethods.getDeviceLocale());
                    data.put("androidVersion", androidVersion);

                    // The same placeholder substitution as the splash checks, using a freshly
                    // built secret.
                    String url = OPEN_APP_URL.replace("@secret@", SecretBuilder.build());

                    InternetUtilityClass.sendPost(url, data.toString());
                } catch (Exception e) {

                }
            }
        }).start();
    }

    public static void sendSearchUsed(String searchString, Context context) {
    }

    /**
     * An empty stored value counts as no id. In that case 25 characters are drawn from the
     * 36-character pool of 26 lowercase letters and 10 digits, giving 36^25 possible ids. The new
     * id is saved before it is returned.
     */
    public static String getUserID(Context context) {
        SharedPreferences statisticsSettings = context.getSharedPreferences(STATISTICS_FILE_NAME, Context.MODE_PRIVATE);
        String userID = statisticsSettings.getString("userID", "");

        if (userID.equals("")) {
            String pool = "qwertyuioplkjhgfdsazxcvbnm1234567890";
            StringBuilder res = new StringBuilder();
            for (int i = 0; i < 25; i++) {
                // nextInt(36) yields 0 to 35, exactly the pool's index range.
                res.append(pool.charAt(new Random().nextInt(36)));
            }
            userID = res.toString();
            SharedPreferences.Editor editor = statisticsSettings.edit();
            editor.putString("userID", userID);
            // apply writes to disk asynchronously, but the value is visible to later reads from
            // these preferences at once.
            editor.apply();
        }

        return userID;
    }

}
