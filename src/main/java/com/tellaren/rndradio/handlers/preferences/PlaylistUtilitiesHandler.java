/*
 * Manages the app's playlists across three stores: a SQLite PLAYLIST table holding the user's own
 * playlists with each playlist's songs as a JSON array, SharedPreferences files caching public
 * playlists fetched from the server, and a list of favourite playlist ids kept in a text file on
 * external storage with a preferences fallback. Edits to a user's playlist are written to the
 * table first; when the playlist is public, a new thread then re-reads the row and sends it to the
 * server. Refresh methods compare stored timestamps against fixed intervals, so the server is
 * queried at most once per window unless the refresh is forced. The songs cache is keyed by
 * playlist id and shared by the trendy, top, latest and favourite sections, so whichever writer
 * runs last for an id wins.
 */
package com.tellaren.rndradio.handlers.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Base64;

import com.tellaren.rndradio.R;
import com.tellaren.rndradio.beans.PlaylistBean;
import com.tellaren.rndradio.beans.SongChartBean;
import com.tellaren.rndradio.beans.SongInfo;
import com.tellaren.rndradio.beans.SongPlaylistBean;
import com.tellaren.rndradio.common.utilities.InternetUtilityClass;
import com.tellaren.rndradio.common.utilities.JsonUtilites;
import com.tellaren.rndradio.common.utilities.SecretBuilder;
import com.tellaren.rndradio.common.utilities.StringUtilities;
import com.tellaren.rndradio.database.handlers.PlaylistDbSingleton;
import com.tellaren.rndradio.downloaders.PlaylistSearchDownloader;
import com.tellaren.rndradio.enums.ChartType;
import com.tellaren.rndradio.enums.PlaylistFilterType;
import com.tellaren.rndradio.enums.PlaylistType;
import com.tellaren.rndradio.enums.PlaylistVisibilityType;
import com.tellaren.rndradio.enums.PublicPlaylistType;
import com.tellaren.rndradio.handlers.PersonalPlaylistHandler;
import com.tellaren.rndradio.singletons.CrossApplicationReferencesSingleton;
import com.tellaren.rndradio.song.SongChecker;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collection of utilities to manage PLAYLIST section
 */
public class PlaylistUtilitiesHandler {

    /**
     * Preference file holding cached public playlist info: positional keys such as
     * "trendyPlaylist0", "favourite-<id>" entries, "isUpdatedFavourite-<id>" flags and the
     * last-refresh timestamps.
     */
    private static final String PLAYLIST_INFO_FILE_NAME = "playlistPreferenceFile";
    /**
     * Preference file mapping a playlist id to that playlist's song JSON string; it is read by
     * getPublicPlaylistSongs.
     */
    private static final String PLAYLIST_SONGS_FILE_NAME = "playlistSongsFile";
    /**
     * Fallback store for favourite ids, used when the external file cannot be read or written;
     * each id is a key with an empty string value.
     */
    private static final String FAVOURITE_PLAYLIST_PREF_FILE_NAME = "favouritePlaylists";
    /**
     * Created inside a directory named after the app_name string at the external storage root,
     * with one playlist id per line.
     */
    private static final String FAVOURITE_PLAYLIST_FILE_NAME = "favouritePlaylists.dat";
    /**
     * Window shared by the trendy/top refresh and the favourites refresh. For example, a refresh
     * 30 hours ago gives 108000000 ms elapsed, which exceeds 86400000, so the next call downloads
     * again.
     */
    private static final long UPDATE_INTERVAL = 86400000; // 24 hours in millis
    /**
     * Only updatePersonalPlaylistsFromServer uses this window, and that method has no force flag,
     * so the user's own playlists are rechecked at most once in this span.
     */
    private static final long LOCAL_PLAYLIST_UPDATE_INTERVAL = 270000000; // 75 hours in millis
    /**
     * Used only for the latest section, which therefore refreshes about every five hours while
     * trendy and top wait a day.
     */
    private static final long LATEST_UPDATE_INTERVAL = 18000000; // 5 hours in millis
    /**
     * Names longer than this are cut to their first 100 characters, both when stored in
     * createPlaylist and when sent in sendPlaylistToServer; a 130-character name keeps characters
     * 0 to 99.
     */
    private static final int PLAYLIST_NAME_LIMIT = 100;
    /**
     * Number of characters drawn in createPlaylistId.
     */
    private static final int PLAYLIST_ID_LENGHT = 50;
    private static final String PLAYLIST_INFO_URL = "https://playlists.example/playlist/@playlistID@/info?secret=@secret@&compress=true";
    private static final String PLAYLIST_SONGS_URL = "https://playlists.example/playlist/@playlistId@/songs?secret=@secret@&compress=true";
    /**
     * This response and the next two are parsed directly as JSON arrays of playlist objects, with
     * no Base64 or decompression step.
     */
    private static final String TRENDY_PLAYLISTS_URL = "https://playlists.example/playlist/trendy?secret=@secret@";
    private static final String TOP_PLAYLISTS_URL = "https://playlists.example/playlist/top?secret=@secret@";
    private static final String LATEST_PLAYLISTS_URL = "https://playlists.example/playlist/latests?secret=@secret@";
    /**
     * Sent as a PUT with an empty body; sendListenToServer fills in the playlist id.
     */
    private static final String LISTEN_URL = "https://playlists.example/playlist/@playlistID@/listen?secret=@secret@";
    /**
     * Sent as a PUT with an empty body when a playlist is added to favourites.
     */
    private static final String FOLLOWERS_URL = "https://playlists.example/playlist/@playlistID@/followers?secret=@secret@";
    /**
     * Receives a POST whose JSON body includes the new playlist's id.
     */
    private static final String CREATE_PLAYLIST_URL = "https://playlists.example/playlist?secret=@secret@";
    /**
     * Receives a PUT without an id field; the id travels only in the path.
     */
    private static final String UPDATE_PLAYLIST_URL = "https://playlists.example/playlist/@playlistID@?secret=@secret@";

