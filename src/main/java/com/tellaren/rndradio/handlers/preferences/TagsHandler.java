/*
 * Ranks genre or mood tags for the home screen by blending a local usage weight with a social
 * weight from a remote endpoint, both kept in one preferences file. Per-tag data lives under the
 * keys "weight-", "socialWeight-" and "imageUrl-" followed by the tag name. updateTagCounter
 * reports each use of a tag and adds 1 to its local weight. getHomeItemList zeroes the weights on
 * first use and builds the sorted list. At most every two days it also starts a low-priority
 * thread that fetches images and social weights, stores them, updates the returned items and asks
 * HomeScreenHandler to reload.
 */
package com.tellaren.rndradio.handlers.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.recyclerview.widget.RecyclerView;

import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.beans.HomeItemBean;
import com.tellaren.rndradio.common.utilities.InternetUtilityClass;
import com.tellaren.rndradio.common.utilities.SecretBuilder;
import com.tellaren.rndradio.enums.PlaylistType;
import com.tellaren.rndradio.handlers.HomeScreenHandler;
import com.tellaren.rndradio.singletons.GenresSingleton;
import com.tellaren.rndradio.singletons.MoodsSingleton;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;

public class TagsHandler {

    private static final String TAGS_FILE_NAME = "tagsPreferenceFile_v4";
    /**
     * Two days in milliseconds, 172,800,000.
     */
    private static final long UPDATE_INTERVAL = 1000 * 60 * 60 * 24 * 2; // 2 days
    private static final String UPDATE_TAG_URL = "https://api.example/statistics/tags?secret=@secret@&tag=@tag@";
    private static final String TAG_IMAGES_URL = "https://api.example/tags/images?secret=@secret@&tags=@tagList@";

    public static void updateTagCounter(String tag, String type, Context context){
        String updateTagUrl;
        // If URL-encoding the tag throws, the raw tag is put into the URL instead.
        try {
            updateTagUrl = UPDATE_TAG_URL.replace("@tag@", URLEncoder.encode(tag,"UTF-8")).replace("@type@",type).replace("@secret@", SecretBuilder.build());
        } catch (Exception e) {
            updateTagUrl = UPDATE_TAG_URL.replace("@tag@", tag).replace("@type@",type).replace("@secret@", SecretBuilder.build());
        }
        // The POST is sent before the local weight is incremented, on the caller's thread.
        InternetUtilityClass.sendPost(updateTagUrl, "");
        SharedPreferences avoidedArtistPreference = context.getSharedPreferences(TAGS_FILE_NAME, Context.MODE_PRIVATE);
        float previousWeight = avoidedArtistPreference.getFloat("weight-"+tag,0f);
        previousWeight = previousWeight + 1;
        SharedPreferences.Editor avoidedArtistPreferenceEditor = avoidedArtistPreference.edit();
        avoidedArtistPreferenceEditor.putFloat("weight-"+tag,previousWeight);
        avoidedArtistPreferenceEditor.apply();
    }

