/*
 * Caches a backend access token in the "tokenFile" shared preferences together with its creation
 * time. getToken waits while a refresh runs, then refreshes once the token is 90 minutes old or
 * more, and returns the cached value. refreshToken builds request parameters and sends them to
 * CREATE_TOKEN_URL. The parameters are three strings decoded from the double arrays, an MD5 of the
 * native rty result for the server-adjusted Unix time, the user id and a Base64 value.
 */
package com.tellaren.rndradio.singletons;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.tellaren.rndradio.common.utilities.InternetUtilityClass;
import com.tellaren.rndradio.common.utilities.StringUtilities;
import com.tellaren.rndradio.crypto.Decrypter;
import com.tellaren.rndradio.handlers.StatisticsBackendHandler;

import java.util.concurrent.TimeUnit;

public class TokenSingleton {

    private static TokenSingleton instance = null;
    private static final String TOKEN_FILE_NAME = "tokenFile";
    /**
     * Set for the whole of refreshToken; getToken polls it every 500 ms until it clears.
     */
    private boolean isRefreshing = false;
    private String token;
    /**
     * Epoch milliseconds. It is 0 when nothing is stored, so the first getToken always refreshes.
     */
    private long creationTime;
    private static final int VALIDITY_MINUTES = 90;
    private static final String CREATE_TOKEN_URL = "https://backend.example/oauth/create";
    private static final double[] ENCODED_FIRST = {2.0943951023931953, 0.7853981633974483, 1.6929693744344996, 2.0420352248333655, 2.0245819323134224, 1.8151424220741026, 1.9373154697137058, 1.9896753472735356, 1.8325957145940461, 2.129301687433082, 1.6929693744344996, 2.0245819323134224, 1.8325957145940461, 1.9373154697137058, 1.9198621771937625};
    private static final double[] ENCODED_SECOND = {2.0943951023931953, 0.7853981633974483, 2.0420352248333655, 2.007128639793479, 1.7627825445142729, 1.9896753472735356};
    private static final double[] ENCODED_THIRD = {2.0943951023931953, 0.7853981633974483, 2.007128639793479, 1.8325957145940461, 1.7976891295541593, 1.9198621771937625};

    static {
        // Loads the native library that implements rty; the static initializer runs before any
        // method of this class is used.
        System.loadLibrary("native-lib");
    }

    private TokenSingleton() {
        // Needs the main activity to be registered in CrossApplicationReferencesSingleton before
        // the first getInstance call.
        SharedPreferences sPref = CrossApplicationReferencesSingleton.getInstance().getMainActivity()
                .getApplicationContext().getSharedPreferences(TOKEN_FILE_NAME, 0);
        this.token = sPref.getString("token", "");
        this.creationTime = sPref.getLong("creationTime", 0);
    }

    public static TokenSingleton getInstance() {
        if (instance == null) {
            instance = new TokenSingleton();
        }
        return instance;
    }

    public String getToken() {
        while (isRefreshing) {
            try {
                Thread.sleep(500);
            } catch (Exception ignored) {
            }
        }
        // 90 minutes is 5,400,000 ms. With creationTime 0, the elapsed time is far above that, so
        // a refresh happens.
        if (System.currentTimeMillis() - this.creationTime >= TimeUnit.MINUTES.toMillis(VALIDITY_MINUTES)) {
            refreshToken();
        }
        return this.token;
    }

    public void refreshToken() {
        isRefreshing = true;
        try {
            Context context = CrossApplicationReferencesSingleton.getInstance()
                    .getMainActivity().getApplicationContext();
            // The value passed in is seconds since the epoch, minus the time difference held by
            // ServerInfoSingleton.
            String s = TokenSingleton.rty(Long.toString(System.currentTimeMillis() / 1000 - ServerInfoSingleton.getInstance().getTimeDifference()));
            // Each value is an angle in radians whose rounded degree value is a character code
            StringBuilder firstDecoded = new StringBuilder();
            for (int i = 0; i < ENCODED_FIRST.length; i++) {
                double temp = Math.round(Math.toDegrees(ENCODED_FIRST[i]));
                firstDecoded.append((char) (int) temp);
            }
            StringBuilder secondDecoded = new StringBuilder();
            for (int i = 0; i < ENCODED_SECOND.length; i++) {
                double temp2 = Math.round(Math.toDegrees(ENCODED_SECOND[i]));
                secondDecoded.append((char) (int) temp2);
            }
            StringBuilder thirdDecoded = new StringBuilder();
            for (int i = 0; i < ENCODED_THIRD.length; i++) {
                double temp3 = Math.round(Math.toDegrees(ENCODED_THIRD[i]));
                thirdDecoded.append((char) (int) temp3);
            }
            // The array alternates the three decoded strings with the MD5 of s, the user id, and
            // the Base64 encoding of the first Decrypter.hash() entry's bytes.
            String result = InternetUtilityClass.getPageContent(CREATE_TOKEN_URL, new String[]{firstDecoded.toString(),
                    StringUtilities.getMD5(s), secondDecoded.toString(), StatisticsBackendHandler.getUserID(context), thirdDecoded.toString(),
                    Base64.encodeToString(Decrypter.hash().get(0).getBytes(), Base64.DEFAULT)});
            // Any response replaces the in-memory token. Only an accepted one resets creationTime
            // and is persisted, so after a rejected one the next getToken refreshes again.
            this.token = result;
            // A response is accepted when it is non-null, non-empty and does not contain "wrong"
            // in any letter case.
            if (this.token != null && !this.token.equals("") && !this.token.toLowerCase().contains("wrong")) {
                this.creationTime = System.currentTimeMillis();
                SharedPreferences sPref = context.getSharedPreferences(TOKEN_FILE_NAME, 0);
                SharedPreferences.Editor saveData = sPref.edit();
                saveData.putString("token", this.token);
                saveData.putLong("creationTime", this.creationTime);
                saveData.apply();
            }
        } catch (Exception ignored) {
        }
        // Placed after the catch so an Exception during refresh still clears the flag and releases
        // threads waiting in getToken.
        isRefreshing = false;
    }

    /**
     * Implemented in the native-lib library loaded by the static block.
     */
    public static native String rty(String s);
}
