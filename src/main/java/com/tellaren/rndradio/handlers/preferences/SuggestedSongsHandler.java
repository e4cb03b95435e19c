/*
 * Keeps up to 15 suggested songs under the keys song0, song1 and so on in one preferences file. A
 * second file holds playlist JSON for each song, keyed by song title, "-", then artist.
 * getSuggestedSongs reads the contiguous keys and returns them shuffled, and saveSong rewrites the
 * whole list. After a playlist is saved and after elements are read, clearSuggestedPlaylists drops
 * every playlist whose key matches no current suggested song.
 */
package com.tellaren.rndradio.handlers.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.tellaren.rndradio.beans.LatestElementBean;
import com.tellaren.rndradio.beans.PlaylistBean;
import com.tellaren.rndradio.beans.SongInfo;
import com.tellaren.rndradio.enums.PlaylistType;
import com.tellaren.rndradio.enums.PlaylistVisibilityType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SuggestedSongsHandler {

    private static final String SUGGESTED_SONGS_FILE_NAME = "suggestedSongs";
    private static final String SUGGESTED_PLAYLISTS_FILE_NAME = "suggestedPlaylists";
    private static final int SUGGESTION_SIZE = 15;

    public static void saveSong(SongInfo songInfo, Context context) {
        List<SongInfo> savedSong = getSuggestedSongs(context);
        // The list read back is already shuffled, so reversing it restores no stored order. The
        // new song is appended last and trimming cuts from the front, so the new song is always
        // kept. For example, 15 stored songs plus 1 give sublist(1, 16).
        Collections.reverse(savedSong);
        savedSong.add(songInfo);
        if( savedSong.size() > SUGGESTION_SIZE){
            savedSong = savedSong.subList(savedSong.size() - SUGGESTION_SIZE, savedSong.size());
        }
        SharedPreferences songInfoPreference = context.getSharedPreferences(SUGGESTED_SONGS_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor songInfoPreferenceEditor = songInfoPreference.edit();
        // Clearing first removes the old entries before the new ones are written from song0, so
        // the keys stay contiguous.
        songInfoPreferenceEditor.clear();
        for (int i = 0; i < savedSong.size(); i++) {
                savedSong.get(i).setBitmapImage(savedSong.get(i).getBitmapImage());
                songInfoPreferenceEditor.putString("song" + i, savedSong.get(i).getSaveFormat());
        }
        songInfoPreferenceEditor.apply();
    }

    /**
     * Stops at the first missing index, and an entry that fails to parse is skipped without
     * stopping the scan. The order of the returned list changes on every call.
     */
    public static List<SongInfo> getSuggestedSongs(Context context) {
        List<SongInfo> songInfoList = new ArrayList<SongInfo>();
        SharedPreferences songInfoPreference = context.getSharedPreferences(SUGGESTED_SONGS_FILE_NAME, Context.MODE_PRIVATE);
        int i = 0;
        while (true) {
            if (songInfoPreference.contains("song" + i)) {
                try{
                    SongInfo songInfo = new SongInfo(songInfoPreference.getString("song" + i, ""));
                    songInfoList.add(songInfo);
                }catch(Exception e){
                    //Ignore it.
                }
                i++;
            } else {
                break;
            }
        }
        Collections.shuffle(songInfoList);
        return songInfoList;
    }

    public static boolean isSongAlreadyPresent(String artistCleaned, String songCleaned, Context context) {
        List<SongInfo> suggestedSongs = getSuggestedSongs(context);
        for (SongInfo songInfo : suggestedSongs) {
            // Compares artist and song case-insensitively, lowercasing both sides with the English
            // locale.
            if (songInfo.getArtist().toLowerCase(Locale.ENGLISH).equals(artistCleaned.toLowerCase(Locale.ENGLISH)) && songInfo.getSong().toLowerCase(Locale.ENGLISH).equals(songCleaned.toLowerCase(Locale.ENGLISH)))  {
                return true;
            }
        }
        return false;
    }

    public static void savePlaylist(Context context, JSONObject playlistInfo) {
        SharedPreferences playlistPreference = context.getSharedPreferences(SUGGESTED_PLAYLISTS_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor playlistPreferenceEditor = playlistPreference.edit();
        // The key is built from the JSON fields "song" and "artist" and must equal the one
        // getSuggestedElements builds from a SongInfo's song and artist. The stored value is the
        // nested "playlist" object.
        playlistPreferenceEditor.putString(playlistInfo.optString("song")+"-"+playlistInfo.optString("artist"), playlistInfo.optJSONObject("playlist").toString());
        playlistPreferenceEditor.apply();
        // Pruning runs straight after the save, so a playlist whose song is not yet in the
        // suggested list is dropped at once; the song must be saved first.
        clearSuggestedPlaylists(context);
    }

    public static List<LatestElementBean> getSuggestedElements(Context context){
        List<SongInfo> suggestedSongs = SuggestedSongsHandler.getSuggestedSongs(context);
        SharedPreferences playlistPreference = context.getSharedPreferences(SUGGESTED_PLAYLISTS_FILE_NAME, Context.MODE_PRIVATE);
        List<LatestElementBean> list = new ArrayList<LatestElementBean>();
        for(SongInfo songInfo: suggestedSongs){
            LatestElementBean element = new LatestElementBean();
            element.setSongInfo(songInfo);
            String jsonString = playlistPreference.getString(songInfo.getSong()+"-"+songInfo.getArtist(),"");
            // A song with a stored playlist is marked CHART before parsing starts. If the JSON
            // then fails to parse, the element keeps that type but has no playlist bean.
            if(!jsonString.equals("")){
                try{
                    element.setPlaylistType(PlaylistType.CHART);
                    JSONObject playlistJson = new JSONObject(jsonString);
                    PlaylistBean playlistBean = new PlaylistBean();
                    playlistBean.setId(playlistJson.optString("ID"));
                    playlistBean.setName(playlistJson.optString("NAME"));
                    playlistBean.setUsername(playlistJson.optString("USER"));
                    playlistBean.setPersonalPlaylist(false);
                    playlistBean.setPlaylistVisibilityType(PlaylistVisibilityType.PUBLIC);
                    // Missing counters default to 0, and the image comes from the song rather than
                    // from the playlist JSON.
                    playlistBean.setFollowings(playlistJson.optInt("FOLLOW_COUNTER",0));
                    playlistBean.setListenings(playlistJson.optInt("LISTEN_COUNTER",0));
                    playlistBean.setImageUrl(element.getSongInfo().getImageUrl());
                    try{
                        // A bad or missing TAGS value only leaves the tag list empty; the playlist
                        // is still attached.
                        JSONArray tagArray = new JSONArray(playlistJson.optString("TAGS"));
                        for(int i = 0; i < tagArray.length(); i++){
                            playlistBean.getTagList().add(tagArray.optJSONObject(i).optString("name"));
                        }
                    }catch(Exception e){
                        //Ignore it.
                    }
                    element.setPlaylistBean(playlistBean);
                }catch(Exception e){
                    //Ignore it
                }
            }
            list.add(element);
        }
        // Pruning after the read removes playlists left behind by songs that have since dropped
        // out of the list.
        clearSuggestedPlaylists(context);
        return list;
    }

    /**
     * Compares every stored playlist key with the current suggested songs and removes unmatched
     * keys, using a separate editor for each removal.
     */
    private static void clearSuggestedPlaylists(Context context) {
        List<SongInfo> suggestedSongs = SuggestedSongsHandler.getSuggestedSongs(context);
        SharedPreferences playlistPreference = context.getSharedPreferences(SUGGESTED_PLAYLISTS_FILE_NAME, Context.MODE_PRIVATE);
        Map<String, ?> playlistPreferenceMap = playlistPreference.getAll();
        for (String key : playlistPreferenceMap.keySet()) {
            boolean found = false;
            for (SongInfo songInfo : suggestedSongs) {
                if (key.equals(songInfo.getSong() + "-" + songInfo.getArtist())) {
                    found = true;
                    break;
                }
            }
            if(!found){
                SharedPreferences.Editor playlistPreferenceEditor = playlistPreference.edit();
                playlistPreferenceEditor.remove(key);
                playlistPreferenceEditor.apply();
            }
        }
    }
}
