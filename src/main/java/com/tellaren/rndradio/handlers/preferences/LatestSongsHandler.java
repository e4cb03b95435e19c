/*
 * Keeps a record of played songs in private SharedPreferences. Each save overwrites a single
 * last-song slot and also adds a JSON history entry keyed by scrobbleTime, stamped with the
 * current wall-clock time. Songs played from a non-personal playlist chart go to a separate
 * playlist store, which also records the playlist's details; all other songs go to the song store.
 * After every save, removeOldElements trims both stores, oldest "time" first. The readers sort
 * entries newest first and delete duplicates from both their result and the stores, so reading
 * history also writes to storage.
 */
package com.tellaren.rndradio.handlers.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.tellaren.rndradio.beans.LatestElementBean;
import com.tellaren.rndradio.beans.PlaylistBean;
import com.tellaren.rndradio.beans.SongInfo;
import com.tellaren.rndradio.enums.ChartType;
import com.tellaren.rndradio.enums.PlaylistType;
import com.tellaren.rndradio.enums.PlaylistVisibilityType;
import com.tellaren.rndradio.singletons.CrossApplicationReferencesSingleton;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Handles the saving and restoring of the latest played songs
 */
public class LatestSongsHandler {


    /**
     * Preference file holding only the most recent song under the key "song", read back by
     * getLastSong.
     */
    private static final String LAST_SONG_INFO = "lastSongInfo";
    /**
     * Song history store: each key is scrobbleTime as a decimal string, each value a JSON object
     * with seed, time and songInfo.
     */
    private static final String LATEST_SONGS_FILE_NAME = "latestSongs_v3";
    /**
     * Playlist history store, same layout as the song store plus a "playlistInfo" string.
     */
    private static final String PLAYLIST_FILE_NAME = "latestPlaylistInfo_v3";
    /**
     * Upper bound on song-store entries enforced by removeOldElements.
     */
    private static final int HISTORY_SIZE = 15;
    /**
     * Upper bound on playlist-store entries enforced by removeOldElements.
     */
    private static final int PLAYLIST_HISTORY_SIZE = 10;