    /**
     * Get the list of playlist stored on the current device.
     *
     * @param context Android context.
     * @param type    PlaylistFilterType (STREAMING or LOCAL)
     * @return List<PlaylistBean> list with playlist of given type
     */
    public static List<PlaylistBean> getPlaylistList(Context context, PlaylistFilterType type) {
        // Returns only rows of the requested TYPE, ordered by CREATION_DATE newest first. Every
        // edit method resets that column to datetime(), so recently edited playlists sort to the
        // top.
        PlaylistDbSingleton dbSingleton = PlaylistDbSingleton.getInstance(context);
        SQLiteDatabase db = dbSingleton.getDatabase();
        Cursor cursor = db.query("PLAYLIST", new String[]{"ID", "NAME", "VSB_TYP", "SONG_JSON", "CREATION_DATE"}, "TYPE = ?", new String[]{type.toString()}, null, null, "CREATION_DATE DESC");
        List<PlaylistBean> playlistBeans = new ArrayList<PlaylistBean>();
        while (cursor.moveToNext()) {
            PlaylistBean bean = new PlaylistBean();
            bean.setId(cursor.getString(cursor.getColumnIndexOrThrow("ID")));
            bean.setName(cursor.getString(cursor.getColumnIndexOrThrow("NAME")));
            // The image is drawn at random on each call, so the same playlist can show a different
            // cover each time the list is rebuilt.
            bean.setImageUrl(extractPlaylistRandomImage(cursor.getString(cursor.getColumnIndexOrThrow("SONG_JSON"))));
            // VSB_TYP must hold the exact name of a PlaylistVisibilityType constant; otherwise
            // valueOf throws IllegalArgumentException, which is not caught here.
            bean.setPlaylistVisibilityType(PlaylistVisibilityType.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("VSB_TYP"))));
            bean.setLastUpdateDate(cursor.getString(cursor.getColumnIndexOrThrow("CREATION_DATE")));
            // If SONG_JSON is not a valid JSON array, the song count keeps the bean's default
            // while the rest of the bean is still added.
            try {
                JSONArray jsonArray = new JSONArray(cursor.getString(cursor.getColumnIndexOrThrow("SONG_JSON")));
                bean.setNumberOfSongs(jsonArray.length());
            } catch (Exception e) {
            }
            playlistBeans.add(bean);
        }
        // Closed only after every row has been read; the beans hold plain strings and no longer
        // depend on the cursor.
        cursor.close();
        return playlistBeans;
    }

    /**
     * Picks a random song's imageUrl from a playlist's song JSON, drawing up to 20 times. Any
     * exception, including nextInt(0) on an empty array or unparseable text, yields an empty
     * string. After 20 empty draws it returns whatever the last draw produced.
     */
    private static String extractPlaylistRandomImage(String songsJson) {
        String randomImage = null;

        try {
            JSONArray jsonArray = new JSONArray(songsJson);
            int i = 0;
            // An empty string and the literal text "null" count as missing, as well as a real
            // null. The cap of 20 ends the loop when no song has an image.
            while ((randomImage == null || randomImage.equals("") || randomImage.equals("null")) && i < 20) {
                // pick a random song image, retrying while it is empty
                Random rand = new Random();
                // optString returns an empty string when the key is absent, which triggers another
                // draw.
                randomImage = jsonArray.optJSONObject(rand.nextInt(jsonArray.length())).optString("imageUrl");
                i++;
            }
        } catch (Exception e) {
            return "";
        }
        return randomImage;
    }

    /**
     * Create a new playlist - name can be modified if exceeds a specific length (see PLAYLIST_NAME_LIMIT)
     *  @param context
     * @param name
     * @param isLocalPlaylist
     * @param songToAdd
     */
    public static void createPlaylist(Context context, String name, PlaylistVisibilityType visibilityType, boolean isLocalPlaylist,
                                      SongInfo songToAdd) {
        // Creates the row immediately, so a playlist never starts empty; its first song comes from
        // songToAdd.
        PlaylistDbSingleton dbSingleton = PlaylistDbSingleton.getInstance(context);
        final SQLiteDatabase db = dbSingleton.getDatabase();

        // create the first element of the list
        List<SongPlaylistBean> songPlaylistBeans = new ArrayList<SongPlaylistBean>();
        // SongPlaylistBean.createFromSongInfo builds the stored form, and Gson serializes the
        // one-element list into SONG_JSON.
        SongPlaylistBean songPlaylistBean = SongPlaylistBean.createFromSongInfo(songToAdd);
        songPlaylistBeans.add(songPlaylistBean);
        // Long names are cut here so the stored name and the one later sent to the server agree.
        final String cutName = (name.length() > PLAYLIST_NAME_LIMIT ? name.substring(0, PLAYLIST_NAME_LIMIT) : name);
        // A fresh 50-character random id, generated before the insert so the server thread below
        // can look the row up by the same id.
        final String playlistId = createPlaylistId();
        // A local playlist is always stored as PRIVATE, whatever visibility the caller asked for.
        // TYPE separates LOCAL from STREAMING rows for getPlaylistList.
        PlaylistFilterType filterType = isLocalPlaylist ? PlaylistFilterType.LOCAL : PlaylistFilterType.STREAMING;
        PlaylistVisibilityType playlistVisibilityType = isLocalPlaylist ? PlaylistVisibilityType.PRIVATE : visibilityType;
        // CREATION_DATE comes from SQLite's datetime(), the current UTC time as text, which keeps
        // the DESC ordering in getPlaylistList in step with edits.
        db.execSQL("INSERT INTO PLAYLIST (ID, NAME, TYPE, VSB_TYP, CREATION_DATE, SONG_JSON) VALUES (?, ?, ?, ?, datetime(), ?)",
                new Object[]{playlistId, cutName, filterType.toString(), playlistVisibilityType.toString(), new Gson().toJson(songPlaylistBeans)});

        // Local playlists never reach the server. A streaming playlist is sent only when the
        // caller asked for PUBLIC.
        if (!isLocalPlaylist && visibilityType == PlaylistVisibilityType.PUBLIC) {
            // on separate thread send the newly created playlist to the server if the playlist is not local
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // false selects the create path: the id is included in the body and the
                    // request is a POST.
                    sendPlaylistToServer(context, playlistId, false);
                }
            }).start();
        }
    }

    /**
     * Create a unique id to assign to a playlist
     *
     * @return String playlistID
     */
    private static String createPlaylistId() {
        // create a new playlist id
        String tokens = "qwertyuioplkjhgfdsazxcvbnm1234567890";
        // Each of the 50 positions takes one of the 36 characters in tokens, via
        // SecureRandom.nextInt(36), which returns an index from 0 to 35.
        StringBuilder id = new StringBuilder();
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < PLAYLIST_ID_LENGHT; i++)
            id.append(tokens.charAt(random.nextInt(tokens.length())));
        return id.toString();
    }


    /**
     * Check if playlist is already present on a respective list
     *
     * @param context         Android context
     * @param name            playlist name
     * @param isLocalPlaylist flag marks as local
     * @return true if already exists.
     */
    public static boolean isPlaylistAlreadyPresent(Context context, String name, boolean isLocalPlaylist) {
        PlaylistDbSingleton dbSingleton = PlaylistDbSingleton.getInstance(context);
        SQLiteDatabase db = dbSingleton.getDatabase();
        // Matches on name within one TYPE only, so the same name can exist once as LOCAL and once
        // as STREAMING. importPlaylistsFromJson relies on this check to skip duplicates.
        Cursor cursor = db.rawQuery("SELECT * FROM PLAYLIST WHERE NAME=? AND TYPE=?", new String[]{name, isLocalPlaylist ? PlaylistFilterType.LOCAL.toString() : PlaylistFilterType.STREAMING.toString()});
        // True as soon as one matching row exists.
        boolean found = cursor.moveToNext();
        cursor.close();
        return found;
    }

    /**
     * Add a song to a respective playlist
     *
     * @param context    Android context
     * @param song       song to be added
     * @param playlistId
     */
    public static void addSongToPlaylist(Context context, SongInfo song, final String playlistId) {
        PlaylistDbSingleton dbSingleton = PlaylistDbSingleton.getInstance(context);
        SQLiteDatabase db = dbSingleton.getDatabase();

        // Reads the song list and visibility together; the visibility decides below whether the
        // server copy is updated.
        Cursor cursor = db.rawQuery("SELECT SONG_JSON, VSB_TYP FROM PLAYLIST WHERE ID = ?", new String[]{playlistId});
        // If no row has this id, the empty string makes the JSONArray constructor throw, and
        // nothing is written.
        String currentJson = "";
        // Stays null when the playlist is missing, which also skips the server push below.
        PlaylistVisibilityType visibilityType = null;
        if (cursor.moveToNext()) { // the first element retrieve the playlist
            currentJson = cursor.getString(cursor.getColumnIndexOrThrow("SONG_JSON"));
            visibilityType = PlaylistVisibilityType.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("VSB_TYP")));
        }
        cursor.close();

        try {
            // update the json of the list
            JSONArray jsonArray = new JSONArray(currentJson);
            SongPlaylistBean songPlaylistBean = SongPlaylistBean.createFromSongInfo(song);
            JSONObject jsonObject = new JSONObject(new Gson().toJson(songPlaylistBean));
            // Appends at the end with no duplicate check; isSongPresentInPlaylist is the separate
            // check for that.
            jsonArray.put(jsonObject);

            // update SQLite
            db.execSQL("UPDATE PLAYLIST SET SONG_JSON = ?, CREATION_DATE = datetime() WHERE ID = ?", new String[]{jsonArray.toString(), playlistId});
        } catch (Exception e) {
            // cannot update json
        }

        // The server copy is updated only for non-local songs in a PUBLIC playlist, using the
        // update path that sends no id.
        if (!song.isLocalFile() && visibilityType == PlaylistVisibilityType.PUBLIC) {
            // update playlist on server
            new Thread(new Runnable() {
                @Override
                public void run() {
                    sendPlaylistToServer(context, playlistId, true);
                }
            }).start();
        }
    }

    /**
     * Check if a song is already present on a playlist
     *
     * @param context    Android context
     * @param song       song to look in each list
     * @param playlistId
     * @return true if is present
     */
    public static boolean isSongPresentInPlaylist(Context context, SongInfo song, String playlistId) {
        // Defaults to false, which is also the answer when the playlist is missing or its JSON
        // fails to parse.
        boolean isPresent = false;

        PlaylistDbSingleton dbSingleton = PlaylistDbSingleton.getInstance(context);
        SQLiteDatabase db = dbSingleton.getDatabase();
        Cursor cursor = db.rawQuery("SELECT SONG_JSON FROM PLAYLIST WHERE ID = ?", new String[]{playlistId});
        String currentJson = "";
        if (cursor.moveToNext()) { // retrieve the list
            currentJson = cursor.getString(cursor.getColumnIndexOrThrow("SONG_JSON"));
        }
        cursor.close();

        try {
            // check if song is already present
            JSONArray jsonArray = new JSONArray(currentJson);
            // The song's key must equal a stored songUrl: the URL for local files, otherwise the
            // first space-separated token of getLinks. For example, links "x y" compares as "x".
            String songUrl = song.isLocalFile() ? song.getUrl() : song.getLinks().split(" ")[0];
            // A linear scan that stops at the first matching entry.
            for (int i = 0; i < jsonArray.length(); i++)
                if (jsonArray.optJSONObject(i).optString("songUrl").equals(songUrl)) {
                    isPresent = true;
                    break;
                }
        } catch (Exception e) {
        }

        return isPresent;
    }

    /**
     * Send the playlist to the server if possible. If sending a new playlist include its ID.
     * Otherwise, if updating an existing one just update the playlist name and json.
     *
     * @param context          Android context
     * @param playlistId       playlistId to be sent
     * @param playlistToUpdate flag mark if the playlist is to be updated or not.
     */
    private static void sendPlaylistToServer(Context context, final String playlistId, final boolean playlistToUpdate) {

        // Runs on the threads started by create, add, rename and remove, after their database
        // write, so it sends the row as already changed.
        PlaylistDbSingleton dbSingleton = PlaylistDbSingleton.getInstance(context);
        final SQLiteDatabase db = dbSingleton.getDatabase();

        final String[] projection = new String[]{"NAME", "SONG_JSON"};
        String selection = "ID = ?";
        String[] selectionArgs = new String[]{playlistId};
        try {
            Cursor cursor = db.query("PLAYLIST", projection, selection, selectionArgs, null, null, null);
            JSONObject jsonObject = new JSONObject();
            // Builds the request body from the row for playlistId. When no row matches, the loop
            // does not run and an empty JSON object is sent.
            while (cursor.moveToNext()) {
                // The id goes into the body only on creation; updates carry it in the URL.
                if (!playlistToUpdate)
                    jsonObject.put("id", playlistId);
                String name = cursor.getString(cursor.getColumnIndexOrThrow("NAME"));
                // Trimmed again here because renamePlaylist stores new names without trimming
                // them.
                if (name.length() > PLAYLIST_NAME_LIMIT) {
                    name = name.substring(0, PLAYLIST_NAME_LIMIT);
                }
                jsonObject.put("name", name);
                String songJson = cursor.getString(cursor.getColumnIndexOrThrow("SONG_JSON"));
                // The song JSON is compressed by StringUtilities.compress and then Base64-encoded;
                // Base64.DEFAULT adds line breaks to long output.
                songJson = Base64.encodeToString(StringUtilities.compress(songJson), Base64.DEFAULT);
                jsonObject.put("songJson", songJson);
                // The owner name comes from PersonalPlaylistHandler's saved username.
                jsonObject.put("user", PersonalPlaylistHandler.getSavedUSername(context));
            }
            cursor.close();

            // true means the playlist already exists on the server, so it is sent with PUT to its
            // own URL; false creates it with POST.
            if (playlistToUpdate) {
                String url = UPDATE_PLAYLIST_URL.replace("@secret@", SecretBuilder.build()).replace("@playlistID@", playlistId);
                InternetUtilityClass.sendPut(url, jsonObject.toString());
            } else {
                String url = CREATE_PLAYLIST_URL.replace("@secret@", SecretBuilder.build());
                InternetUtilityClass.sendPost(url, jsonObject.toString());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Send a tick to the server that tracks the plays of current playlis
     *
     * @param playlistId playlist ID of the current playing playlist
     */
    public static void sendListenToServer(String playlistId) {
        // Makes the request on the caller's thread, unlike the playlist senders in this class,
        // which start their own thread.
        String url = LISTEN_URL.replace("@secret@", SecretBuilder.build()).replace("@playlistID@", playlistId);
        InternetUtilityClass.sendPut(url, "");
    }

    /**
     * Delete a playlist from the device
     *
     * @param context    Android context
     * @param playlistId
     */
    public static void deletePlaylist(Context context, String playlistId) {
        PlaylistDbSingleton dbSingleton = PlaylistDbSingleton.getInstance(context);
        SQLiteDatabase db = dbSingleton.getDatabase();

        // Removes only the local row. This method sends nothing to the server.
        db.execSQL("DELETE FROM PLAYLIST WHERE ID = ?", new String[]{playlistId});
    }

    /**
     * Get the list of songs in a playlist as a Bean List.
     *
     * @param context    Android context
     * @param playlistId
     * @return List of song assigned to a playlist
     */
    public static List<SongChartBean> getPlaylistSongs(Context context, String playlistId) {
        PlaylistDbSingleton dbSingleton = PlaylistDbSingleton.getInstance(context);
        SQLiteDatabase db = dbSingleton.getDatabase();

        // Reads the same SONG_JSON format that addSongToPlaylist writes.
        Cursor cursor = db.rawQuery("SELECT SONG_JSON FROM PLAYLIST WHERE ID = ?", new String[]{playlistId});
        String currentJson = "";
        if (cursor.moveToNext()) { // the first element retrieve the playlist
            currentJson = cursor.getString(cursor.getColumnIndexOrThrow("SONG_JSON"));
        }
        cursor.close();

        // transform it to list
        List<SongChartBean> songChartBeans = new ArrayList<SongChartBean>();
        try {
            // A missing row or bad JSON leaves the list empty rather than throwing.
            JSONArray jsonArray = new JSONArray(currentJson);
            for (int i = 0; i < jsonArray.length(); i++) {
                SongChartBean bean = new SongChartBean();
                bean.setArtist(jsonArray.optJSONObject(i).optString("artist"));
                bean.setSong(jsonArray.optJSONObject(i).optString("song"));
                // The stored songUrl becomes the bean's link, which removeSongFromPlaylist later
                // matches against.
                bean.setLink(jsonArray.optJSONObject(i).optString("songUrl"));
                bean.setImageUrl(jsonArray.optJSONObject(i).optString("imageUrl"));
                songChartBeans.add(bean);
            }
        } catch (Exception e) {
        }
        return songChartBeans;

    }

    /**
     * Rename a playlist
     *
     * @param context    Android context
     * @param playlistId
     * @param newText    new name
     */
    public static void renamePlaylist(Context context, String playlistId, String newText) {
        PlaylistDbSingleton dbSingleton = PlaylistDbSingleton.getInstance(context);
        SQLiteDatabase db = dbSingleton.getDatabase();

        // Stores newText as given, with no length cut and no duplicate-name check; the server copy
        // is cut to 100 characters in sendPlaylistToServer. CREATION_DATE is bumped as with other
        // edits.
        db.execSQL("UPDATE PLAYLIST SET NAME = ?, CREATION_DATE = datetime() WHERE ID = ?", new String[]{newText, playlistId});

        // Visibility is read after the update. A missing row leaves type null, and nothing is
        // sent.
        Cursor cursor = db.rawQuery("SELECT VSB_TYP FROM PLAYLIST WHERE ID = ?", new String[]{playlistId});
        PlaylistVisibilityType type = null;
        if (cursor.moveToNext()) {
            type = PlaylistVisibilityType.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("VSB_TYP")));
        }
        cursor.close();

        if (type == PlaylistVisibilityType.PUBLIC) {
            // update playlist on server
            new Thread(new Runnable() {
                @Override
                public void run() {
                    sendPlaylistToServer(context, playlistId, true);
                }
            }).start();
        }
    }

    /**
     * Remove a song from a given playlist
     *
     * @param context    Android context
     * @param song       Song bean with attributes link, artist and name
     * @param playlistId
     */
    public static void removeSongFromPlaylist(Context context, SongChartBean song, final String playlistId) {
        PlaylistDbSingleton dbSingleton = PlaylistDbSingleton.getInstance(context);
        SQLiteDatabase db = dbSingleton.getDatabase();

        // Reads the songs and visibility in a single query, as addSongToPlaylist does.
        Cursor cursor = db.rawQuery("SELECT SONG_JSON, VSB_TYP FROM PLAYLIST WHERE ID = ?", new String[]{playlistId});
        String currentJson = "";
        PlaylistVisibilityType type = null;
        if (cursor.moveToNext()) { // retrieve the playlist
            currentJson = cursor.getString(cursor.getColumnIndexOrThrow("SONG_JSON"));
            type = PlaylistVisibilityType.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("VSB_TYP")));
        }
        cursor.close();

        try {
            // find if the song is present
            JSONArray jsonArray = new JSONArray(currentJson);
            for (int i = 0; i < jsonArray.length(); i++) {
                // Only the first entry whose songUrl equals the bean's link is removed; any later
                // duplicates stay.
                if (jsonArray.optJSONObject(i).optString("songUrl").equals(song.getLink())) {
                    // found a matching song so remove it
                    jsonArray = JsonUtilites.removeElement(jsonArray, i);
                    break;
                }
            }
            // Runs even when no song matched, so the JSON is rewritten unchanged but CREATION_DATE
            // is still bumped.
            db.execSQL("UPDATE PLAYLIST SET SONG_JSON = ?, CREATION_DATE = datetime() WHERE ID = ?", new String[]{jsonArray.toString(), playlistId});
        } catch (Exception e) {
        }
        // Public playlists are pushed with the update path, as in addSongToPlaylist.
        if (type == PlaylistVisibilityType.PUBLIC) {
            // update playlist on server
            new Thread(new Runnable() {
                @Override
                public void run() {
                    sendPlaylistToServer(context, playlistId, true);
                }
            }).start();
        }
    }

    /**
     * Download public playlist info from server
     *
     * @param context
     * @param forceUpdate
     */
    public static void updatePlaylistFromServer(Context context, boolean forceUpdate) {
        // Two separate windows apply: "lastUpdateTime" covers trendy and top with the 24-hour
        // interval, and "lastUpdateTimeLatest" covers latest with the 5-hour interval.
        SharedPreferences settings = context.getSharedPreferences(PLAYLIST_INFO_FILE_NAME, Context.MODE_PRIVATE);
        long lastUpdateInfo = settings.getLong("lastUpdateTime", 0);
        // Refreshes when forced, when no timestamp has been stored yet (the default of 0), or when
        // the interval has passed.
        if (forceUpdate || lastUpdateInfo == 0 || (System.currentTimeMillis() - lastUpdateInfo) > UPDATE_INTERVAL) {
            // empty old elements

            SharedPreferences.Editor settingsEditor = settings.edit();

            // Both editors are filled during the downloads and applied together at the end of the
            // block.
            SharedPreferences songsSettings = context.getSharedPreferences(PLAYLIST_SONGS_FILE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor songsEditor = songsSettings.edit();
            // The songs file is cleared only when forced. Clearing also drops the song lists
            // cached for favourites, because they are stored in the same file under their
            // playlist id; they are refilled by updateFavouritePlaylistInfo further down.
            if (forceUpdate)
                songsEditor.clear();

            // download trendy
            String playlistInfo = InternetUtilityClass.getPageContent(TRENDY_PLAYLISTS_URL.replace("@secret@", SecretBuilder.build()));
            try {
                // A failed or non-array response throws here. The catch keeps whatever entries
                // were written before the failure, and the block still goes on.
                JSONArray jsonArray = new JSONArray(playlistInfo);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    // Entries are stored by position from 0, overwriting the same keys on each
                    // refresh; getPublicPlaylistList reads them back from 0 up to the first
                    // missing index.
                    settingsEditor.putString("trendyPlaylist" + i, jsonObject.toString());
                    // Each playlist's songs are cached under its id, so getPublicPlaylistSongs can
                    // serve them without another request.
                    songsEditor.putString(jsonObject.optString("ID"), jsonObject.optString("SONG_JSON"));
                }
            } catch (Exception e) {
            }
            // download top playlists
            playlistInfo = InternetUtilityClass.getPageContent(TOP_PLAYLISTS_URL.replace("@secret@", SecretBuilder.build()));
            try {
                JSONArray jsonArray = new JSONArray(playlistInfo);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    // Same layout as trendy, under the "topPlaylist" prefix; an id in both lists
                    // has its songs written twice with the server's values.
                    settingsEditor.putString("topPlaylist" + i, jsonObject.toString());
                    songsEditor.putString(jsonObject.optString("ID"), jsonObject.optString("SONG_JSON"));
                }

            } catch (Exception e) {
            }
            // The timestamp is written even when both downloads failed, so the next attempt waits
            // for the next window unless it is forced.
            settingsEditor.putLong("lastUpdateTime", System.currentTimeMillis());
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so readers in this process see the new values immediately.
            settingsEditor.apply();
            songsEditor.apply();
        }

        long lastUpdateLatest = settings.getLong("lastUpdateTimeLatest", 0);
        // The same rules as above, with the 5-hour interval and a separate timestamp.
        if (forceUpdate || lastUpdateLatest == 0 || (System.currentTimeMillis() - lastUpdateLatest) > LATEST_UPDATE_INTERVAL) {
            // download latest
            SharedPreferences.Editor settingsEditor = settings.edit();

            SharedPreferences songsSettings = context.getSharedPreferences(PLAYLIST_SONGS_FILE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor songsEditor = songsSettings.edit();

            String playlistInfo = InternetUtilityClass.getPageContent(LATEST_PLAYLISTS_URL.replace("@secret@", SecretBuilder.build()));
            try {
                JSONArray jsonArray = new JSONArray(playlistInfo);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    // Stored under positional "latestPlaylist" keys, which getPublicPlaylistList
                    // reads for the LATEST type.
                    settingsEditor.putString("latestPlaylist" + i, jsonObject.toString());
                    songsEditor.putString(jsonObject.optString("ID"), jsonObject.optString("SONG_JSON"));
                }
            } catch (Exception e) {
            }
            // As above, written even if the download failed.
            settingsEditor.putLong("lastUpdateTimeLatest", System.currentTimeMillis());
            settingsEditor.apply();
            songsEditor.apply();
        }

        // Runs on every call, whether or not a download happened; it acts only when the latest
        // section is empty.
        populateLatestPlaylists(context);

        // A forced refresh also refreshes every favourite on a new thread, refilling the favourite
        // song lists that the clear above removed.
        if (forceUpdate) {
            new Thread(new Runnable() {
                public void run() {
                    // launching update in a separate thread
                    updateFavouritePlaylistInfo(context, true);
                }
            }).start();
        }

    }

    /**
     * Get 5 random songs from downloaded public playlists and add them to the latest section.
     * Procedure occurs only when the latest section is empty
     *
     * @param context
     */
    private static void populateLatestPlaylists(Context context) {
        // Starts the background work only when LatestSongsHandler reports no latest playlists at
        // all.
        if (LatestSongsHandler.getLatestPlaylists(context).size() == 0) {
            // make this operation only when there are no latest playlists
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Reads from the info file filled by updatePlaylistFromServer, which also
                    // holds timestamps, flags and favourites.
                    SharedPreferences settings = context.getSharedPreferences(PLAYLIST_INFO_FILE_NAME, Context.MODE_PRIVATE);
                    PlaylistSearchDownloader playlistSearchDownloader = new PlaylistSearchDownloader();
                    // Every key in the file is a candidate, including timestamp and flag keys;
                    // those fail inside the try below and are skipped.
                    Object[] keys = settings.getAll().keySet().toArray();
                    // Makes five attempts. A failed attempt is skipped, not retried, so fewer than
                    // five songs may be saved.
                    for (int i = 0; i < 5; i++) {
                        String key = "favourite";
                        // Redraws while the key starts with "favourite", which excludes
                        // "favourite-<id>" entries. "isUpdatedFavourite-" keys pass this test, but
                        // getString on their boolean values throws inside the try.
                        while (key.startsWith("favourite")) {
                            // get a random key
                            Random random = new Random();
                            int index = random.nextInt(keys.length);
                            key = keys[index].toString();
                        }
                        try {
                            // A key whose value is not a JSON object, such as a timestamp, ends
                            // this attempt through the catch.
                            JSONObject jsonObject = new JSONObject(settings.getString(key, ""));

                            // Downloads the playlist's songs through PlaylistSearchDownloader
                            // rather than using the cached song JSON.
                            List<SongChartBean> songChartBeans = playlistSearchDownloader.getPlaylistSong(jsonObject.getString("ID"));
                            Random random = new Random();
                            // An empty song list makes nextInt(0) throw, which ends this attempt.
                            int songIndex = random.nextInt(songChartBeans.size());
                            SongChartBean song = songChartBeans.get(songIndex);

                            // create songInfo
                            SongInfo songInfo = new SongInfo();
                            songInfo.setArtist(song.getArtist());
                            songInfo.setSong(song.getSong());
                            songInfo.setUrl(song.getLink());
                            songInfo.setImageUrl(song.getImageUrl());
                            songInfo.setSocialUser(song.getArtist());
                            songInfo.setSocialTitle(song.getSong());
                            // The link is stored twice, separated by a space, so the first token
                            // of getLinks equals the link; isSongPresentInPlaylist compares
                            // against that first token.
                            songInfo.setLinks(song.getLink() + " " + song.getLink());
                            // Songs taken from public playlists are marked as not downloadable.
                            songInfo.setDownloadable(false);

                            // create playlistbean
                            PlaylistBean bean = new PlaylistBean();
                            bean.setId(jsonObject.getString("ID"));
                            bean.setImageUrl(jsonObject.optString("PLAYLIST_IMAGE"));
                            bean.setName(jsonObject.getString("NAME"));
                            bean.setPlaylistVisibilityType(PlaylistVisibilityType.PUBLIC);
                            bean.setUsername(jsonObject.getString("USER"));
                            // getString and getInt throw when ID, NAME, USER or NUMBER_OF_SONGS is
                            // missing, ending the attempt, while the counters and image fall back
                            // to defaults.
                            bean.setNumberOfSongs(jsonObject.getInt("NUMBER_OF_SONGS"));
                            bean.setPersonalPlaylist(false);
                            bean.setListenings(jsonObject.optInt("LISTEN_COUNTER", 0));
                            bean.setFollowings(jsonObject.optInt("FOLLOW_COUNTER", 0));
                            try {
                                // TAGS is expected to be a JSON array of objects with a "name"
                                // field; a parse failure only leaves the tag list empty.
                                JSONArray jsonArray = new JSONArray(jsonObject.optString("TAGS"));
                                for (int ii = 0; ii < jsonArray.length(); ii++) {
                                    bean.getTagList().add(jsonArray.optJSONObject(ii).optString("name"));
                                }
                            } catch (Exception e) {
                            }

                            // Sets the shared playlist selection to a chart of type PLAYLIST with
                            // this bean, before the song is saved; after the loop the singleton
                            // holds the last playlist that got this far.
                            CrossApplicationReferencesSingleton.getInstance().setLastPlaylistType(PlaylistType.CHART);
                            CrossApplicationReferencesSingleton.getInstance().setSelectedChartType(ChartType.PLAYLIST);

                            CrossApplicationReferencesSingleton.getInstance().setPlaylistBean(bean);

                            // save a random song for latest
                            Random rand = new Random();
                            // The song id is an arbitrary random int and may be negative.
                            int songId = rand.nextInt();
                            LatestSongsHandler.saveSong(songId, songInfo, context);
                        } catch (Exception e) {
                        }
                    }
                    // Called once after all five attempts, from this background thread.
                    CrossApplicationReferencesSingleton.getInstance().getMainActivity().refreshLatestSongsAndPlaylistsSection();
                }
            }).start();

        }
    }

    /**
     * Get list of downloaded playlist info filtered by type
     *
     * @param context
     * @param type
     * @return list of filtered PlaylistBean
     */
    public static List<PlaylistBean> getPublicPlaylistList(Context context, PublicPlaylistType type) {
        // Any type other than TRENDY or LATEST reads the top list.
        SharedPreferences settings = context.getSharedPreferences(PLAYLIST_INFO_FILE_NAME, Context.MODE_PRIVATE);
        String settingPrepend = "topPlaylist";
        switch (type) {
            case TRENDY:
                settingPrepend = "trendyPlaylist";
                break;
            case LATEST:
                settingPrepend = "latestPlaylist";
                break;
            default:
                break;
        }

        // create playlist bean list
        List<PlaylistBean> playlistBeanList = new ArrayList<PlaylistBean>();
        int i = 0;
        // Reads consecutive positional keys from 0 and stops at the first index that is missing; a
        // malformed entry at an index is skipped, but reading goes on.
        while (settings.contains(settingPrepend + i)) {
            try {
                PlaylistBean bean = new PlaylistBean();
                final JSONObject jsonObject = new JSONObject(settings.getString(settingPrepend + i, ""));
                bean.setId(jsonObject.optString("ID"));
                bean.setName(jsonObject.optString("NAME"));
                bean.setPersonalPlaylist(false);
                bean.setLastUpdateDate(jsonObject.optString("LAST_UPDATE_DATE"));
                bean.setUsername(jsonObject.optString("USER"));
                bean.setListenings(jsonObject.optInt("LISTEN_COUNTER", 0));
                bean.setFollowings(jsonObject.optInt("FOLLOW_COUNTER", 0));
                // Unlike the user's own playlists, the cover comes from the server's
                // PLAYLIST_IMAGE field instead of a random song image.
                bean.setImageUrl(jsonObject.optString("PLAYLIST_IMAGE"));
                bean.setNumberOfSongs(jsonObject.optInt("NUMBER_OF_SONGS", 0));
                try {
                    // Tags are taken from the "name" field of each object in the TAGS array; a
                    // parse failure only leaves the tag list empty.
                    JSONArray jsonArray = new JSONArray(jsonObject.optString("TAGS"));
                    for (int ii = 0; ii < jsonArray.length(); ii++) {
                        bean.getTagList().add(jsonArray.optJSONObject(ii).optString("name"));
                    }
                } catch (Exception e) {
                }
                playlistBeanList.add(bean);
            } catch (Exception e) {
            }

            i++;
        }
        return playlistBeanList;
    }

    /**
     * Get Public playlist songs from preferences
     *
     * @param context
     * @param playlistId
     * @return SongChartBean List
     */
    public static List<SongChartBean> getPublicPlaylistSongs(Context context, String playlistId) {
        // An id with no cached songs gives an empty string, which makes the parse throw, so the
        // result is an empty list.
        SharedPreferences settings = context.getSharedPreferences(PLAYLIST_SONGS_FILE_NAME, Context.MODE_PRIVATE);
        List<SongChartBean> songChartBeans = new ArrayList<SongChartBean>();
        try {
            JSONArray jsonArray = new JSONArray(settings.getString(playlistId, ""));
            for (int i = 0; i < jsonArray.length(); i++) {
                SongChartBean songChartBean = new SongChartBean();
                // The fields mirror getPlaylistSongs, so public and user songs produce the same
                // bean shape.
                songChartBean.setArtist(jsonArray.optJSONObject(i).optString("artist"));
                songChartBean.setSong(jsonArray.optJSONObject(i).optString("song"));
                songChartBean.setLink(jsonArray.optJSONObject(i).optString("songUrl"));
                songChartBean.setImageUrl(jsonArray.optJSONObject(i).optString("imageUrl"));
                songChartBeans.add(songChartBean);
            }
        } catch (Exception e) {
        }
        return songChartBeans;
    }

    /**
     * save the list of songs for a specific playlist
     *
     * @param context
     * @param playlistId
     * @param playListSongJson
     */
    public static void savePlaylistSongs(Context context, String playlistId, String playListSongJson) {
        SharedPreferences settings = context.getSharedPreferences(PLAYLIST_SONGS_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor songsEditor = settings.edit();
        // Overwrites any cached list for this id, including one written by a refresh.
        songsEditor.putString(playlistId, playListSongJson);
        songsEditor.apply();
    }

    /**
     * Get all the local saved playlist in a Json Array format
     *
     * @param context
     * @return local playlist in JSONArray
     */
    public static JSONArray getAllPlaylistJsonFormat(Context context) {
        PlaylistDbSingleton dbSingleton = PlaylistDbSingleton.getInstance(context);
        SQLiteDatabase db = dbSingleton.getDatabase();
        // Reads every row of every type; no filter or ordering applies.
        Cursor cursor = db.query("PLAYLIST", new String[]{"ID", "NAME", "TYPE", "VSB_TYP", "SONG_JSON", "CREATION_DATE"}, null, new String[]{}, null, null, null);
        JSONArray jsonArray = new JSONArray();
        while (cursor.moveToNext()) {
            JSONObject jsonObject = new JSONObject();
            // Each column name becomes a key and each value its text, giving objects such as
            // {"ID":...,"NAME":...,"TYPE":...}, the shape that importPlaylistsFromJson reads.
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                try {
                    // put with a null value removes the key in org.json, so a NULL column is
                    // simply absent from the object.
                    jsonObject.put(cursor.getColumnName(i), cursor.getString(i));
                } catch (JSONException e) {
                }
            }
            jsonArray.put(jsonObject);
        }
        cursor.close();
        return jsonArray;
    }

    /**
     * Import playlist from json onto the local database of the app
     *
     * @param context
     * @param jsonArray
     */
    public static void importPlaylistsFromJson(Context context, JSONArray jsonArray) {
        PlaylistDbSingleton dbSingleton = PlaylistDbSingleton.getInstance(context);
        SQLiteDatabase db = dbSingleton.getDatabase();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                String playlistName = jsonArray.optJSONObject(i).optString("NAME");
                // A TYPE that is not a PlaylistFilterType name throws, and only that entry is
                // skipped.
                PlaylistFilterType fileterType = PlaylistFilterType.valueOf(jsonArray.optJSONObject(i).optString("TYPE"));
                // Duplicates are detected by name and type, not by ID, so an entry whose name
                // already exists with the same type is not imported.
                boolean alreadyPresent = isPlaylistAlreadyPresent(context, playlistName, fileterType == PlaylistFilterType.LOCAL);
                if (!alreadyPresent) {
                    // transform playlist information in json format into db values
                    String id = jsonArray.optJSONObject(i).optString("ID");
                    // Defaults to PRIVATE when neither the VSB_TYP nor the VISIBILITY_TYPE key is
                    // present.
                    PlaylistVisibilityType visibilityType = PlaylistVisibilityType.PRIVATE;
                    if (jsonArray.optJSONObject(i).has("VSB_TYP")) {
                        visibilityType = PlaylistVisibilityType.valueOf(jsonArray.optJSONObject(i).optString("VSB_TYP"));
                    } else if (jsonArray.optJSONObject(i).has("VISIBILITY_TYPE")) {
                        visibilityType = PlaylistVisibilityType.valueOf(jsonArray.optJSONObject(i).optString("VISIBILITY_TYPE"));
                    }
                    String jsonValue = jsonArray.optJSONObject(i).optString("SONG_JSON");

                    // Keeps the imported CREATION_DATE instead of datetime(), so restored
                    // playlists keep their original order.
                    db.execSQL("INSERT INTO PLAYLIST (ID, NAME, TYPE, VSB_TYP, CREATION_DATE, SONG_JSON) VALUES (?, ?, ?, ?, ?, ?)",
                            new Object[]{id, playlistName, fileterType, visibilityType,
                                    jsonArray.optJSONObject(i).optString("CREATION_DATE"), jsonValue
                            });
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Add a favourite playlist.
     * First thread mark the favourite's ID as so and send a tick to do the counter in the server,
     * then retrieve playlist information
     *
     * @param context
     * @param playlistBean
     */
    public static void addFavouritePlaylist(Context context, final PlaylistBean playlistBean) {
        // save the new favourite playlist into a list
        final List<String> favourites = getFavouritePlaylistIds(context);
        // The duplicate check happens on the caller's thread; the list is changed and saved on the
        // new thread.
        if (!favourites.contains(playlistBean.getId())) {
            try {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            favourites.add(playlistBean.getId());
                            // Saved before any network call, so the favourite is recorded even if
                            // the requests below fail.
                            saveFavouritePlaylistIds(context, favourites);

                            // increment the followers of the playlist
                            String url = FOLLOWERS_URL.replace("@secret@", SecretBuilder.build()).replace("@playlistID@", playlistBean.getId());
                            // Counts the new follower on the server.
                            InternetUtilityClass.sendPut(url, "");

                            Thread.sleep(500); // just give a gap between above call and the one below.
                            // retrieve the playlist information
                            String infoUrl = PLAYLIST_INFO_URL.replace("@secret@", SecretBuilder.build()).replace("@playlistID@", playlistBean.getId());
                            String playlistInfoString = InternetUtilityClass.getPageContent(infoUrl);
                            // The info response is Base64 text of compressed JSON; a decode
                            // failure ends the thread through the catch, after the id was already
                            // saved.
                            playlistInfoString = StringUtilities.decompress(Base64.decode(playlistInfoString, Base64.DEFAULT));

                            SharedPreferences settings = context.getSharedPreferences(PLAYLIST_INFO_FILE_NAME, Context.MODE_PRIVATE);
                            SharedPreferences.Editor settingsEditor = settings.edit();
                            // Stores the full info object and starts with the updated flag false,
                            // since the copy was just fetched.
                            settingsEditor.putString("favourite-" + playlistBean.getId(), playlistInfoString);
                            settingsEditor.putBoolean("isUpdatedFavourite-" + playlistBean.getId(), false);
                            settingsEditor.apply();

                            SharedPreferences songsSettings = context.getSharedPreferences(PLAYLIST_SONGS_FILE_NAME, Context.MODE_PRIVATE);
                            SharedPreferences.Editor songsEditor = songsSettings.edit();
                            // Caches the songs under the playlist id, the same key that
                            // getPublicPlaylistSongs reads.
                            songsEditor.putString(playlistBean.getId(), new JSONObject(playlistInfoString).optString("SONG_JSON"));
                            songsEditor.apply();
                        } catch (Exception e) {
                        }
                    }
                }).start();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Get the list of saved favourite playlist.
     *
     * @param context
     * @return PlaylistBean List
     */
    public static List<PlaylistBean> getFavouritePlaylistList(Context context) {
        // Built from the ids plus the cached "favourite-<id>" info; an id with no cached info, for
        // example while addFavouritePlaylist is still running, is skipped.
        List<PlaylistBean> favouritePlaylist = new ArrayList<PlaylistBean>();

        // retrieve ids
        List<String> favouriteItems = getFavouritePlaylistIds(context);

        if (favouriteItems != null && favouriteItems.size() > 0) {
            SharedPreferences settings = context.getSharedPreferences(PLAYLIST_INFO_FILE_NAME, Context.MODE_PRIVATE);

            for (String favourite : favouriteItems) {
                // transform from json format to list
                try {
                    PlaylistBean bean = new PlaylistBean();
                    // A missing entry gives an empty string; the parse then throws and the catch
                    // skips this id.
                    JSONObject jsonObject = new JSONObject(settings.getString("favourite-" + favourite, ""));
                    bean.setId(jsonObject.optString("ID"));
                    bean.setName(jsonObject.optString("NAME"));
                    bean.setPersonalPlaylist(false);
                    bean.setLastUpdateDate(jsonObject.optString("LAST_UPDATE_DATE"));
                    bean.setUsername(jsonObject.optString("USER"));
                    bean.setListenings(jsonObject.optInt("LISTEN_COUNTER", 0));
                    bean.setFollowings(jsonObject.optInt("FOLLOW_COUNTER", 0));
                    // Shows whether updateFavouritePlaylistInfo saw changed songs that
                    // refreshUpdatedPlaylist has not yet cleared.
                    bean.setUpdated(settings.getBoolean("isUpdatedFavourite-" + favourite, false));
                    try {
                        JSONArray jsonArray = new JSONArray(jsonObject.optString("SONG_JSON"));
                        bean.setNumberOfSongs(jsonArray.length());
                        int i = 0;
                        // Same random-image retry as extractPlaylistRandomImage: up to 20 draws
                        // while the image is null, empty or "null".
                        while ((bean.getImageUrl() == null || bean.getImageUrl().equals("") || bean.getImageUrl().equals("null")) && i < 20) {
                            // pick a random song image, retrying while it is empty
                            Random rand = new Random();
                            bean.setImageUrl(jsonArray.optJSONObject(rand.nextInt(jsonArray.length())).optString("imageUrl"));
                            i++;
                        }
                    } catch (Exception e) {
                    }
                    try {
                        JSONArray jsonArray = new JSONArray(jsonObject.optString("TAGS"));
                        for (int ii = 0; ii < jsonArray.length(); ii++) {
                            bean.getTagList().add(jsonArray.optJSONObject(ii).optString("name"));
                        }
                    } catch (Exception e) {
                    }
                    // Added even when the songs or tags fail to parse, so the playlist still
                    // appears with defaults for those fields.
                    favouritePlaylist.add(bean);
                } catch (Exception e) {
                }
            }
        }

        // Orders by LAST_UPDATE_DATE compared as text, with t1 compared against the first
        // argument, which gives descending order: newest first when the dates share one sortable
        // format.
        Collections.sort(favouritePlaylist, new Comparator<PlaylistBean>() {
            @Override
            public int compare(PlaylistBean playlistBean, PlaylistBean t1) {
                return t1.getLastUpdateDate().compareTo(playlistBean.getLastUpdateDate());
            }
        });
        return favouritePlaylist;
    }

    /**
     * Remove a favourite playlist
     *  @param context
     * @param playlistId
     */
    public static void removeFavouritePlaylist(Context context, String playlistId) {
        // remove a favourite playlist from playlist
        List<String> favourites = getFavouritePlaylistIds(context);
        // Only the id list changes; the cached info, the flag and the songs for that id stay in
        // the preference files.
        favourites.remove(playlistId);
        saveFavouritePlaylistIds(context, favourites);
    }

    /**
     * Check if playlist with a specific playlistid is already in favourite list or not
     *
     * @param context
     * @param playlistId
     * @return true if already in favourite list
     */
    public static boolean isPlaylistInFavourites(final Context context, final String playlistId) {
        // Reads the id list from storage on every call; no copy is held in memory.
        List<String> favourites = getFavouritePlaylistIds(context);
        return favourites.contains(playlistId);
    }

    /**
     * Retrieve the list of favourite playlist IDs from file or preferences
     *
     * @param context
     * @return list os strings corresponding to playlist IDs
     */
    private static List<String> getFavouritePlaylistIds(final Context context) {
        List<String> favourites = new ArrayList<String>();
        try {
            // Reads the external file first. Any exception, such as a missing file, switches to
            // the preferences fallback, while an existing empty file yields an empty list.
            String filePath = Environment.getExternalStorageDirectory().toString() + "/" + context.getString(R.string.app_name) + "/" + FAVOURITE_PLAYLIST_FILE_NAME;
            BufferedReader bufferedWriter = new BufferedReader(new FileReader(filePath));
            String str = "";
            // Ids already seen are skipped, so a duplicated line is returned once.
            while ((str = bufferedWriter.readLine()) != null) {
                if (!favourites.contains(str))
                    favourites.add(str);
            }
            bufferedWriter.close();
        } catch (Exception e) {
            // fallback on settings
            SharedPreferences settings = context.getSharedPreferences(FAVOURITE_PLAYLIST_PREF_FILE_NAME, Context.MODE_PRIVATE);
            // The fallback ids are the keys of the preference file; their empty values are
            // ignored.
            favourites.addAll(settings.getAll().keySet());
        }
        return favourites;
    }

    /**
     * Save the list of favourite playlist id on corresponding preference file or external file
     *
     * @param context
     * @param favourites
     */
    private static void saveFavouritePlaylistIds(final Context context, final List<String> favourites) {
        try {
            String filePath = Environment.getExternalStorageDirectory().toString() + "/" + context.getString(R.string.app_name) + "/" + FAVOURITE_PLAYLIST_FILE_NAME;
            // Creates the app-named directory first so that the FileWriter below can create the
            // file.
            File dir = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name));
            if (!dir.exists()) { // create the directory if does not exists
                dir.mkdirs();
            }
            // FileWriter truncates the file, so the whole list is rewritten on each save.
            FileWriter fileWriter = new FileWriter(filePath);
            BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
            for (String playlistId : favourites)
                bufferedWriter.write(playlistId + "\n");
            bufferedWriter.close();

        } catch (Exception e) {
            // fallback on setting
            SharedPreferences settings = context.getSharedPreferences(FAVOURITE_PLAYLIST_PREF_FILE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // Cleared first so that removed ids disappear; the preferences are rewritten only when
            // the file write failed.
            editor.clear(); // remove old items
            for (String playlistId : favourites) {
                editor.putString(playlistId, "");
            }
            editor.apply();

        }
    }

    /**
     * Update information of favourite list. Updates are taking place at most once per day unless forced.
     *
     * @param context
     * @param ignoreOptimisation
     */
    public static void updateFavouritePlaylistInfo(Context context, boolean ignoreOptimisation) {
        SharedPreferences settings = context.getSharedPreferences(PLAYLIST_INFO_FILE_NAME, Context.MODE_PRIVATE);
        // Uses its own "lastUpdateTimeFavourites" timestamp with the 24-hour window;
        // ignoreOptimisation skips the check.
        long lastUpdateInfo = settings.getLong("lastUpdateTimeFavourites", 0);
        if (ignoreOptimisation || lastUpdateInfo == 0 || (System.currentTimeMillis() - lastUpdateInfo) > UPDATE_INTERVAL) {
            List<String> favourites = getFavouritePlaylistIds(context);

            SharedPreferences.Editor settingsEditor = settings.edit();
            SharedPreferences songsSettings = context.getSharedPreferences(PLAYLIST_SONGS_FILE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor songsEditor = songsSettings.edit();

            // cycling on favourite playlist and update each one of them
            for (String favourite : favourites) {
                // Makes one request per favourite, one after another, on the caller's thread.
                String infoUrl = PLAYLIST_INFO_URL.replace("@secret@", SecretBuilder.build()).replace("@playlistID@", favourite);
                String playlistInfoString = InternetUtilityClass.getPageContent(infoUrl);
                // A body that is not Base64 leaves this favourite unrefreshed; the others still are.
                try {
                    playlistInfoString = StringUtilities.decompress(Base64.decode(playlistInfoString, Base64.DEFAULT));
                } catch (Exception e) {
                    continue;
                }

                // if there are updates of the playlist just mark it as so.
                try {
                    // Compares the old and new SONG_JSON after parsing with Gson, so only a change
                    // in content, not formatting, sets the flag. With no previous entry the parse
                    // throws, and the flag is left as it was.
                    String oldInfo = settings.getString("favourite-" + favourite, "");
                    JsonParser parser = new JsonParser();
                    JsonElement oldElement = parser.parse(new JSONObject(oldInfo).optString("SONG_JSON"));
                    JsonElement newElement = parser.parse(new JSONObject(playlistInfoString).optString("SONG_JSON"));
                    if (!oldElement.equals(newElement)) {
                        // Set only to true here; it stays true until refreshUpdatedPlaylist clears
                        // it.
                        settingsEditor.putBoolean("isUpdatedFavourite-" + favourite, true);
                    }
                } catch (Exception e) {
                }

                // push new favourite class and songs
                try {
                    // The new info replaces the old even when the songs were unchanged.
                    settingsEditor.putString("favourite-" + favourite, playlistInfoString);
                    songsEditor.putString(favourite, new JSONObject(playlistInfoString).optString("SONG_JSON"));
                } catch (Exception e) {
                }
            }

            // Set even if some favourites failed, so they are retried only in the next window or
            // on a forced call.
            settingsEditor.putLong("lastUpdateTimeFavourites", System.currentTimeMillis());
            settingsEditor.apply();
            songsEditor.apply();
        }
    }

    /**
     * call this method whenever you see an update on a favourite playlist. It will remove the notification as so.
     *
     * @param context
     * @param playlistID
     */
    public static void refreshUpdatedPlaylist(Context context, String playlistID) {
        SharedPreferences settings = context.getSharedPreferences(PLAYLIST_INFO_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor settingsEditor = settings.edit();
        // Clears the flag that getFavouritePlaylistList exposes through setUpdated.
        settingsEditor.putBoolean("isUpdatedFavourite-" + playlistID, false);
        settingsEditor.apply();
    }

    // --------------------------------
// Methods used in Backup and Restore
// --------------------------------
// This code will have methods needs to do backup and restore functionality
    public static String getFavouritePlaylistString(Context context) {
        // Joins the ids with a newline after each one, for example ids a and b give "a\nb\n", the
        // format importFavouritePlayliyst splits.
        StringBuilder playlistIds = new StringBuilder();
        for (String id : getFavouritePlaylistIds(context)) {
            playlistIds.append(id).append("\n");
        }
        return playlistIds.toString();
    }

    public static void importFavouritePlayliyst(String favouriteString, final Context context) {
        // String.split drops trailing empty strings, so the final newline adds no empty id.
        String[] playlistIds = favouriteString.split("\n");
        List<String> favourites = getFavouritePlaylistIds(context);
        for (String id : playlistIds) {
            // Merges with the existing favourites and skips ids that are already present.
            if (!favourites.contains(id))
                favourites.add(id);
        }

        // Saved before the refresh thread starts, so that the refresh sees the merged list.
        saveFavouritePlaylistIds(context, favourites);

        // start and async task
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A forced refresh fetches info for every favourite, including the imported ones.
                updateFavouritePlaylistInfo(context, true);
            }
        }).start();
    }

    /**
     * Fetches one playlist's info synchronously on the caller's thread. A body that is not valid
     * Base64 makes Base64.decode throw IllegalArgumentException here, outside the try, so the
     * caller receives the exception rather than an empty bean.
     */
    public static PlaylistBean getPlaylistInfo(String playlistId) {
        String infoUrl = PLAYLIST_INFO_URL.replace("@secret@", SecretBuilder.build()).replace("@playlistID@", playlistId);
        String playlistInfoString = InternetUtilityClass.getPageContent(infoUrl);
        playlistInfoString = StringUtilities.decompress(Base64.decode(playlistInfoString, Base64.DEFAULT));

        PlaylistBean bean = new PlaylistBean();

        try {
            // Fields are read with defaults, so missing keys give empty strings or zero counters.
            JSONObject jsonObject = new JSONObject(playlistInfoString);
            bean.setId(jsonObject.optString("ID"));
            bean.setName(jsonObject.optString("NAME"));
            bean.setPersonalPlaylist(false);
            bean.setLastUpdateDate(jsonObject.optString("LAST_UPDATE_DATE"));
            bean.setUsername(jsonObject.optString("USER"));
            bean.setListenings(jsonObject.optInt("LISTEN_COUNTER", 0));
            bean.setFollowings(jsonObject.optInt("FOLLOW_COUNTER", 0));
            try {
                JSONArray jsonArray = new JSONArray(jsonObject.optString("SONG_JSON"));
                bean.setNumberOfSongs(jsonArray.length());
                int i = 0;
                // Same random-image retry as in getFavouritePlaylistList.
                while ((bean.getImageUrl() == null || bean.getImageUrl().equals("") || bean.getImageUrl().equals("null")) && i < 20) {
                    // pick a random song image, retrying while it is empty
                    Random rand = new Random();
                    bean.setImageUrl(jsonArray.optJSONObject(rand.nextInt(jsonArray.length())).optString("imageUrl"));
                    i++;
                }
            } catch (Exception e) {
            }
            // A TAGS parse failure exits through the outer catch after the other fields are set,
            // so the bean is returned without tags.
            JSONArray jsonArray = new JSONArray(jsonObject.optString("TAGS"));
            for (int ii = 0; ii < jsonArray.length(); ii++) {
                bean.getTagList().add(jsonArray.optJSONObject(ii).optString("name"));
            }
        } catch (Exception e) {
        }

        return bean;
    }

    public static void updatePersonalPlaylistsFromServer(Context context) {

        // get last update time
        SharedPreferences settings = context.getSharedPreferences(PLAYLIST_INFO_FILE_NAME, Context.MODE_PRIVATE);
        long lastUpdateInfo = settings.getLong("lastUpdateTimePersonalPlaylists", 0);
        // Runs only when no timestamp is stored or 75 hours have passed; no argument can force it.
        if (lastUpdateInfo == 0 || (System.currentTimeMillis() - lastUpdateInfo) > LOCAL_PLAYLIST_UPDATE_INTERVAL) {

            // getting all the playlist from database
            PlaylistDbSingleton dbSingleton = PlaylistDbSingleton.getInstance(context);
            final SQLiteDatabase db = dbSingleton.getDatabase();
            // Visits every row of the table, newest first.
            Cursor cursor = db.query("PLAYLIST", new String[]{"ID", "NAME", "VSB_TYP", "SONG_JSON", "CREATION_DATE", "TYPE"}, "", new String[]{}, null, null, "CREATION_DATE DESC");

            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndexOrThrow("ID"));
                PlaylistVisibilityType type = PlaylistVisibilityType.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("VSB_TYP")));
                PlaylistFilterType filterType = PlaylistFilterType.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("TYPE")));
                // if public try to update song list from server if not found use the one in the local db
                boolean foundSongs = false;
                // Public playlists take their song list from the server when it can be fetched;
                // only private ones, or public ones whose fetch fails, go through the validity
                // check below.
                if (type == PlaylistVisibilityType.PUBLIC) {
                    try {
                        // try getting info from server
                        String infoUrl = PLAYLIST_SONGS_URL.replace("@secret@", SecretBuilder.build()).replace("@playlistId@", URLEncoder.encode(id, "UTF-8"));
                        String playlistInfoString = InternetUtilityClass.getPageContent(infoUrl);
                        playlistInfoString = StringUtilities.decompress(Base64.decode(playlistInfoString, Base64.DEFAULT));
                        // Any non-empty body replaces SONG_JSON without further validation.
                        if (playlistInfoString != null && !playlistInfoString.equals("")) {
                            foundSongs = true;
                            try {
                                // update db with the playlist info
                                final String songList = playlistInfoString;
                                db.execSQL("UPDATE PLAYLIST SET SONG_JSON = ? WHERE ID = ?", new String[]{songList, id});
                            } catch (Exception e) {
                            }
                        }
                    } catch (Exception e) {
                        // Any failure in the fetch or decode falls back to the local validity
                        // check.
                        foundSongs = false;
                    }
                }
                if (!foundSongs) {
                    // check the playlist for valid songs
                    try {
                        // jsonArray keeps the stored entries unchanged; the kept songs are copied
                        // from it.
                        JSONArray jsonArray = new JSONArray(cursor.getString(cursor.getColumnIndexOrThrow("SONG_JSON")));
                        // A deep copy, made by round-tripping through text, so the changes below
                        // do not reach jsonArray.
                        JSONArray originalJsonArray = new JSONArray(jsonArray.toString());
                        if (filterType == PlaylistFilterType.LOCAL) {
                            // clear song urls of local playlists before checking
                            for (int i = 0; i < originalJsonArray.length(); i++) {
                                // put with a null value removes the key, so local songs are
                                // checked without their songUrl.
                                originalJsonArray.getJSONObject(i).put("songUrl", null);
                            }
                        }

                        // checking for valid songs
                        JSONArray checkedInfo = SongChecker.checkSongsValidityAndImages(originalJsonArray, true);
                        JSONArray finalSongJson = new JSONArray();
                        // Results are used only when there is one per stored song, so index i
                        // refers to the same song in both arrays; otherwise the row is left
                        // unchanged.
                        if (checkedInfo != null && checkedInfo.length() > 0 && checkedInfo.length() == jsonArray.length()) {
                            for (int i = 0; i < checkedInfo.length(); i++) {
                                // Keeps each valid song with its new image. For example, with
                                // three songs where the second is invalid, two songs are kept,
                                // with their images from the check.
                                if (checkedInfo.getJSONObject(i).getBoolean("valid")) {
                                    // keep songs
                                    JSONObject infoToInsert = new JSONObject(jsonArray.getJSONObject(i).toString());
                                    infoToInsert.put("imageUrl", checkedInfo.getJSONObject(i).getString("imageUrl"));
                                    finalSongJson.put(infoToInsert);
                                }
                            }
                            // A playlist left with no valid songs is deleted instead of being
                            // saved empty.
                            if (finalSongJson.length() == 0) {
                                // delete playlist since it does not contain valid songs
                                deletePlaylist(context, id);
                            } else {
                                // there are valid songs update the json
                                db.execSQL("UPDATE PLAYLIST SET SONG_JSON = ? WHERE ID = ?", new String[]{finalSongJson.toString(), id});
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
            // Closed only after every row has been handled.
            cursor.close();

            // set the time of last update
            SharedPreferences.Editor settingsEditor = settings.edit();
            // Written whether or not any playlist was changed, which starts the next 75-hour
            // window.
            settingsEditor.putLong("lastUpdateTimePersonalPlaylists", System.currentTimeMillis());
            settingsEditor.apply();
        }
    }
}
