/*
 * Keeps song votes in two preference files. The first holds, for each SongVote type, a
 * space-separated string of song keys stored under "songs" plus the vote name. The second holds
 * full SongInfo records under contiguous keys song0, song1 and so on. Adding to or removing from
 * that indexed list keeps the indices gapless, because readers stop at the first missing index.
 * getDislikedSongsList merges the indexed records with the DISLIKE key list.
 */
package com.tellaren.rndradio.handlers.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.tellaren.rndradio.beans.SongInfo;
import com.tellaren.rndradio.enums.SongVote;

import java.util.ArrayList;
import java.util.List;

public class SongVotesHandler {

    private static final String SONG_VOTES_FILE_NAME = "songVotesFileName";
    private static final String AVOIDED_SONGS_INFO_FILE_NAME = "avoidedSongInfoFileName";

    /**
     * Splits on single spaces and drops empty tokens; for example, "a  b" yields [a, b], and a
     * missing entry yields an empty list.
     */
    public static List<String> getSongList(Context context, SongVote songVoteType){
        SharedPreferences songVotesPreference = context.getSharedPreferences(SONG_VOTES_FILE_NAME, Context.MODE_PRIVATE);
        String songs = songVotesPreference.getString("songs" + songVoteType.toString(), "");
        String songArray[] = songs.split(" ");
        List<String> songList = new ArrayList<String>();
        for (int i = 0; i < songArray.length; i++) {
            if(!songArray[i].trim().equals("")) {
                songList.add(songArray[i]);
            }
        }
        return songList;
    }

    /**
     * There is no duplicate check, so adding a key twice stores it twice. A key must not contain a
     * space, since getSongList splits on spaces.
     */
    public static void addSong(String decodedKey, Context context, SongVote songVoteType) {
        SharedPreferences songVotesPreference = context.getSharedPreferences(SONG_VOTES_FILE_NAME, Context.MODE_PRIVATE);
        String foundSongs = songVotesPreference.getString("songs" + songVoteType.toString(), "");
        StringBuilder songBuilder = new StringBuilder(foundSongs);
        if(songBuilder.length()>0){
            songBuilder.append(" ");
        }
        songBuilder.append(decodedKey);
        SharedPreferences.Editor songVotesPreferenceEditor = songVotesPreference.edit();
        songVotesPreferenceEditor.putString("songs" + songVoteType.toString(), songBuilder.toString());
        songVotesPreferenceEditor.apply();
    }

    public static void removeSong(String decodedKey, Context context, SongVote songVoteType) {
        SharedPreferences songVotesPreference = context.getSharedPreferences(SONG_VOTES_FILE_NAME, Context.MODE_PRIVATE);
        String foundSongs = songVotesPreference.getString("songs" + songVoteType.toString(), "");
        // Removes the key followed by a space, then any bare remaining occurrence. For example,
        // removing "a" from "a b c" gives "b c", and removing "c" gives "a b ", whose trailing
        // space getSongList ignores.
        foundSongs = foundSongs.replace(decodedKey + " ", "").replace(decodedKey,"");
        SharedPreferences.Editor songVotesPreferenceEditor = songVotesPreference.edit();
        songVotesPreferenceEditor.putString("songs" + songVoteType.toString(), foundSongs);
        songVotesPreferenceEditor.apply();
    }

    public static void addAvoidedSongInfo(SongInfo songInfo, Context context){
        int positionStore = 0;
        SharedPreferences avoidedSongInfoPreference = context.getSharedPreferences(AVOIDED_SONGS_INFO_FILE_NAME,Context.MODE_PRIVATE);
        // Finds the first missing index, which is the end of the contiguous list; with song0 and
        // song1 present, the record goes to song2.
        while(true){
            if(avoidedSongInfoPreference.contains("song" + positionStore)){
                positionStore++;
            }else{
                break;
            }
        }
        SharedPreferences.Editor sharedPreferencesEditor = avoidedSongInfoPreference.edit();
        sharedPreferencesEditor.putString("song"+positionStore,songInfo.getSaveFormat());
        sharedPreferencesEditor.apply();
    }

    public static void removeAvoidedSongInfo(String itemId, Context context){
        int numberOfItem = 0;
        SharedPreferences avoidedSongInfoPreference = context.getSharedPreferences(AVOIDED_SONGS_INFO_FILE_NAME,Context.MODE_PRIVATE);
        // Counts the contiguous entries first, so the shift below knows where the list ends.
        while(true){
            if(avoidedSongInfoPreference.contains("song" + numberOfItem)){
                numberOfItem++;
            }else{
                break;
            }
        }
        for(int i = 0; i < numberOfItem; i++){
            SongInfo songInfoToRemove = null;
            try{
                songInfoToRemove = new SongInfo(avoidedSongInfoPreference.getString("song" + i,"null"));
            }catch(Exception e){
                //Ignore it
            }
            // Entries that fail to parse are skipped. Only the first entry whose first link token
            // equals itemId is removed.
            if(songInfoToRemove != null && songInfoToRemove.getLinks() != null && songInfoToRemove.getLinks().split(" ")[0].equals(itemId)){
                SharedPreferences.Editor sharedPreferencesEditor = avoidedSongInfoPreference.edit();
                // Shifts every later entry down by one, then deletes the last key to keep the list
                // gapless. For example, with 3 entries and a match at 0, song0 takes song1, song1
                // takes song2, and song2 is removed.
                for(int k = i; k < (numberOfItem - 1); k++){
                    sharedPreferencesEditor.putString("song"+k,avoidedSongInfoPreference.getString("song" + (k+1),"null"));
                }
                sharedPreferencesEditor.remove("song" + (numberOfItem -1));
                sharedPreferencesEditor.apply();
                break;
            }
        }
    }

    /**
     * Returns the indexed records first, in index order, then one entry for each DISLIKE key.
     */
    public static List<SongInfo> getDislikedSongsList(Context context){
        SharedPreferences avoidedSongInfoPreference = context.getSharedPreferences(AVOIDED_SONGS_INFO_FILE_NAME,Context.MODE_PRIVATE);
        int numberOfItem = 0;
        List<SongInfo> songInfoList = new ArrayList<SongInfo>();
        while(true){
            if(avoidedSongInfoPreference.contains("song" + numberOfItem)){
                try{
                    songInfoList.add(new SongInfo(avoidedSongInfoPreference.getString("song"+numberOfItem,"null")));
                }catch(Exception e){
                    //Ignore it
                }
                numberOfItem++;
            }else{
                break;
            }
        }
        List<String> songList = SongVotesHandler.getSongList(context,SongVote.DISLIKE);
        for(String song : songList){
            try{
                SongInfo songInfo = new SongInfo();
                songInfo.setSocialTitle(song);
                // The links are "key key", so the first token equals the key that
                // removeAvoidedSongInfo compares against.
                songInfo.setLinks(song + " "+song);
                songInfoList.add(songInfo);
            }catch(Exception e){
                //Ignore it
            }
        }
        return songInfoList;
    }
}
