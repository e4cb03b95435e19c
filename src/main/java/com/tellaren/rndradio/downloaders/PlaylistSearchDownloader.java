/*
 * Searches playlists on the backend and loads the songs of one playlist. search sends the query,
 * keeps only playlists whose name or whose songs' artist or title contain it, and maps each to a
 * PlaylistBean with highlights and tags. getPlaylistSong downloads a playlist's songs as a
 * compressed, Base64-encoded JSON array and maps them to SongChartBean objects. Both methods store
 * their last parsed array in lastResultArray, which getLastResultArray returns.
 */
package com.tellaren.rndradio.downloaders;

import android.text.TextUtils;
import android.util.Base64;

import com.tellaren.rndradio.beans.PlaylistBean;
import com.tellaren.rndradio.beans.SongChartBean;
import com.tellaren.rndradio.common.utilities.InternetUtilityClass;
import com.tellaren.rndradio.common.utilities.SecretBuilder;
import com.tellaren.rndradio.common.utilities.StringUtilities;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/*
* Playlist songs are requested compressed and Base64 encoded
* */

public class PlaylistSearchDownloader {

    //the query is appended at the end
    private static final String SEARCH_PLAYLIST_URL = "https://music-backend.example/playlist?secret=@secret@&q=";
    /**
     * Both placeholders are replaced, and compress=true requests the encoded body that
     * getPlaylistSong decodes.
     */
    private static final String PLAYLIST_SONGS_URL = "https://music-backend.example/playlist/@playlistId@/songs?secret=@secret@&compress=true";
    /**
     * Overwritten by whichever of search or getPlaylistSong parsed last; a failed parse keeps the
     * previous array.
     */
    private JSONArray lastResultArray;

    /**
     * The raw query is compared with lowercased text, so it matches only if it is already
     * lowercase: "rock" matches a playlist named "Rock Hits", "Rock" does not. A response that is
     * not a JSON array gives an empty list.
     */
    public List<PlaylistBean> search(String string) {
        String url;
        try {
            url = SEARCH_PLAYLIST_URL.replace("@secret@", SecretBuilder.build()) + URLEncoder.encode(string, "UTF-8");
        } catch (Exception e) {
            url = SEARCH_PLAYLIST_URL.replace("@secret@", SecretBuilder.build())
                    + string;
        }

        //now we have the url
        String returnedString = InternetUtilityClass.getPageContent(url);
        List<PlaylistBean> playlistBeanList = new ArrayList<>();
        try {
            lastResultArray = new JSONArray(returnedString);
            //right now we have all the playlists returned for the query

            for (int i = 0; i < lastResultArray.length(); i++) {
                //we first need to check if the query match
                boolean isValid = false;
                // SONG_JSON holds the song list as a JSON string, which is parsed separately
                // below.
                String songJsonString = lastResultArray.optJSONObject(i).optString("SONG_JSON");
                String playlistName = lastResultArray.optJSONObject(i).optString("NAME").toLowerCase(Locale.ENGLISH);
                try {
                    JSONArray jsonArray = new JSONArray(songJsonString);
                    for (int j = 0; j < jsonArray.length(); j++) {
                        String artist = jsonArray.optJSONObject(j).optString("artist").toLowerCase(Locale.ENGLISH);
                        String song = jsonArray.optJSONObject(j).optString("song").toLowerCase(Locale.ENGLISH);
                        // One hit on the name or on any song accepts the playlist. The name is
                        // checked only inside the loop, so a playlist with an empty song list is
                        // dropped even if its name matches.
                        if (artist.contains(string) || song.contains(string) || playlistName.contains(string)) {
                            isValid = true;
                            break;
                        }
                    }
                } catch (Exception ignored) {
                    //an unreadable song list does not exclude the playlist
                    isValid = true;
                }
                if (!isValid) {
                    continue;
                }

                PlaylistBean playlistBean = new PlaylistBean();
                playlistBean.setId(lastResultArray.optJSONObject(i).optString("ID"));
                playlistBean.setName(lastResultArray.optJSONObject(i).optString("NAME"));
                playlistBean.setPersonalPlaylist(false);
                playlistBean.setLastUpdateDate(lastResultArray.optJSONObject(i).optString("LAST_UPDATE_DATE"));
                playlistBean.setUsername(lastResultArray.optJSONObject(i).optString("USER"));
                // Missing counters default to 0.
                playlistBean.setListenings(lastResultArray.optJSONObject(i).optInt("LISTEN_COUNTER", 0));
                playlistBean.setImageUrl(lastResultArray.optJSONObject(i).optString("IMAGE_URL"));
                playlistBean.setFollowings(lastResultArray.optJSONObject(i).optInt("FOLLOW_COUNTER", 0));
                playlistBean.setNumberOfSongs(lastResultArray.optJSONObject(i).optInt("NUMBER_OF_SONGS", 0));


                //these are the highlighted things of the playlist
                try {
                    // A missing HIGHLIGHTS array throws on length() and is ignored, leaving the
                    // highlight unset. Otherwise the entries are joined, so ["rock", "90s"]
                    // becomes "rock and 90s".
                    JSONArray highlightArray = lastResultArray.optJSONObject(i).optJSONArray("HIGHLIGHTS");
                    List<String> highlightList = new ArrayList<>();
                    for (int j = 0; j < highlightArray.length(); j++) {
                        highlightList.add(highlightArray.optString(j));
                    }
                    playlistBean.setHighlight(TextUtils.join(" and ", highlightList));
                } catch (Exception ignored) {
                }
                // TAGS is a JSON string holding an array of objects; each object's name is added
                // to the bean's tag list, and a failure part-way keeps the tags added so far.
                try {
                    //the tags of the playlist
                    JSONArray tagArray = new JSONArray(lastResultArray.optJSONObject(i).optString("TAGS"));
                    for (int j = 0; j < tagArray.length(); j++) {
                        playlistBean.getTagList().add(tagArray.optJSONObject(j).optString("name"));
                    }
                } catch (Exception ignored) {
                }


                playlistBeanList.add(playlistBean);
            }
        } catch (Exception ignored) {
        }
        return playlistBeanList;
    }

