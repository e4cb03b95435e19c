/*
 * Keeps a history of played songs in one preference string, one entry per song and artist. addSong
 * appends "song@@@@@artist" entries joined by "######". It skips an entry that is already present
 * and keeps at most HISTORY_SIZE entries by dropping the oldest one. isSongAlreadyPresent applies
 * the same containment test, so callers can check before or instead of adding.
 */
package com.tellaren.rndradio.handlers.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class LatestPlayedSongsHandler {

    private final static String LATEST_PLAYED_SONGS_FILE_NAME = "latestPlayedSongs";

    private static final String INSIDE_SONG_SEPARATOR = "@@@@@";

    private static final String SONGS_SEPARATOR = "######";

    private static final int HISTORY_SIZE = 100;

    public static void addSong(String song, String artist, Context context){
        SharedPreferences latestPlayedSongs = context.getSharedPreferences(LATEST_PLAYED_SONGS_FILE_NAME, 0);
        StringBuffer songsSeparatedByTag = new StringBuffer(latestPlayedSongs.getString("songs", ""));
        String separatedSong = song + INSIDE_SONG_SEPARATOR + artist;
        //no duplicates allowed
        if (songsSeparatedByTag.toString().contains(separatedSong)){
            return;
        }
        // The separator goes in only between entries, so an empty history does not start with a
        // separator.
        if (songsSeparatedByTag.length() > 0){
            songsSeparatedByTag.append(SONGS_SEPARATOR);
        }
        songsSeparatedByTag.append(separatedSong);
        String[] songsSeparated = songsSeparatedByTag.toString().split(SONGS_SEPARATOR);
        // Example: with 100 entries stored, adding one makes the split return 101. Everything up
        // to and including the first separator is then cut off, which drops the oldest entry and
        // leaves 100. One entry is removed per call.
        if (songsSeparated.length > HISTORY_SIZE){
            int index = songsSeparatedByTag.indexOf(SONGS_SEPARATOR);
            songsSeparatedByTag = new StringBuffer(songsSeparatedByTag.substring(index + SONGS_SEPARATOR.length(), songsSeparatedByTag.length()));
        }
        SharedPreferences.Editor latestSongsEditor = latestPlayedSongs.edit();
        latestSongsEditor.putString("songs", songsSeparatedByTag.toString());
        latestSongsEditor.apply();
    }

    public static boolean isSongAlreadyPresent(String song, String artist, Context context){
        SharedPreferences latestPlayedSongs = context.getSharedPreferences(LATEST_PLAYED_SONGS_FILE_NAME, 0);
        String songsSeparatedByTag = latestPlayedSongs.getString("songs", "");
        String separatedSong = song + INSIDE_SONG_SEPARATOR + artist;
        // A plain substring test on the stored history, the same check addSong uses to reject
        // duplicates.
        return songsSeparatedByTag.toString().contains(separatedSong);
    }
}
