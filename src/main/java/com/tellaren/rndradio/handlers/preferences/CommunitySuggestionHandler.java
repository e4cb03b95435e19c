/*
 * Exchanges song feedback and suggestion data with a remote thumbs service. The two send methods
 * post a LIKE, DISLIKE or SKIP for a song's first link, skipping links
 * CommunitySuggestionsSingleton reports as already sent and recording each link afterwards.
 * updateSuggestionFromCommunity runs at most every two days. It replaces a stored list of avoided
 * song URLs, pages new suggested songs into the SONG table of the suggested-songs database and
 * deletes those the server lists for removal, then refreshes the singleton. getAvoidedSongs reads
 * the stored list back. Sync bodies in both directions are JSON compressed by StringUtilities and
 * Base64-encoded.
 */
package com.tellaren.rndradio.handlers.preferences;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.tellaren.rndradio.beans.SongInfo;
import com.tellaren.rndradio.common.utilities.InternetUtilityClass;
import com.tellaren.rndradio.common.utilities.SecretBuilder;
import com.tellaren.rndradio.common.utilities.StringUtilities;
import com.tellaren.rndradio.database.handlers.SuggestedDbSingleton;
import com.tellaren.rndradio.enums.SongVote;
import com.tellaren.rndradio.singletons.CommunitySuggestionsSingleton;
import com.tellaren.rndradio.singletons.SongVotesSingleton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommunitySuggestionHandler {

    /**
     * Holds only 'lastUpdateTime1', the time of the last sync attempt.
     */
    private static final String COMMUNITY_SUGGESTIONS_FILE_NAME = "communitySuggestionFileName_v3";
    /**
     * 1000 × 60 × 60 × 24 × 2 = 172,800,000 ms.
     */
    private static final long COMMUNITY_SUGGESTION_REFRESH_TIME = 1000L * 60 * 60 * 24 * 2; //2 days
    /**
     * Avoided URLs are stored under 'avoided0', 'avoided1', … with no gaps, which getAvoidedSongs
     * relies on to find the end of the list.
     */
    private static final String AVOIDED_FILE_NAME = "avoidedFileName";
    private static final String COMMUNITY_AVOIDED_URL = "https://api-server.example/thumbs/avoided?secret=@secret@";
    private static final String COMMUNITY_THUMBS_ADD_URL = "https://api-server.example/thumbs?secret=@secret@";
    private static final String COMMUNITY_SUGGESTED_URL = "https://api-server.example/thumbs/suggestionsToAdd?secret=@secret@&start=@start@&offset=@offset@";
    private static final String COMMUNITY_SUGGESTED_TO_REMOVE_URL = "https://api-server.example/thumbs/suggestionsToRemove?secret=@secret@";

    /**
     * Page size for suggestion requests.
     */
    private static final int OFFSET_SIZE = 100;

    public static void sendSongVote(final SongInfo songInfo, final SongVote vote, final boolean isRoot) {

        String links = songInfo.getLinks() == null ? "" : songInfo.getLinks().split(" ")[0];
        links = links.replace("http://", "https://");
        if (links != null && !links.equals("")) {
            if (!CommunitySuggestionsSingleton.getInstance(null).isSongAlreadySent(links)) {
                String url = COMMUNITY_THUMBS_ADD_URL;
                url = url.replace("@secret@", SecretBuilder.build());
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("url", links);
                    // Any vote other than LIKE is reported as DISLIKE.
                    jsonObject.put("thumbType", vote == SongVote.LIKE ? "LIKE" : "DISLIKE");
                    if (!songInfo.getArtist().equals(songInfo.getSocialUser()) && !songInfo.getSong().equals(songInfo.getSocialTitle())) {
                        jsonObject.put("song", songInfo.getSong());
                        jsonObject.put("artist", songInfo.getArtist());
                    }
                    // isRoot is sent as the string "true" and left out otherwise.
                    if (isRoot) {
                        jsonObject.put("isRoot", "true");
                    }
                    InternetUtilityClass.sendPost(url, jsonObject.toString());
                } catch (Exception e) {
                }

                CommunitySuggestionsSingleton.getInstance(null).addSongSent(links);
            }
        }

    }

    /**
     * Same flow as sendSongVote with thumbType SKIP, except that a link SongVotesSingleton already
     * holds as LIKE is not reported, so skipping a liked song sends nothing.
     */
    public static void sendSongSkipped(final SongInfo songInfo) {
        String links = songInfo.getLinks() == null ? "" : songInfo.getLinks().split(" ")[0];
        links = links.replace("http://", "https://");

        if (links != null && !links.equals("")) {
            if (!SongVotesSingleton.getInstance(null).isSongPresent(links, SongVote.LIKE)) {
                if (!CommunitySuggestionsSingleton.getInstance(null).isSongAlreadySent(links)) {
                    String url = COMMUNITY_THUMBS_ADD_URL;
                    url = url.replace("@secret@", SecretBuilder.build());
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("url", links);
                        jsonObject.put("thumbType", "SKIP");
                        if (!songInfo.getArtist().equals(songInfo.getSocialUser()) && !songInfo.getSong().equals(songInfo.getSocialTitle())) {
                            jsonObject.put("song", songInfo.getSong());
                            jsonObject.put("artist", songInfo.getArtist());
                        }
                        InternetUtilityClass.sendPost(url, jsonObject.toString());
                    } catch (Exception e) {
                    }

                    CommunitySuggestionsSingleton.getInstance(null).addSongSent(links);
                }
            }
        }
    }

    /**
     * Syncs only when 'lastUpdateTime1' is 0 or more than two days old. Each stage has its own try
     * block, so a failure in the avoided list still lets the suggestion sync run. The timestamp is
     * written and the singleton refreshed after both stages, whatever their outcome.
     */
    public static void updateSuggestionFromCommunity(final Context context) {
        final SharedPreferences pref = context.getSharedPreferences(
                COMMUNITY_SUGGESTIONS_FILE_NAME, 0);
        final long lastUpdateTime = pref.getLong("lastUpdateTime1", 0L);
        if (lastUpdateTime == 0L || (System.currentTimeMillis() - lastUpdateTime) > COMMUNITY_SUGGESTION_REFRESH_TIME) {

            // Getting avoided songs
            try {
                String url = COMMUNITY_AVOIDED_URL;
                url = url.replace("@secret@", SecretBuilder.build());
                String avoidedSongs = InternetUtilityClass.getPageContent(url);

                JSONArray jsonArray = null;
                try {
                    String decompressed = StringUtilities.decompress(Base64.decode(avoidedSongs, Base64.DEFAULT));
                    jsonArray = new JSONArray(decompressed);
                } catch (Exception e) {
                }

                final SharedPreferences avoidedPref = context.getSharedPreferences(AVOIDED_FILE_NAME, 0);
                SharedPreferences.Editor avoidedEditor = avoidedPref.edit();
                // clear() in the same edit drops the previous list, so the stored keys match the
                // new array exactly: a three-item array leaves avoided0 to avoided2 and removes an
                // older avoided3.
                avoidedEditor.clear();
                for (int i=0; i<jsonArray.length(); i++) {
                    String avoidedValue = jsonArray.optString(i);
                    avoidedEditor.putString("avoided" + i, avoidedValue);
                }
                avoidedEditor.apply();

            } catch (Exception e) {
            }

            // Syncing the local suggested songs: fetch new ones page by page, then drop the removed ones
            try {
                final SQLiteDatabase db = SuggestedDbSingleton.getInstance(context).getDatabase();

                // Every URL already in SONG is collected once and reused unchanged as the body of
                // each page request and of the removal request.
                JSONArray urlArray = new JSONArray();
                Cursor cursor = db.rawQuery("SELECT URL FROM SONG", null);
                while(cursor.moveToNext()) {
                    final String url = cursor.getString(cursor.getColumnIndexOrThrow("URL"));
                    urlArray.put(url);
                }
                cursor.close();
                String urlList = Base64.encodeToString(StringUtilities.compress(urlArray.toString()), Base64.DEFAULT);

                // continueRun drives a two-phase loop. While true, it fetches pages starting at 0,
                // 100, 200 …; once it turns false, the next pass sends the removal request once
                // and breaks out.
                int startValue = 0;
                int offsetValue = OFFSET_SIZE;
                boolean continueRun = true;
                while(true) {
                    if (continueRun) {
                        String url = COMMUNITY_SUGGESTED_URL;
                        url = url.replace("@start@", Integer.toString(startValue));
                        url = url.replace("@offset@", Integer.toString(offsetValue));
                        url = url.replace("@secret@", SecretBuilder.build());

                        String responseBody = InternetUtilityClass.sendPostWithReturn(url, urlList).getResponseBody();

                        // An empty body ends paging without advancing startValue, and continue
                        // goes straight to the removal branch on the next pass.
                        if (responseBody == null || responseBody.equals("")) {
                            continueRun = false;
                            continue;
                        }

                        JSONArray jsonArray = null;
                        try {
                            String decompressed = StringUtilities.decompress(Base64.decode(responseBody, Base64.DEFAULT));
                            jsonArray = new JSONArray(decompressed);
                        } catch (Exception e) {
                        }
                        // A page with zero rows stops paging, but this pass still reaches the
                        // insert loop with no iterations and the startValue increment before
                        // switching to removal.
                        if (jsonArray == null || jsonArray.length()==0) {
                            continueRun = false;
                        }

                        for (int i=0; i<jsonArray.length(); i++) {
                            try {
                                // optString turns missing fields into empty strings.
                                // SQLiteDatabase.insert reports a rejected row by returning -1
                                // rather than throwing, so such a row is skipped and the rest of
                                // the page is still inserted.
                                final ContentValues songValues = new ContentValues();
                                songValues.put("URL", jsonArray.optJSONObject(i).optString("URL"));
                                songValues.put("ARTIST", jsonArray.optJSONObject(i).optString("ARTIST"));
                                songValues.put("SONG", jsonArray.optJSONObject(i).optString("SONG"));
                                songValues.put("SOCIAL_TITLE", jsonArray.optJSONObject(i).optString("SOCIAL_TITLE"));
                                songValues.put("SOCIAL_USER", jsonArray.optJSONObject(i).optString("SOCIAL_USER"));
                                songValues.put("LINKS", jsonArray.optJSONObject(i).optString("LINKS"));
                                songValues.put("IMAGE_URL", jsonArray.optJSONObject(i).optString("IMAGE_URL"));
                                songValues.put("STREAM_URL", jsonArray.optJSONObject(i).optString("STREAM_URL"));
                                try {
                                    db.insert("SONG", null, songValues);
                                } catch (Exception e) {
                                }
                            } catch (Exception e) {
                            }
                        }
                        // Advances by the page size: after pages starting at 0 and 100, the next
                        // request asks for start=200.
                        startValue += offsetValue;
                    } else {
                        // Deletes from SONG each URL the server lists in its response; a URL not
                        // in the table deletes nothing.
                        String url = COMMUNITY_SUGGESTED_TO_REMOVE_URL;
                        url = url.replace("@secret@", SecretBuilder.build());
                        String responseBody = InternetUtilityClass.sendPostWithReturn(url, urlList).getResponseBody();

                        JSONArray jsonArray = null;
                        try {
                            String decompressed = StringUtilities.decompress(Base64.decode(responseBody, Base64.DEFAULT));
                            jsonArray = new JSONArray(decompressed);
                        } catch (Exception e) {
                        }

                        for (int i=0; i<jsonArray.length(); i++) {
                            try {
                                db.delete("SONG", "URL = ?", new String[] { jsonArray.optString(i) });
                            } catch (Exception e) {
                            }
                        }
                        break;
                    }
                }
            } catch (Exception e) {
            }

            SharedPreferences.Editor editor = pref.edit();
            editor.putLong("lastUpdateTime1", System.currentTimeMillis());
            editor.apply();

            // Runs after every sync attempt, once the database and avoided list have been written.
            CommunitySuggestionsSingleton.getInstance(context).refresh(context);
        }
    }

    /**
     * Reads avoided0, avoided1, … until the first missing index, returning the URLs in their
     * stored order; with nothing stored it returns an empty list.
     */
    public static List<String> getAvoidedSongs(final Context context) {
        final SharedPreferences avoidedPref = context.getSharedPreferences(AVOIDED_FILE_NAME, 0);
        List<String> avoided = new ArrayList<>();
        int i=0;
        while(avoidedPref.contains("avoided" + i)) {
            avoided.add(avoidedPref.getString("avoided" + i, ""));
            i++;
        }
        return avoided;
    }

}