    public static List<HomeItemBean> getHomeItemList(final MainActivity mainActivity, PlaylistType type, RecyclerView recyclerView, final HomeScreenHandler homeScreenHandler){
        final SharedPreferences sharedPreferences = mainActivity.getApplicationContext().getSharedPreferences(TAGS_FILE_NAME,Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = null;
        // Runs only on first use: it sets every genre and mood weight to 0, then clears the flag.
        if(sharedPreferences.getBoolean("isFirstTime",true)){
            initializeInternalCounters(mainActivity);
            sharedPreferencesEditor = sharedPreferences.edit();
            sharedPreferencesEditor.putBoolean("isFirstTime",false);
            sharedPreferencesEditor.apply();
        }
        List<String> dataList = null;
        if(type == PlaylistType.GENRE){
            dataList = GenresSingleton.getInstance(mainActivity.getApplicationContext().getAssets()).getAllGenres();
        }else{
            dataList = MoodsSingleton.getInstance(mainActivity.getApplicationContext().getAssets()).getAllMoods();
        }

        final List<HomeItemBean> itemList = new ArrayList<HomeItemBean>();
        float totalWeight = 0;
        // The total covers only the tags of the requested type, so each tag's share is relative to
        // its own group.
        for(String tag : dataList){
            HomeItemBean homeItemBean = new HomeItemBean();
            homeItemBean.setDisplayName(tag);
            float socialWeight = sharedPreferences.getFloat("weight-"+tag,0f);
            totalWeight += socialWeight;
            homeItemBean.setWeight(socialWeight);
            String imageUrl = sharedPreferences.getString("imageUrl-"+tag,null);
            homeItemBean.setImageUrl(imageUrl);
            itemList.add(homeItemBean);
        }
        // The final weight is 0.7 times the tag's share of the local total plus 0.3 times its
        // social weight. For example, local weights A=3 and B=1 give a total of 4; with a social
        // weight of 0.5 for A, A gets 0.525 + 0.15 = 0.675, and B with social 0 gets 0.175. When
        // the total is 0, only the social weight counts.
        for(HomeItemBean homeItemBean : itemList){
            float socialWeight = sharedPreferences.getFloat("socialWeight-"+homeItemBean.getDisplayName(),0f);
            float ownWeightNormalized;
            if(totalWeight == 0){
                ownWeightNormalized = 0;
            }else{
                ownWeightNormalized = homeItemBean.getWeight() / totalWeight;
            }
            homeItemBean.setWeight((ownWeightNormalized * 0.7f) + (socialWeight * 0.3f));
        }
        Collections.sort(itemList, new Comparator<HomeItemBean>() {
            @Override
            public int compare(HomeItemBean o1, HomeItemBean o2) {
                // Arguments are reversed, so the list sorts by descending weight.
                return Float.compare(o2.getWeight(), o1.getWeight());
            }
        });

        long lastTimeStamp = sharedPreferences.getLong("lastUpdateTime", 0);
        // The list is returned at once. The background thread later sets image URLs on these same
        // item objects and then calls loadGenresAndMoods.
        if (lastTimeStamp == 0 || System.currentTimeMillis() - lastTimeStamp > UPDATE_INTERVAL) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    updateTagsImages(mainActivity, itemList);
                    // The timestamp is written even when the fetch failed, because
                    // updateTagsImages swallows its exceptions.
                    SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                    sharedPreferencesEditor.putLong("lastUpdateTime", System.currentTimeMillis());
                    sharedPreferencesEditor.apply();
                    homeScreenHandler.loadGenresAndMoods();
                }
            });
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
        }
        return itemList;
    }

    private static void initializeInternalCounters(MainActivity mainActivity){
        SharedPreferences sharedPreferences = mainActivity.getApplicationContext().getSharedPreferences(TAGS_FILE_NAME,Context.MODE_PRIVATE);
        SharedPreferences.Editor avoidedArtistPreferenceEditor = sharedPreferences.edit();
        List<String> dataList = new ArrayList<String>();
        dataList.addAll(GenresSingleton.getInstance(mainActivity.getApplicationContext().getAssets()).getAllGenres());
        dataList.addAll(MoodsSingleton.getInstance(mainActivity.getApplicationContext().getAssets()).getAllMoods());
        for(String tag : dataList) {
            // The key is the same "weight-" one that updateTagCounter increments and
            // getHomeItemList reads.
            avoidedArtistPreferenceEditor.putFloat("weight-"+tag, 0);
        }
        avoidedArtistPreferenceEditor.apply();
    }

    private static void updateTagsImages(MainActivity mainActivity, List<HomeItemBean> itemList) {
        SharedPreferences sharedPreferencesTags = mainActivity.getApplicationContext().getSharedPreferences(TAGS_FILE_NAME,Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesTagsEditor = sharedPreferencesTags.edit();
        try {
            // Builds one comma-separated list of URL-encoded tag names, so all tags are fetched in
            // a single request.
            StringBuilder tagListBuilder = new StringBuilder();
            for (HomeItemBean homeItemBean : itemList) {
                if (tagListBuilder.length() > 0) {
                    tagListBuilder.append(",");
                }
                tagListBuilder.append(URLEncoder.encode(homeItemBean.getDisplayName(), "UTF-8"));
            }
            String tagImageUrl = TAG_IMAGES_URL.replace("@tagList@", tagListBuilder.toString()).replace("@secret@", SecretBuilder.build());
            String responseString = InternetUtilityClass.getPageContent(tagImageUrl);
            // The response must be a JSON array of objects with the fields imageUrl, tag and
            // weight. If the request or the parse fails, nothing is stored, though apply still
            // runs.
            JSONArray jsonArray = new JSONArray(responseString);
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    String currentImageUrl = jsonArray.optJSONObject(i).optString("imageUrl");
                    String currentTag = jsonArray.optJSONObject(i).optString("tag");
                    float weight = (float) jsonArray.optJSONObject(i).optDouble("weight");
                    // A failure on one entry skips only that entry. The stored image and social
                    // weight are what getHomeItemList reads on its next call.
                    sharedPreferencesTagsEditor.putString("imageUrl-" + currentTag, currentImageUrl);
                    sharedPreferencesTagsEditor.putFloat("socialWeight-" + currentTag, weight);
                    // Updates the first item whose name equals the tag, so the caller's list shows
                    // the new image without being rebuilt.
                    for (int k = 0; k < itemList.size(); k++) {
                        if (itemList.get(k).getDisplayName().equals(currentTag)) {
                            itemList.get(k).setImageUrl(currentImageUrl);
                            break;
                        }
                    }
                } catch (Exception e) {
                    //Ignore it
                }
            }
        } catch (Exception e) {
            //Ignore it
        }
        sharedPreferencesTagsEditor.apply();
    }
}
