/*
 * Fetches lyrics by posting the artist and song as JSON to the backend, then reading the source,
 * lyrics text and link from its JSON reply.
 */
package com.tellaren.rndradio.downloaders;

import com.tellaren.rndradio.beans.LyricsBean;
import com.tellaren.rndradio.beans.ResponseBean;
import com.tellaren.rndradio.common.utilities.InternetUtilityClass;
import com.tellaren.rndradio.common.utilities.SecretBuilder;
import com.tellaren.rndradio.enums.LyricsSource;

import org.json.JSONObject;

public class LyricsDownloader {

    //The app must send the song and artist to the servers, they will reply with the lyrics and the source
    private static final String SEARCH_LYRICS_URL = "https://music-backend.example/lyrics?secret=@secret@";


    /**
     * Returns null if the request or the JSON parse fails. If the source name matches no
     * LyricsSource value, valueOf throws after the bean has been created, so an empty bean is
     * returned.
     */
    public LyricsBean downloadLyrics(String artist, String song) {
        LyricsBean lyricsBean = null;
        try {
            String url = SEARCH_LYRICS_URL.replace("@secret@", SecretBuilder.build());

            JSONObject sendJson = new JSONObject();
            sendJson.put("artist", artist);
            sendJson.put("song", song);

            ResponseBean response = InternetUtilityClass.sendPostWithReturn(url, sendJson.toString());

            JSONObject jsonObject = new JSONObject(response.getResponseBody());

            lyricsBean = new LyricsBean();
            lyricsBean.setLyricsSource(LyricsSource.valueOf(jsonObject.optString("source")));
            lyricsBean.setLyrics(jsonObject.optString("lyrics"));
            lyricsBean.setLyricsLink(jsonObject.optString("lyricsLink"));

        } catch (Exception ignored) {
        }
        return lyricsBean;
    }


}
