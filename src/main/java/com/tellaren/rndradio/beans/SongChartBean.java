package com.tellaren.rndradio.beans;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A song of a chart, playlist or favourites list. link is the song URL. toString() gives the JSON
 * text that the String constructor reads back, which is how charts are saved.
 */
public class SongChartBean {

    private String artist;
    private String song;
    private String link;
    private String imageUrl;

    public SongChartBean() {
    }

    /**
     * Throws JSONException when the text is not a JSON object; missing keys stay null.
     */
    public SongChartBean(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        // A null fallback keeps absent keys null instead of the empty string that optString gives
        // without one.
        this.artist = jsonObject.optString("artist", null);
        this.song = jsonObject.optString("song", null);
        this.link = jsonObject.optString("link", null);
        this.imageUrl = jsonObject.optString("imageUrl", null);
    }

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

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * Null fields are left out of the JSON and so come back as null.
     */
    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();
        try {
            // This text is the stored form, so these key names must stay in step with the String
            // constructor; a bean with all fields null gives "{}".
            jsonObject.put("artist", artist);
            jsonObject.put("song", song);
            jsonObject.put("link", link);
            jsonObject.put("imageUrl", imageUrl);
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }
}
