package com.tellaren.rndradio.handlers.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.tellaren.rndradio.beans.HomeItemBean;
import com.tellaren.rndradio.common.utilities.InternetUtilityClass;
import com.tellaren.rndradio.common.utilities.SecretBuilder;
import com.tellaren.rndradio.handlers.HomeScreenHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Serves a cached list of popular artists from preferences and refreshes it from a web service at
 * most about once per day. getHotArtists starts a low-priority background download when the cache
 * is missing or older than UPDATE_INTERVAL. Without waiting for it, it returns whatever the cache
 * holds, which is empty on the very first run. The download rewrites the numbered artist and image
 * keys plus lastUpdateTime, then asks HomeScreenHandler to load the artists if their wrapper is
 * not yet visible.
 */
public class HotArtistsHandler {

    private static final String HOT_ARTISTS_URL = "https://charts-service.example/charts/radioapp/artists";

    private static final String FILE_NAME = "hotArtistsPreferenceFile";

    /**
     * 24 hours in milliseconds: 24 × 60 × 60 × 1000 = 86400000.
     */
    private static final long UPDATE_INTERVAL = 86400000L;

    public static List<HomeItemBean> getHotArtists(final Context context, final HomeScreenHandler homeScreenHandler){
        SharedPreferences homePreferenceFile = context.getSharedPreferences(FILE_NAME, 0);
        long lastUpdatedMillis = homePreferenceFile.getLong("lastUpdateTime", 0);
        // A stored time of 0 means no download has ever been recorded.
        if (lastUpdatedMillis == 0 || System.currentTimeMillis() - lastUpdatedMillis > UPDATE_INTERVAL){
            final Thread updateHotArtistsThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    updateHotArtists(context, homeScreenHandler);
                }
            });
            updateHotArtistsThread.setPriority(Thread.MIN_PRIORITY);
            updateHotArtistsThread.start();
        }
        List<HomeItemBean> resultArtists = new ArrayList<>();
        int i = 0;
        // Entries are stored under consecutive keys artist0, imageUrl0, artist1 and so on; reading
        // stops at the first missing index.
        while (homePreferenceFile.contains("artist"+i)){
            try {
                HomeItemBean artistBean = new HomeItemBean();
                artistBean.setDisplayName(homePreferenceFile.getString("artist"+i,""));
                artistBean.setImageUrl(homePreferenceFile.getString("imageUrl"+i,""));
                resultArtists.add(artistBean);
            } catch (Exception e){
            }
            i++;
        }
        return resultArtists;
    }

    private static void updateHotArtists(Context context, HomeScreenHandler homeScreenHandler){
        SharedPreferences homePreferenceFile = context.getSharedPreferences(FILE_NAME, 0);
        SharedPreferences.Editor homePreferenceFileEditor = homePreferenceFile.edit();
        // This runs on the background thread started by getHotArtists, so the blocking network
        // fetch stays off the caller's thread.
        String hotArtistsResult = InternetUtilityClass.getPageContent(HOT_ARTISTS_URL.replace("@secret@" , SecretBuilder.build()));
        try {
            JSONArray hotArtistsJsonArray = new JSONArray(hotArtistsResult);
            // The cache is cleared only after the response parses as a JSON array, so a failed or
            // malformed download leaves the old artists in place. Clearing also removes
            // higher-numbered entries when the new list is shorter.
            homePreferenceFileEditor.clear();
            for (int i = 0; i < hotArtistsJsonArray.length(); i++) {
                try {
                    homePreferenceFileEditor.putString("artist" + i, hotArtistsJsonArray.optJSONObject(i).optString("artist"));
                    homePreferenceFileEditor.putString("imageUrl"+ i, hotArtistsJsonArray.optJSONObject(i).optString("imageUrl"));
                } catch (Exception e) {
                }
            }
        } catch (Exception e){
        }
        // The timestamp is written even when the download or parse failed, so the next attempt
        // waits a full UPDATE_INTERVAL.
        homePreferenceFileEditor.putLong("lastUpdateTime", System.currentTimeMillis());
        homePreferenceFileEditor.apply();
        if (!homeScreenHandler.isHotArtistWrapperVisible()){
            homeScreenHandler.loadHotArtists();
        }
    }
}
