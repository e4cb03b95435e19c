/*
 * Fetches cover image URLs for songs from a remote lookup service. Each call turns artist and song
 * pairs into a JSON array with SimpleSongBean.covertToJson and posts it to an endpoint whose
 * placeholder is filled by SecretBuilder.build(). Any returned imageUrl is then copied into the
 * matching SongInfo. searchForSongImages sends batches from a growing list, with only songs not
 * yet marked checked, while searchSongImage looks up one song; errors are swallowed and leave the
 * SongInfo unchanged.
 */
package com.tellaren.rndradio.song.searchers;

import com.tellaren.rndradio.beans.ResponseBean;
import com.tellaren.rndradio.beans.SimpleSongBean;
import com.tellaren.rndradio.beans.SongInfo;
import com.tellaren.rndradio.common.utilities.InternetUtilityClass;
import com.tellaren.rndradio.common.utilities.SecretBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

public class SongImageSearcher {
    private static final String SONG_IMAGE_URL = "https://img-lookup.example/imgSearch/songsImg?secret=@secret@";
    /**
     * Batch size: the batch method sends only when the list size is a multiple of 3, or when last
     * is set.
     */
    private static final int CHUNCK_SIZE = 3;

    /**
     * With 4 songs and last false, 4 % 3 is not 0, so nothing is sent; at 6 songs the unchecked
     * ones among all 6 are sent; last forces the final partial batch.
     */
    public void searchForSongImages(List<SongInfo> songInfoList, boolean last) {
        if (songInfoList.size() % CHUNCK_SIZE != 0 && !last) {
            return;
        }

        // build a simpleBean
        List<SimpleSongBean> simpleSongBeanList = new ArrayList<>();
        try {
            for (SongInfo songInfo : songInfoList) {
                if (!songInfo.isCheckedImage()) {
                    SimpleSongBean simpleSongBean = new SimpleSongBean();
                    simpleSongBean.setArtist(songInfo.getArtist());
                    simpleSongBean.setSong(songInfo.getSong());
                    simpleSongBeanList.add(simpleSongBean);
                }
            }
        } catch (Exception exc) {
            // do nothing here.
        }

        if (simpleSongBeanList.size() <= 0) {
            // if the list is zero --> all songs have already been checked, go out.
            return;
        }

        JSONArray jsonArray = SimpleSongBean.covertToJson(simpleSongBeanList);
        String finalUrl = SONG_IMAGE_URL.replace("@secret@", SecretBuilder.build());
        ResponseBean responseBean = InternetUtilityClass.sendPostWithReturn(finalUrl, jsonArray.toString());

        //parse the responseBean
        try {
            JSONArray jsonArrayResponse = new JSONArray(responseBean.getResponseBody());
            for (int i = 0; i < jsonArrayResponse.length(); i++) {
                boolean found = false;
                // Stops at the first SongInfo whose song and artist match exactly,
                // case-sensitively, so each response item updates one entry.
                for (Iterator<SongInfo> iterator = songInfoList.iterator(); iterator.hasNext() && !found; ) {
                    SongInfo songInfo = iterator.next();
                    if (songInfo.getSong().equals(jsonArrayResponse.optJSONObject(i).optString("song")) &&
                            songInfo.getArtist().equals(jsonArrayResponse.optJSONObject(i).optString("artist"))) {
                        // update SongInfo
                        String imageUrl = jsonArrayResponse.optJSONObject(i).optString("imageUrl");
                        // The text "null" counts as no image; the song is still marked checked so
                        // later batches do not send it again.
                        if (imageUrl != null && !imageUrl.equals("") && !imageUrl.equals("null")) {
                            songInfo.setImageUrl(imageUrl);
                        }
                        songInfo.setCheckedImage(true);
                        found = true;
                    }
                }
            }
        } catch (Exception exc) {
            // do nothing
        }
    }

    public void searchSongImage(SongInfo songInfo) {
        // build a simpleBean
        List<SimpleSongBean> simpleSongBeanList = new ArrayList<>();
        SimpleSongBean simpleSongBean = new SimpleSongBean();
        simpleSongBean.setArtist(songInfo.getArtist());
        simpleSongBean.setSong(songInfo.getSong());
        simpleSongBeanList.add(simpleSongBean);

        try {
            JSONArray jsonArray = SimpleSongBean.covertToJson(simpleSongBeanList);
            String finalUrl = SONG_IMAGE_URL.replace("@secret@", SecretBuilder.build());
            ResponseBean responseBean = InternetUtilityClass.sendPostWithReturn(finalUrl, jsonArray.toString());

            //parse the responseBean
            JSONArray jsonArrayResponse = new JSONArray(responseBean.getResponseBody());
            // Only the first response element is read; getString throws when imageUrl is absent,
            // and the catch leaves the song untouched.
            String imageUrl = jsonArrayResponse.optJSONObject(0).getString("imageUrl");
            if (imageUrl != null && !imageUrl.equals("") && !imageUrl.equals("null")) {
                songInfo.setImageUrl(imageUrl);
            }
        } catch (Exception exc) {
            // do nothing
        }
    }
}