    /**
     * Saves the last played song
     */
    public static void saveSong(int scrobbleTime, SongInfo songInfo, Context context) {

        // This slot is written on every call, independently of which history store receives the
        // entry below.
        SharedPreferences latestSong = context.getSharedPreferences(LAST_SONG_INFO, Context.MODE_PRIVATE);

        SharedPreferences.Editor latestSongEditor = latestSong.edit();

        latestSongEditor.putString("song", songInfo.getSaveFormat());
        latestSongEditor.apply();




        /*
         *
         * GUARDO UN CAMPIONE DI TUTTE LE CANZONI SALVATE
         *
         */
        JSONObject latestSongJson = null;

        // These three values from the shared singleton decide which history store gets this entry.
        PlaylistType lastPlaylistType = CrossApplicationReferencesSingleton.getInstance().getLastPlaylistType();
        ChartType selectedChartType = CrossApplicationReferencesSingleton.getInstance().getSelectedChartType();
        PlaylistBean latestPlaylist = CrossApplicationReferencesSingleton.getInstance().getPlaylistBean();

        try {
            latestSongJson = new JSONObject();
            // The same scrobbleTime is also the preference key, so saving twice with one
            // scrobbleTime replaces the first entry instead of adding a second.
            latestSongJson.put("seed", scrobbleTime);
            // Ordering and trimming use "time", not "seed".
            latestSongJson.put("time", System.currentTimeMillis());
            latestSongJson.put("songInfo", songInfo.getSaveFormat());
            // The playlist store is used only when all four conditions hold; any personal or
            // missing playlist falls through to the song store.
            if (lastPlaylistType == PlaylistType.CHART && selectedChartType == ChartType.PLAYLIST && latestPlaylist != null && !latestPlaylist.isPersonalPlaylist()) {

                // Five fields, each followed by ";;;", then tags joined with "@@@". For example,
                // name Chill, user u, id 42, 10 followings, 5 listenings and tags a and b give
                // "Chill;;;u;;;42;;;10;;;5;;;a@@@b". getLatestPlaylists splits fields back in this
                // order.
                String playlistInfo = "";
                playlistInfo += latestPlaylist.getName() + ";;;";
                playlistInfo += latestPlaylist.getUsername() + ";;;";
                playlistInfo += latestPlaylist.getId() + ";;;";
                playlistInfo += latestPlaylist.getFollowings() + ";;;";
                playlistInfo += latestPlaylist.getListenings() + ";;;";

                String tagListString = "";
                // If reading the tags fails, the tag string stays empty but the entry is still
                // saved.
                try {
                    for (String tag : latestPlaylist.getTagList()) {
                        if (tagListString.length() > 0)
                            tagListString += "@@@";
                        tagListString += tag;
                    }
                } catch (Exception e) {
                }
                playlistInfo += tagListString;


                latestSongJson.put("playlistInfo", playlistInfo);
                SharedPreferences latestSongs = context.getSharedPreferences(PLAYLIST_FILE_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor latestSongsEditor = latestSongs.edit();
                latestSongsEditor.putString(Integer.toString(scrobbleTime), latestSongJson.toString());
                latestSongsEditor.apply();
            } else {
                SharedPreferences latestSongs = context.getSharedPreferences(LATEST_SONGS_FILE_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor latestSongsEditor = latestSongs.edit();
                latestSongsEditor.putString(Integer.toString(scrobbleTime), latestSongJson.toString());
                latestSongsEditor.apply();
            }

        } catch (Exception e) {
        }

        // Both stores are trimmed on every call, including the one not written this time.
        removeOldElements(context, LATEST_SONGS_FILE_NAME, HISTORY_SIZE);
        removeOldElements(context, PLAYLIST_FILE_NAME, PLAYLIST_HISTORY_SIZE);

    }

    /**
     * Each pass of the while loop scans every entry for the smallest "time" and removes that key.
     * Because apply updates the in-memory preferences at once, getAll shrinks on the next check;
     * for example, 17 songs with a limit of 15 take two passes.
     */
    private static void removeOldElements(Context context, String preferencesFile, int historySize){
        SharedPreferences latestElements = context.getSharedPreferences(preferencesFile, Context.MODE_PRIVATE);



        while(latestElements.getAll().size() > historySize) { //deleting the older song available

            // Starting at Long.MAX_VALUE lets the first parsed time always win the comparison.
            long latestSongTime = Long.MAX_VALUE;
            String key = "";

            for (String currentKey : latestElements.getAll().keySet()) {
                try {
                    // An entry whose JSON or "time" cannot be read is skipped, so it is never
                    // chosen for removal.
                    JSONObject latestSongJson = new JSONObject(latestElements.getString(currentKey, ""));
                    if (latestSongJson.getLong("time") < latestSongTime) {
                        latestSongTime = latestSongJson.getLong("time");
                        key = currentKey;
                    }
                } catch (Exception e) {}
            }

            // The key stays empty when no entry parsed in this pass, and then nothing is removed.
            if (key != null && !key.equals("")) {
                SharedPreferences.Editor latestSongsEditor = latestElements.edit();
                latestSongsEditor.remove(key);
                latestSongsEditor.apply();
            }
        }
    }


    /**
     * Wraps getLatestSongs, so it gets the same newest-first order and the same cleanup writes.
     */
    public static List<LatestElementBean> getLatestSongInfo(Context context) {

        List<SongInfo> latestSongs;
        latestSongs = getLatestSongs(context);

        List<LatestElementBean> result = new ArrayList<>();

        for(SongInfo songInfo : latestSongs) {
            LatestElementBean song = new LatestElementBean();
            song.setSongInfo(songInfo);
            result.add(song);
        }

        return result;
    }

    /**
     * Rebuilds a PlaylistBean for each stored playlist entry, newest first, and drops older
     * entries that share an id. It then adds a trailing explore-more element whenever any entries
     * remain.
     */
    public static List<LatestElementBean> getLatestPlaylists(Context context) {

        List<PlaylistBean> latestPlaylists = new ArrayList<>();
        List<String> latestPlaylistsKeys = new ArrayList<>();
        List<SongInfo> latestPlaylistsSong = new ArrayList<>();

        SharedPreferences latestSongs = context.getSharedPreferences(PLAYLIST_FILE_NAME, Context.MODE_PRIVATE);

        // The loop works on a copy so that removing picked keys never touches the stored
        // preferences.
        Map<String, ?> latestSongsMap = new HashMap<>(latestSongs.getAll());
        // Any parse failure leaves the whole ordering loop; entries collected before it are kept
        // and the rest are skipped.
        try {
            // Selection by maximum: each pass takes the largest remaining time, so times 300, 100
            // and 200 come out as 300, 200, 100.
            while(latestSongsMap.size() > 0) {
                long latestSongTime = 0;
                String key = "";
                for (String currentKey : latestSongsMap.keySet()) {
                    JSONObject latestSongJson = new JSONObject(latestSongs.getString(currentKey, ""));
                    if (latestSongJson.getLong("time") > latestSongTime) {
                        latestSongTime = latestSongJson.getLong("time");
                        key = currentKey;
                    }
                }

                JSONObject latestSongJson = new JSONObject(latestSongs.getString(key, ""));
                SongInfo songInfo = new SongInfo(latestSongJson.getString("songInfo"));

                latestPlaylistsSong.add(songInfo);
                latestPlaylistsKeys.add(key);
                {
                    String playListInfoString = latestSongJson.getString("playlistInfo");
                    PlaylistBean latestPlaylist = new PlaylistBean();

                    latestPlaylist.setName(playListInfoString.split(";;;")[0]);
                    latestPlaylist.setUsername(playListInfoString.split(";;;")[1]);
                    latestPlaylist.setId(playListInfoString.split(";;;")[2]);

                    // Split drops trailing empty strings, so an entry saved with no tags yields
                    // five parts. Reading index 5 then throws, and the inner catch leaves the tag
                    // list empty.
                    if(playListInfoString.split(";;;").length > 3) {
                        latestPlaylist.setFollowings(Integer.parseInt(playListInfoString.split(";;;")[3]));
                        latestPlaylist.setListenings(Integer.parseInt(playListInfoString.split(";;;")[4]));

                        try {
                            for(String tag : playListInfoString.split(";;;")[5].split("@@@"))
                                latestPlaylist.getTagList().add(tag);
                        }catch(Exception e){}

                    }
                    // Restored playlists are always marked non-personal and public, matching the
                    // only case saveChart's counterpart in saveSong stores.
                    latestPlaylist.setPersonalPlaylist(false);
                    latestPlaylist.setPlaylistVisibilityType(PlaylistVisibilityType.PUBLIC);
                    latestPlaylists.add(latestPlaylist);
                }

                latestSongsMap.remove(key);

            }
        }catch(Exception e){
        }

        // PULIZIA PLAYLIST DOPPIE //

        for(int i = 0; i < latestPlaylists.size(); i++) {
            // Lower indexes are newer, so for a repeated id the newest entry survives and older
            // ones are deleted from storage. The three parallel lists shrink at the same index to
            // stay aligned, and j-- rechecks the element that shifted into j.
            for(int j = i + 1; j < latestPlaylists.size(); j++) {

                if(latestPlaylists.get(i).getId().equals(latestPlaylists.get(j).getId())) {

                    SharedPreferences.Editor latestSongsEditor = latestSongs.edit();
                    latestSongsEditor.remove(latestPlaylistsKeys.get(j));
                    latestSongsEditor.apply();

                    latestPlaylistsSong.remove(j);
                    latestPlaylistsKeys.remove(j);
                    latestPlaylists.remove(j);

                    j--;
                }
            }
        }

        List<LatestElementBean> result = new ArrayList<>();

        for(int i = 0; i < latestPlaylistsSong.size(); i++) {
            LatestElementBean song = new LatestElementBean();
            song.setSongInfo(latestPlaylistsSong.get(i));
            song.setPlaylistBean(latestPlaylists.get(i));
            song.setPlaylistType(PlaylistType.CHART);

            result.add(song);

        }


        // The explore-more marker carries no song or playlist and is added only when at least one
        // playlist exists, always last.
        if(result.size() > 0) {
            LatestElementBean exploreMorePlaylists = new LatestElementBean();
            exploreMorePlaylists.setExploreMorePlaylistButton(true);
            result.add(exploreMorePlaylists);
        }

        return result;

    }

    /**
     * Gets the last played songs
     */
    public static List<SongInfo> getLatestSongs(Context context) {



        //2) Getto le ultime canzoni riprodotte e le aggiungio
        List<SongInfo> latestSongsInfo = new ArrayList<>();


        // Returns song-store entries newest first after removing stale local files and repeated
        // artist/song pairs, deleting those entries from storage as well.
        SharedPreferences latestSongs = context.getSharedPreferences(LATEST_SONGS_FILE_NAME, Context.MODE_PRIVATE);

        // A copy again, so picking keys off one by one leaves the preferences untouched.
        Map<String, ?> latestSongsMap = new HashMap<>(latestSongs.getAll());

        List<String> latestSongKeys = new ArrayList<>();
        try {
            // Same selection by maximum "time" as getLatestPlaylists; the first parse failure
            // stops ordering.
            while(latestSongsMap.size() > 0) {
                long latestSongTime = 0;
                String key = "";
                for (String currentKey : latestSongsMap.keySet()) {
                    JSONObject latestSongJson = new JSONObject(latestSongs.getString(currentKey, ""));
                    if (latestSongJson.getLong("time") > latestSongTime) {
                        latestSongTime = latestSongJson.getLong("time");
                        key = currentKey;
                    }
                }

                JSONObject latestSongJson = new JSONObject(latestSongs.getString(key, ""));
                SongInfo songInfo = new SongInfo(latestSongJson.getString("songInfo"));

                latestSongsInfo.add(songInfo);
                latestSongKeys.add(key);

                latestSongsMap.remove(key);

            }
        }catch(Exception e){}

        // Removes local songs whose file no longer exists
        for(int i = 0; i < latestSongsInfo.size(); i++)
            if(latestSongsInfo.get(i).isLocalFile() && !(new File(latestSongsInfo.get(i).getUrl())).exists()) {
                // A local song whose file path no longer exists is removed from storage and from
                // both lists; i-- rechecks the shifted element.
                SharedPreferences.Editor latestSongsEditor = latestSongs.edit();
                latestSongsEditor.remove(latestSongKeys.get(i));
                latestSongsEditor.apply();

                latestSongsInfo.remove(i);
                latestSongKeys.remove(i);

                i--;
            }


        //PULIZIA CANZONI DOPPIE

        for(int i = 0; i < latestSongsInfo.size(); i++)
            for(int j = i + 1; j < latestSongsInfo.size(); j++)
                if(latestSongsInfo.get(i).getArtist().equals(latestSongsInfo.get(j).getArtist()) && latestSongsInfo.get(i).getSong().equals(latestSongsInfo.get(j).getSong())) {

                    // Duplicates match on exact, case-sensitive artist and song; the newer one at
                    // the lower index is kept.
                    SharedPreferences.Editor latestSongsEditor = latestSongs.edit();
                    latestSongsEditor.remove(latestSongKeys.get(j));
                    latestSongsEditor.apply();

                    latestSongsInfo.remove(j);
                    latestSongKeys.remove(j);

                    j--;
                }

        return latestSongsInfo;
    }

    /**
     * Gets the last played Song
     */
    public static SongInfo getLastSong(Context context) {

        // Returns null when no song has been saved or when the stored string cannot be parsed into
        // a SongInfo.
        SharedPreferences latestSong = context.getSharedPreferences(LAST_SONG_INFO, Context.MODE_PRIVATE);

        SongInfo songInfo = null;
        if (latestSong.contains("song")) {
            String songInfoString = null;
            try {
                // The default is never used, because the contains check above guarantees the key
                // exists.
                songInfo = new SongInfo(latestSong.getString("song", songInfoString));
            } catch (Exception e) {
            }
        }
        return songInfo;
    }

    public static boolean isSongAlreadyPresent(String artist, String song, Context context) {
        // Checks only the song store, not the playlist store, and triggers getLatestSongs' cleanup
        // writes on each call.
        List<SongInfo> latestSongs = getLatestSongs(context);
        for (SongInfo currentElement : latestSongs) {
            // Both sides are lowercased with English locale rules, so the match ignores case,
            // unlike the duplicate check in getLatestSongs.
            if (currentElement.getArtist().toLowerCase(Locale.ENGLISH).equals(artist.toLowerCase(Locale.ENGLISH))
                    &&
                    currentElement.getSong().toLowerCase(Locale.ENGLISH).equals(song.toLowerCase(Locale.ENGLISH)))
                return true;
        }
        return false;
    }

}
