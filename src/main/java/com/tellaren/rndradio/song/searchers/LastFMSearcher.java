/*
 * Turns typed text, an artist, a tag or a song into short lists of SimpleSongBean suggestions.
 * Each search builds a query URL for a remote music web API, fetches it through
 * InternetUtilityClass.getPageContent and reads the JSON with org.json. Most searches draw entries
 * at random and drop each drawn entry with JsonUtilites.removeElement, so no track is drawn twice
 * and each loop ends when the array empties or a size cap is reached. The artist, song and
 * imageUrl fields are scratch state shared between calls: several searches reset them first and
 * clear them on failure. fillSongInfoFromIntent and searchSongCoverImage write into a SongInfo
 * instead of returning beans.
 */
package com.tellaren.rndradio.song.searchers;

import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.beans.SimpleSongBean;
import com.tellaren.rndradio.beans.SongInfo;
import com.tellaren.rndradio.common.utilities.InternetUtilityClass;
import com.tellaren.rndradio.common.utilities.JsonUtilites;
import com.tellaren.rndradio.common.utilities.LevenshteinDistance;
import com.tellaren.rndradio.common.utilities.StringUtilities;
import com.tellaren.rndradio.handlers.preferences.SavedChartsHandler;
import com.tellaren.rndradio.stream.searchers.SearcherUtilities;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LastFMSearcher {
    /**
     * The query is appended directly, so callers URL-encode it first; the limit of 10 bounds how
     * many matches isArtistSearch and the pick loops see.
     */
    private static final String FIRST_SEARCH_URL = "https://ws.audioscrobbler.com/2.0/?method=track.search&format=json&limit=10&track=";
    /**
     * ${artist} and ${song} are plain text markers swapped in with String.replace.
     */
    private static final String SEARCH_SIMILAR_SONGS_URL = "https://ws.audioscrobbler.com/2.0/?method=track.getsimilar&artist=${artist}&track=${song}&format=json&limit=20";
    private static final String SEARCH_TOP_TRACKS_URL = "https://ws.audioscrobbler.com/2.0/?method=artist.gettoptracks&format=json&limit=40&artist=";
    /**
     * Tag lookups return up to 150 tracks, and seachByTag keeps that response cached per tag.
     */
    private static final String SEARCH_BY_TAG_URL = "https://ws.audioscrobbler.com/2.0/?method=tag.gettoptracks&format=json&limit=150&tag=";
    private static final String SIMILAR_ARTIST_URL = "https://ws.audioscrobbler.com/2.0/?method=artist.getsimilar&artist=${artist}&format=json&limit=30";
    /**
     * Output caps: a plain first search returns at most 3 beans, an artist search at most 5,
     * similar-song searches 3 and tag searches 5.
     */
    private static final int FIRST_SONG_OUTPUT = 3;
    private static final int SIMILAR_SONG_OUTPUT = 3;
    private static final int SIMILAR_SONG_NUMBER = 20;
    private static final int TAG_SONG_OUTPUT = 5;
    private static final int ARTIST_SONGS_OUTPUT = 5;
    private final MainActivity mainActivity;
    /**
     * Cache for seachByTag: prevTagResponse holds the raw body fetched for prevTag and is reused,
     * even when it was null or empty, whenever the same tag comes again.
     */
    private String prevTagResponse = "";
    private String prevTag = "";
    /**
     * Scratch state written as tracks are picked; after a search, artist and song hold the last
     * track drawn, or are cleared on failure.
     */
    private String artist = "";
    private String song = "";
    private String imageUrl = "";
    /**
     * Set by defineFirstSearch to whether its results came from an artist search; read through
     * isFromArtist().
     */
    private boolean isFromArtist = false;

    public LastFMSearcher(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * Searches tracks matching the typed text, optionally narrowed by artistHeader. Returns up to
     * 3 matches in server order, or up to 5 random tracks when the matches look like one artist's
     * catalogue. Returns null on an empty response or when the JSON lacks the expected objects,
     * which throws inside the try and is caught below.
     */
    public List<SimpleSongBean> defineFirstSearch(String text, String artistHeader, boolean avoidArtistSearch) {
        // Reset shared state first so a failed call leaves no stale track from an earlier search.
        artist = "";
        song = "";
        imageUrl = "";
        isFromArtist = false;
        // Lower-cases the text and strips a "(feat ...)" group, so featured artists do not narrow
        // the match.
        text = adjustTextToSearch(text);

        String url;
        try {
            url = FIRST_SEARCH_URL + URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException exc) {
            url = FIRST_SEARCH_URL + text;
        }

        if (artistHeader != null && !artistHeader.equals("")) {
            try {
                url += "&artist=" + URLEncoder.encode(artistHeader, "UTF-8");
            } catch (Exception exc) {
                url += "&artist=" + artistHeader;
            }
        }

        String response = InternetUtilityClass.getPageContent(url);
        if (response != null && !response.equals("")) {
            try {
                JSONArray items = new JSONObject(response).optJSONObject("results").optJSONObject("trackmatches").optJSONArray("track");

                boolean isArtistSearch;
                // With avoidArtistSearch the matches are always taken in order and capped at 3.
                if (!avoidArtistSearch) {
                    isArtistSearch = isArtistSearch(items);
                } else {
                    isArtistSearch = false;
                }

                if (isArtistSearch) {
                    // Drops entries that break the run of same-artist, different-song neighbours
                    // before random picking.
                    items = removeNotRelatedToArtistSongs(items);
                }


                isFromArtist = isArtistSearch;
                List<SimpleSongBean> output = new ArrayList<>();
                int number;
                // In plain mode with 10 matches, index 0 is taken three times, each after removing
                // the previous head, giving matches 1, 2 and 3; in artist mode five random indices
                // are drawn.
                while (items.length() > 0) {
                    if (isArtistSearch) {
                        number = new Random().nextInt(items.length());
                    } else {
                        // we want all the songs
                        number = 0;
                    }

                    artist = items.optJSONObject(number).optString("artist");
                    song = items.optJSONObject(number).optString("name");

                    // we have no image up to now
                    SimpleSongBean simpleSongBean = new SimpleSongBean();
                    simpleSongBean.setArtist(artist);
                    simpleSongBean.setSong(song);
                    // imageUrl was cleared above and is never set in this method, so every bean
                    // gets an empty image URL.
                    simpleSongBean.setImageUrl(imageUrl);
                    output.add(simpleSongBean);

                    // The cap is checked before removal, so the last picked element stays in the
                    // local items array.
                    if (output.size() >= (isArtistSearch ? ARTIST_SONGS_OUTPUT : FIRST_SONG_OUTPUT)) {
                        break;
                    }

                    items = JsonUtilites.removeElement(items, number);
                }
                return output;
            } catch (Exception exc) {
                // Clearing here keeps artist and song from holding a half-finished pick when
                // parsing fails mid-loop.
                artist = "";
                song = "";
                imageUrl = "";
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Fallback for searchSimilarSong: asks for up to 30 artists similar to artistHeader, picks one
     * at random, fetches its top tracks and draws up to 3 random tracks whose "artist song" text
     * is not already in header. Returns null if a response is missing or malformed, including an
     * empty similar-artist list, where Random.nextInt(0) throws.
     */
    private List<SimpleSongBean> searchSimilarFromArtist(String artistHeader, String header) {
        // The unencoded URL is kept only if encoding throws; otherwise the next line overwrites
        // it.
        String url = SIMILAR_ARTIST_URL.replace("${artist}", artistHeader);
        try {
            url = SIMILAR_ARTIST_URL.replace("${artist}", URLEncoder.encode(artistHeader, "UTF-8"));
        } catch (Exception exc) {
            //do nothing
        }

        String response = InternetUtilityClass.getPageContent(url);
        try {
            JSONArray items = new JSONObject(response).optJSONObject("similarartists").optJSONArray("artist");
            //choose artist and search his top tracks
            int number = new Random().nextInt(items.length());
            String artistTitle = items.optJSONObject(number).optString("name");
            try {
                artistTitle = SEARCH_TOP_TRACKS_URL + URLEncoder.encode(artistTitle, "UTF-8");
            } catch (Exception exc) {
                artistTitle = SEARCH_TOP_TRACKS_URL + artistTitle;
            }

            String artistResponse = InternetUtilityClass.getPageContent(artistTitle);
            JSONArray songItems = new JSONObject(artistResponse).optJSONObject("toptracks").optJSONArray("track");
            List<SimpleSongBean> results = new ArrayList<>();
            while (songItems.length() > 0 && results.size() < SIMILAR_SONG_OUTPUT) {
                number = new Random().nextInt(songItems.length());

                String solutionArtist = songItems.optJSONObject(number).optJSONObject("artist").optString("name");
                String solutionSong = songItems.optJSONObject(number).optString("name");

                // Skips tracks already named in header: header "queen bohemian rhapsody" contains
                // "Queen Bohemian Rhapsody" once both are lower-cased, so that track is left out.
                if (!header.toLowerCase(Locale.ENGLISH).contains((solutionArtist + " " + solutionSong).toLowerCase(Locale.ENGLISH))) {
                    SimpleSongBean simpleBean = new SimpleSongBean();
                    simpleBean.setArtist(solutionArtist);
                    simpleBean.setSong(solutionSong);
                    simpleBean.setImageUrl("");
                    results.add(simpleBean);
                }
                songItems = JsonUtilites.removeElement(songItems, number);
            }

            return results;
        } catch (Exception exc) {
            return null;
        }
    }

    /**
     * Treats the typed text as an artist name, fetches its top tracks (limit 40) and returns up to
     * 5 random ones not already contained in header. Uses strict getJSONObject and getString, so a
     * missing field throws JSONException and the method returns null.
     */
    public List<SimpleSongBean> searchArtist(String typedText, String header) {
        try {
            String artistTitle = SEARCH_TOP_TRACKS_URL + URLEncoder.encode(typedText.trim(), "UTF-8");
            String artistResponse = InternetUtilityClass.getPageContent(artistTitle);

            //choose artist and song
            JSONArray songItems = new JSONObject(artistResponse).getJSONObject("toptracks").getJSONArray("track");
            List<SimpleSongBean> results = new ArrayList<>();
            while (songItems.length() > 0) {
                int number = new Random().nextInt(songItems.length());

                song = songItems.getJSONObject(number).getString("name");
                imageUrl = "";
                // Every bean uses the trimmed typed text as the artist, not an artist read from
                // the response.
                artist = typedText.trim();
                if (!header.toLowerCase(Locale.ENGLISH).contains((artist + " " + song).toLowerCase(Locale.ENGLISH))) {
                    SimpleSongBean simpleBean = new SimpleSongBean();
                    simpleBean.setArtist(artist);
                    simpleBean.setSong(song);
                    simpleBean.setImageUrl(imageUrl);
                    results.add(simpleBean);

                    if (results.size() >= ARTIST_SONGS_OUTPUT) {
                        return results;
                    }
                }
                // Skipped tracks are removed too, so the loop ends once the array is empty.
                songItems = JsonUtilites.removeElement(songItems, number);
            }

            return results;
        } catch (JSONException | UnsupportedEncodingException exc) {
            artist = "";
            song = "";
            return null;
        }
    }

    /**
     * True only when both the last picked artist and song are non-empty; seachByTag uses it to
     * skip tracks with a blank artist or name.
     */
    private boolean isValid() {
        return artist.compareTo("") != 0 && song.compareTo("") != 0;
    }

    /**
     * Returns up to 3 random tracks similar to the given song, skipping any whose "artist song"
     * already appears in typedText. If the similar-track list is missing or empty, or parsing
     * fails, it falls back to searchSimilarFromArtist, which can return null.
     */
    public List<SimpleSongBean> searchSimilarSong(String artistHeader, String songHeader, String typedText) {
        String response;
        List<SimpleSongBean> onlySongResult;
        artist = "";
        song = "";

        String url;
        try {
            url = SEARCH_SIMILAR_SONGS_URL
                    .replace("${song}", URLEncoder.encode(songHeader, "UTF-8"))
                    .replace("${artist}", URLEncoder.encode(artistHeader, "UTF-8"));
        } catch (UnsupportedEncodingException exc) {
            url = SEARCH_SIMILAR_SONGS_URL
                    .replace("${song}", songHeader)
                    .replace("${artist}", artistHeader);
        }

        response = InternetUtilityClass.getPageContent(url);

        onlySongResult = new ArrayList<>();

        try {
            JSONArray songItems = new JSONObject(response).optJSONObject("similartracks").optJSONArray("track");
            // Thrown on purpose to send an empty answer into the artist-based fallback in the
            // catch block.
            if (songItems == null || songItems.length() <= 0) {
                throw new JSONException("");
            }
            while (onlySongResult.size() < SIMILAR_SONG_OUTPUT && songItems.length() > 0) {
                int index = new Random().nextInt(songItems.length());
                String newSong = songItems.optJSONObject(index).optString("name");
                String newArtist = songItems.optJSONObject(index).optJSONObject("artist").optString("name");
                // skip results whose artist + song is already contained in the typed text
                if (!typedText.toLowerCase(Locale.ENGLISH).contains((newArtist + " " + newSong).toLowerCase(Locale.ENGLISH))) {
                    SimpleSongBean simpleBean = new SimpleSongBean();
                    simpleBean.setArtist(newArtist);
                    simpleBean.setSong(newSong);
                    simpleBean.setImageUrl("");

                    onlySongResult.add(simpleBean);
                }
                songItems = JsonUtilites.removeElement(songItems, index);
            }
            // Checks whether every result shares the first result's artist; an empty list counts
            // as all the same.
            boolean allTheSameInput = true;
            for (int i = 0; i < onlySongResult.size(); i++) {
                if (!onlySongResult.get(0).getArtist().equals(onlySongResult.get(i).getArtist())) {
                    allTheSameInput = false;
                }
            }


            // Three results by one artist are discarded, giving an empty list rather than null; a
            // single result is kept.
            if (onlySongResult.size() > 1 && allTheSameInput) {
                // if artist are all the same and bigger than one --> clear the list
                onlySongResult.clear();
            }
        } catch (Exception exc) {
            try {
                onlySongResult = searchSimilarFromArtist(artistHeader, typedText);
            } catch (Exception exc2) {
                onlySongResult = null;
            }
        }
        return onlySongResult;
    }

    /**
     * Decides whether the matches look like many songs by one artist by testing each adjacent
     * pair. A pair counts when the artist names are within a third of the first name's length in
     * edit distance and the titles differ by more than half the shorter title. At least two thirds
     * of the array length must count, using integer division: 10 items need 10*6/9 = 6 of the 9
     * pairs, while 0 or 1 items give a threshold of 0 and count as an artist search.
     */
    private boolean isArtistSearch(JSONArray songItems) {
        int matches = 0;
        for (int i = 0; i < songItems.length() - 1; i++) {
            String artist1 = songItems.optJSONObject(i).optString("artist");
            String artist2 = songItems.optJSONObject(i + 1).optString("artist");

            String song1 = songItems.optJSONObject(i).optString("name");
            String song2 = songItems.optJSONObject(i + 1).optString("name");
            int distance_artist = LevenshteinDistance.computeLevenshteinDistance(artist1.toLowerCase(Locale.ENGLISH), artist2.toLowerCase(Locale.ENGLISH));
            int distance_song = LevenshteinDistance.computeLevenshteinDistance(song1.toLowerCase(Locale.ENGLISH), song2.toLowerCase(Locale.ENGLISH));
            // Artist "abba" gives 4/3 = 1, so only an edit distance of 0 passes; short names must
            // be equal.
            if (distance_artist < artist1.length() / 3 && distance_song > Math.min(song1.length(), song2.length()) / 2) {
                // same artist, different song
                matches++;
            }
        }
        return matches >= songItems.length() * 6 / 9;
    }

    /**
     * Marks index i when the pair (i, i+1) fails the test that isArtistSearch applies, then
     * removes elements from those marks. Adjacent marks k and k+1 remove the element at k+1, which
     * breaks the pairs on both sides of it; marks [2, 3] remove element 3. A last mark not used in
     * such a pair removes its own index, and any other lone mark removes nothing.
     */
    private JSONArray removeNotRelatedToArtistSongs(JSONArray songItems) {
        List<Integer> errorList = new ArrayList<>();
        for (int i = 0; i < songItems.length() - 1; i++) {
            String artist1 = songItems.optJSONObject(i).optString("artist");
            String artist2 = songItems.optJSONObject(i + 1).optString("artist");

            String song1 = songItems.optJSONObject(i).optString("name");
            String song2 = songItems.optJSONObject(i + 1).optString("name");
            int distance_artist = LevenshteinDistance.computeLevenshteinDistance(artist1.toLowerCase(Locale.ENGLISH), artist2.toLowerCase(Locale.ENGLISH));
            int distance_song = LevenshteinDistance.computeLevenshteinDistance(song1.toLowerCase(Locale.ENGLISH), song2.toLowerCase(Locale.ENGLISH));
            if (distance_artist >= artist1.length() / 3 || distance_song <= Math.min(song1.length(), song2.length()) / 2) {
                errorList.add(i);
            }
        }
        for (int i = 0; i < errorList.size(); i++) {
            // take all the error that are one posisiton far.
            if (i + 1 < errorList.size()) {
                if (errorList.get(i + 1) - 1 == errorList.get(i)) {
                    songItems = JsonUtilites.removeElement(songItems, errorList.get(i + 1));
                    i = i + 1;
                }
            } else {
                songItems = JsonUtilites.removeElement(songItems, errorList.get(i));
            }
        }
        return songItems;
    }

    /**
     * Returns up to 5 random tracks from the tag's top-tracks list, leaving out any whose "artist
     * song" is contained in typedText and any with a blank artist or name. Never returns null: a
     * missing response gives an empty list, and a parse failure returns whatever was collected
     * before it.
     */
    public List<SimpleSongBean> seachByTag(String tag, String typedText) {
        artist = "";
        song = "";
        imageUrl = "";

        String url;
        try {
            url = SEARCH_BY_TAG_URL + URLEncoder.encode(tag, "UTF-8");
        } catch (UnsupportedEncodingException exc) {
            url = SEARCH_BY_TAG_URL + tag;
        }
        String response;
        // A repeated tag reuses the cached body, so each call draws a new random set from one
        // fetch.
        if (prevTag.equals(tag)) {
            response = prevTagResponse;
        } else {
            prevTag = tag;
            response = InternetUtilityClass.getPageContent(url);
            prevTagResponse = response;
        }
        List<SimpleSongBean> output = new ArrayList<>();

        if (response == null || response.equals("")) {
            return output;
        }

        try {
            JSONArray tracks = new JSONObject(response).optJSONObject("tracks").optJSONArray("track");
            // drop tracks already contained in the typed text
            for (int i = 0; i < tracks.length(); i++) {
                String totalResponse = tracks.optJSONObject(i).optJSONObject("artist").optString("name") + " " + tracks.optJSONObject(i).optString("name");
                if (typedText.toLowerCase(Locale.ENGLISH).contains(totalResponse.toLowerCase(Locale.ENGLISH))) {
                    tracks = JsonUtilites.removeElement(tracks, i);
                    // Step back after a removal because the next element has shifted into slot i.
                    i -= 1;
                }
            }

            if (tracks.length() > 0) {
                while (output.size() < TAG_SONG_OUTPUT && tracks.length() > 0) {
                    int number = new Random().nextInt(tracks.length());
                    artist = tracks.optJSONObject(number).optJSONObject("artist").optString("name");
                    song = tracks.optJSONObject(number).optString("name");
                    imageUrl = "";
                    if (isValid()) {
                        SimpleSongBean simpleSongBean = new SimpleSongBean();
                        simpleSongBean.setArtist(artist);
                        simpleSongBean.setSong(song);
                        simpleSongBean.setImageUrl(imageUrl);

                        output.add(simpleSongBean);
                    }
                    tracks = JsonUtilites.removeElement(tracks, number);
                }
            }
        } catch (Exception exc) {
            // no songs
            artist = "";
            song = "";
            imageUrl = "";
        }

        return output;
    }

    /**
     * Resolves artist and song for a shared title. It searches with the cleaned social title and
     * takes the first match that SearcherUtilities.isConsistent accepts against "title user". It
     * then looks up an image through SavedChartsHandler using the first space-separated link. If
     * no match passes or anything throws, the social title and user are written back as song and
     * artist, and the image URL is replaced only when a non-empty one was found.
     */
    public void fillSongInfoFromIntent(SongInfo songInfo) {
        String typedText = songInfo.getSocialTitle();
        //clean song title here
        typedText = StringUtilities.cleanSongTitle(typedText);

        String url;
        try {
            url = FIRST_SEARCH_URL + URLEncoder.encode(typedText, "UTF-8");
        } catch (UnsupportedEncodingException exc) {
            url = FIRST_SEARCH_URL + typedText;
        }

        String response = InternetUtilityClass.getPageContent(url);
        String artistPost = "";
        String imageUrlPost = "";
        String songPost;
        // Title plus user is the reference text each candidate is checked against.
        String totalString = songInfo.getSocialTitle() + " " + songInfo.getSocialUser();
        try {
            // start by setting up with old values.
            songPost = songInfo.getSocialTitle();
            artistPost = songInfo.getSocialUser();

            JSONArray tracks = new JSONObject(response).optJSONObject("results").optJSONObject("trackmatches").optJSONArray("track");
            // take the first one that is close to the requested one.
            for (int i = 0; i < tracks.length(); i++) {
                songPost = tracks.getJSONObject(i).optString("name");
                artistPost = tracks.getJSONObject(i).optString("artist");

                if (SearcherUtilities.isConsistent(artistPost, StringUtilities.cleanSongTitle(songPost), totalString, totalString, null)) {
                    String url_parts[] = songInfo.getLinks().split(" ");
                    imageUrlPost = SavedChartsHandler.searchImageUrl(url_parts[0], mainActivity.getApplicationContext());

                    break;
                } else {
                    // Restores the fallback after each rejected candidate, so a loop that ends
                    // without a match leaves the original values.
                    songPost = songInfo.getSocialTitle();
                    artistPost = songInfo.getSocialUser();
                }
            }
        } catch (Exception exc) {
            songPost = songInfo.getSocialTitle();
            artistPost = songInfo.getSocialUser();
        }

        //update artist and image.
        songInfo.setArtist(artistPost);
        songInfo.setSong(songPost);

        if (imageUrlPost != null && !imageUrlPost.equals("")) {
            //updated the image url.
            songInfo.setImageUrl(imageUrlPost);
        }
    }

    /**
     * Searches by "artist song" and tests every match with SearcherUtilities.isConsistent; each
     * consistent match sets the image URL to an empty string, and the loop goes on through all
     * matches. Failures are swallowed.
     */
    public void searchSongCoverImage(SongInfo songInfo) {
        String typedText = songInfo.getArtist() + " " + songInfo.getSong();
        String url;
        try {
            url = FIRST_SEARCH_URL + URLEncoder.encode(typedText, "UTF-8");
        } catch (UnsupportedEncodingException exc) {
            url = FIRST_SEARCH_URL + typedText;
        }

        String response = InternetUtilityClass.getPageContent(url);
        try {
            JSONArray tracks = new JSONObject(response).optJSONObject("results").optJSONObject("trackmatches").optJSONArray("track");

            for (int i = 0; i < tracks.length(); i++) {
                String song = tracks.getJSONObject(i).optString("name");
                String artist = tracks.getJSONObject(i).optString("artist");

                if (SearcherUtilities.isConsistent(artist, StringUtilities.cleanSongTitle(song), typedText, typedText, null)) {
                    String imageUrl = "";
                    songInfo.setImageUrl(imageUrl);
                }
            }
        } catch (Exception exc) {
            // do nothing
        }
    }

    public boolean isFromArtist() {
        return isFromArtist;
    }

    /**
     * Lower-cases the text and cuts the first "(feat" group through its closing bracket. "Song
     * (feat. X) Live" becomes "song  live", since trim only removes spaces at the ends; with no
     * ")" after it, "song (feat. x" becomes "song".
     */
    private String adjustTextToSearch(String text) {
        String adjustedText = text.toLowerCase(Locale.ENGLISH);
        if (adjustedText.contains("(feat")) {
            int startIndex = adjustedText.indexOf("(feat");
            int endIndex = adjustedText.indexOf(")", startIndex);
            // without a closing bracket drop everything from "(feat" on
            adjustedText = adjustedText.substring(0, startIndex) + (endIndex < 0 ? "" : adjustedText.substring(endIndex + 1, adjustedText.length()));
            adjustedText = adjustedText.trim();
        }
        return adjustedText;
    }
}
