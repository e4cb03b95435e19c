/*
 * Sends a song list to a remote check endpoint and returns its reply as a JSON array. On each call
 * the @secret@ placeholder in the URL is replaced by SecretBuilder.build(), the body is posted
 * through InternetUtilityClass.sendPostWithReturn, and the response body is parsed with new
 * JSONArray.
 */
package com.tellaren.rndradio.song;

import com.tellaren.rndradio.beans.ResponseBean;
import com.tellaren.rndradio.beans.SongInfo;
import com.tellaren.rndradio.common.utilities.InternetUtilityClass;
import com.tellaren.rndradio.common.utilities.SecretBuilder;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Logic used to check a list of songs is valid against the database
 *
 */
public class SongChecker {

    private static final String CHECK_SONG_URL = "https://songcheck.example/checkSongs?secret=@secret@";

    public static JSONArray checkSongsValidityAndImages(List<SongInfo> songs, boolean withImages) {
        try {
            JSONArray jsonArray = new JSONArray();

            // Each song becomes one object with song, artist and songUrl keys, where songUrl takes
            // the value of getLinks(); a null list throws here and ends in the catch.
            for(SongInfo song : songs) {
                JSONObject tmp = new JSONObject();
                tmp.put("song", song.getSong());
                tmp.put("artist", song.getArtist());
                tmp.put("songUrl", song.getLinks());
                jsonArray.put(tmp);
            }

            String url = CHECK_SONG_URL.replace("@secret@", SecretBuilder.build());

            ResponseBean responseBean = InternetUtilityClass.sendPostWithReturn(url, jsonArray.toString());

            return new JSONArray(responseBean.getResponseBody());
        } catch(Exception e) {
            // Any failure, from building the body to parsing the reply, yields an empty array in
            // this overload, while the JSONArray overload returns null, so callers must handle
            // both results.
            return new JSONArray();
        }

    }

    public static JSONArray checkSongsValidityAndImages(JSONArray jsonArray, boolean withImages) {
        try {
            String url = CHECK_SONG_URL.replace("@secret@", SecretBuilder.build());
            ResponseBean responseBean = InternetUtilityClass.sendPostWithReturn(url, jsonArray.toString());
            return new JSONArray(responseBean.getResponseBody());
        } catch(Exception e) {
            return null;
        }
    }
}