    /**
     * Returns an empty list when the download, Base64 decode or JSON parse fails.
     */
    public List<SongChartBean> getPlaylistSong(String id) {

        String url;
        try {
            // The playlist id is URL-encoded because it goes into the path.
            url = PLAYLIST_SONGS_URL
                    .replace("@secret@", SecretBuilder.build())
                    .replace("@playlistId@", URLEncoder.encode(id, "UTF-8"));
        } catch (Exception e) {
            url = PLAYLIST_SONGS_URL
                    .replace("@secret@", SecretBuilder.build())
                    .replace("@playlistId@", id);
        }

        String returnedString = InternetUtilityClass.getPageContent(url);

        List<SongChartBean> songChartBeanList = new ArrayList<>();
        try {
            returnedString = StringUtilities.decompress(Base64.decode(returnedString, Base64.DEFAULT));//the server sends the songs compressed and Base64 encoded
            // Replaces the search array, so getLastResultArray afterwards returns these songs;
            // each object's songUrl becomes the bean's link.
            lastResultArray = new JSONArray(returnedString);
            for (int i = 0; i < lastResultArray.length(); i++) {
                SongChartBean songChartBean = new SongChartBean();
                songChartBean.setArtist(lastResultArray.optJSONObject(i).optString("artist"));
                songChartBean.setSong(lastResultArray.optJSONObject(i).optString("song"));
                songChartBean.setImageUrl(lastResultArray.optJSONObject(i).optString("imageUrl"));
                songChartBean.setLink(lastResultArray.optJSONObject(i).optString("songUrl"));
                songChartBeanList.add(songChartBean);
            }
        } catch (Exception ignored) {
        }
        return songChartBeanList;
    }

    /**
     * Null until a search or song load has parsed successfully.
     */
    public JSONArray getLastResultArray() {
        return lastResultArray;
    }
}
