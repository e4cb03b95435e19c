package com.tellaren.rndradio.beans;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Artist, title and cover of a song, as exchanged with the song image service.
 */
public class SimpleSongBean {

    private String artist;
    private String song;
    private String imageUrl;

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getSong() {
        return song;
    }

    public void setSong(String song) {
        this.song = song;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * One object per bean with the keys "song", "artist" and "imageUrl"; null fields are left out.
     */
    public static JSONArray covertToJson(List<SimpleSongBean> simpleSongBeans) {
        // The list must not be null; an empty list gives an empty array.
        JSONArray jsonArray = new JSONArray();
        for (SimpleSongBean simpleSongBean : simpleSongBeans) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("song", simpleSongBean.getSong());
                jsonObject.put("artist", simpleSongBean.getArtist());
                jsonObject.put("imageUrl", simpleSongBean.getImageUrl());
            } catch (JSONException e) {
            }
            // A JSONException leaves this object partly filled, but it is still added, so the
            // array keeps one entry per bean, in list order.
            jsonArray.put(jsonObject);
        }
        return jsonArray;
    }
}
