/*
 * Looks up a playable stream for an artist and song by filling a search URL template, fetching the
 * JSON reply and copying four string fields from it into instance fields, which search then packs
 * into a SongInfo. Because results pass through shared fields, search clears them first, and one
 * instance cannot run two searches at the same time. Any failure in encoding, fetching or parsing
 * is swallowed and ends as a null result.
 */
package com.tellaren.rndradio.stream.searchers;

import android.text.TextUtils;

import com.tellaren.rndradio.beans.SongInfo;
import com.tellaren.rndradio.common.utilities.InternetUtilityClass;
import com.tellaren.rndradio.common.utilities.SecretBuilder;

import java.net.URLEncoder;

import org.json.JSONObject;

public class YoutubeSearcher implements AbstractStreamSearcher {

    /**
     * Placeholders are swapped by plain string replace; the secret placeholder uses single
     * at-signs, so it cannot match one of the double-at ones.
     */
    private static final String SEARCH_API_URL = "https://music-search.example/search/single?artist=@@artist@@&song=@@song@@&secret=@secret@&maxResults=@@maxResults@@";
    /**
     * Streaming URL from the last reply; an empty value means no match, which is the test search
     * applies before building a result.
     */
    private String outUrl = "";
    private String socialTitle = "";
    private String socialUser = "";
    private String links = "";


    private static final int MAX_YOUTUBE_RESULTS = 10;

    @Override
    public SongInfo search(String artist, String song, String[] searchTags) {

        // Clears the previous call's results so a failed fetch cannot return the earlier song.
        outUrl = "";
        socialTitle = "";
        socialUser = "";
        links = "";

        String processedUrl;
        try {
            String searchUrl = SEARCH_API_URL.replace("@@artist@@", URLEncoder.encode(artist, "UTF-8"));
            searchUrl = searchUrl.replace("@@song@@", URLEncoder.encode(song, "UTF-8"));
            searchUrl = searchUrl.replace("@@maxResults@@", Integer.toString(MAX_YOUTUBE_RESULTS));
            searchUrl = searchUrl.replace("@secret@", SecretBuilder.build());

            // Add search tags to url call
            if (searchTags != null && searchTags.length > 0) {
                // The tags are joined first and encoded as one value, so {"rock","live"} becomes
                // tags=rock%2Clive.
                searchUrl += "&tags=" + URLEncoder.encode(TextUtils.join(",", searchTags), "UTF-8");
            }


            processedUrl = InternetUtilityClass.getPageContent(searchUrl);
            extractInfo(processedUrl);
        } catch (Exception ignored) {}

        // optString yields an empty string for a missing key, so a reply without streamingUrl also
        // ends in null.
        if (outUrl.compareTo("") != 0) {
            SongInfo song2 = new SongInfo(artist, song, outUrl, "", socialUser, socialTitle, links);
            song2.setDownloadable(true);
            return song2;
        }

        return null;
    }

    private void extractInfo(String jSonStr) {
        if (jSonStr == null || jSonStr.equals("")) {
            return;
        }

        try {
            JSONObject jSonObject = new JSONObject(jSonStr);
            socialTitle = jSonObject.optString("title");
            socialUser = jSonObject.optString("author");
            outUrl = jSonObject.optString("streamingUrl");
            links = jSonObject.optString("linkUrl");
        } catch (Exception ignored) {}
    }


    @Override
    public SongInfo searchAnotherVersion(String artist, String song, String songInfoOldVersion, String[] searchTags) {
        return search(artist, song, searchTags);
    }

    @Override
    public SongInfo getRelatedTrack(SongInfo songInfo, String[] searchTags, String ipAddress) {
        return null;
    }

    @Override
    public SongInfo getSongByTag(String tag, String[] searchTags, String ipAddress) {
        return null;
    }

    @Override
    public SongInfo resolveFromIntent(String url) {
        return null;
    }

}
