/*
 * Looks up tracks through the Jamendo v3 tracks API and turns one acceptable result into a
 * SongInfo. Each public method fills a URL template, fetches the page with InternetUtilityClass
 * and reads the "results" array. It then checks candidates against SearcherUtilities.isConsistent,
 * the caller's avoid list and the DISLIKE votes in SongVotesSingleton. The chosen track is staged
 * in the instance fields streamUrl, socialTitle, socialUser, links and isDownloadable before the
 * SongInfo is built, so one instance should not run two lookups at once. Network or parsing errors
 * are swallowed and the method returns null.
 */
package com.tellaren.rndradio.stream.searchers;

import com.tellaren.rndradio.beans.SongInfo;
import com.tellaren.rndradio.common.utilities.InternetUtilityClass;
import com.tellaren.rndradio.common.utilities.JsonUtilites;
import com.tellaren.rndradio.enums.SongVote;
import com.tellaren.rndradio.singletons.SongVotesSingleton;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class JamendoSearcher implements AbstractStreamSearcher{

    private static final String CLIENT_ID = "";
    private static final String IMAGE_SIZE = "500";
    private static final String RESOLVE_URL = "https://api.jamendo.com/v3.0/tracks/?client_id=" + CLIENT_ID + "&format=json&limit=15&id=@songId@&imagesize=" + IMAGE_SIZE;
    private static final String SEARCH_URL = "https://api.jamendo.com/v3.0/tracks/?client_id=" + CLIENT_ID + "&format=json&limit=15&search=@search@&imagesize=" + IMAGE_SIZE;
    private static final String SEARCH_BY_TAG_URL = "https://api.jamendo.com/v3.0/tracks/?client_id=" + CLIENT_ID + "&format=json&limit=30&tags=@tag@&imagesize=" + IMAGE_SIZE;
    private static final String SIMILAR_TRACK_URL = "https://api.jamendo.com/v3.0/tracks/similar/?client_id=" + CLIENT_ID + "&format=json&limit=15&id=@songId@&imagesize=" + IMAGE_SIZE;
    /**
     * Joined with a track's artist_id to form the second entry in links.
     */
    private static final String ARTIST_LINK = "https://www.jamendo.com/artist/";

    /**
     * Scratch values for the current match. search, resolveFromIntent and getSongByTag reset them
     * before each request.
     */
    private String streamUrl, socialTitle, socialUser, links;
    private boolean isDownloadable;

    /**
     * Returns the first result, in API order, whose name and artist closely match originalArtist
     * and originalTitle, that has an audio URL and that is not disliked. Returns null when none
     * qualifies or the request fails.
     */
    @Override
    public SongInfo search(String originalArtist, String originalTitle, String[] disturbs) {

        // Only the lowercased title is sent as the query, with every character outside ASCII
        // letters, digits and spaces turned into a space; for example, "Don't Stop!" becomes "don
        // t stop ".
        String searchedWord = originalTitle.toLowerCase(Locale.ENGLISH).replaceAll("[^a-zA-Z0-9 ]", " ");
        String finalSearchUrl;
        try {
            finalSearchUrl = SEARCH_URL.replace("@search@", URLEncoder.encode(searchedWord, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            finalSearchUrl = SEARCH_URL + searchedWord;
        }

        SongInfo songInfo = null;
        JSONArray jAudios = null;

        streamUrl = "";
        socialTitle = "";
        socialUser = "";
        links = "";
        isDownloadable = false;

        try {
            String pageStringSource = InternetUtilityClass.getPageContent(finalSearchUrl);
            JSONObject jObj = new JSONObject(pageStringSource);

            jAudios = jObj.optJSONArray("results");
            int index = 0;
            String stringToCheck = "";
            String stringMix = "";
            // A response without a "results" array leaves jAudios null, so this loop throws and
            // the outer catch ends with a null result.
            for (int jIndex = 0; jIndex < jAudios.length(); jIndex++) {

                stringToCheck = jAudios.getJSONObject(jIndex).optString("name") + " " + jAudios.getJSONObject(jIndex).optString("artist_name");
                // The share URL is the key used to look the track up in the vote store, so a track
                // the user disliked is skipped.
                stringMix = jAudios.getJSONObject(jIndex).optString("shareurl");

                // The same "name artist_name" string serves both as the text to match and as the
                // text scanned for disturb words.
                if (SearcherUtilities.isConsistent(originalArtist, originalTitle, stringToCheck, stringToCheck, disturbs)
                        && jAudios.getJSONObject(jIndex).has("audio")
                        && !SongVotesSingleton.getInstance(null).isSongPresent(stringMix, SongVote.DISLIKE)) {

                    if (jAudios.getJSONObject(jIndex).has("audio"))
                        streamUrl = jAudios.getJSONObject(jIndex).optString("audio");

                    String authorLink = ARTIST_LINK + jAudios.getJSONObject(jIndex).optString("artist_id");

                    socialTitle = jAudios.getJSONObject(jIndex).optString("name");
                    socialUser = jAudios.getJSONObject(jIndex).optString("artist_name");
                    // links holds the share URL first and the artist page second, separated by one
                    // space. getRelatedTrack reads the first token to recover the track id.
                    links = jAudios.getJSONObject(jIndex).optString("shareurl") + " " + authorLink;

                    isDownloadable = true;
                    index = jIndex;
                    // The result keeps the caller's artist and title and stores Jamendo's name and
                    // artist as the social fields. The image is added afterwards.
                    songInfo = new SongInfo(originalArtist, originalTitle, streamUrl, null, socialUser, socialTitle, links);
                    songInfo.setDownloadable(isDownloadable);
                    break;
                }
            }

            // index still points at the matched entry. If nothing matched, songInfo is null, this
            // inner catch absorbs the failure and null is returned.
            try {
                songInfo.setImageUrl(jAudios.getJSONObject(index).optString("image"));
            } catch (Exception e) {
            }
        } catch (Exception e1) {

        }

        return songInfo;
    }

    @Override
    public SongInfo searchAnotherVersion(String originalArtist, String originalTitle, String discardedTitle, String[] disturbs) {
        // Not present
        return null;
    }

    /**
     * Extracts the track id from a track page URL and builds a SongInfo from the first result,
     * with empty artist and title. No consistency or vote checks are made.
     */
    @Override
    public SongInfo resolveFromIntent(String resolvedSongIdentifier) {
        String id = null;
        try {
            // The +6 skips "/track" and the pre-increment skips one more character. For
            // ".../track/1234/name", index lands on "1", indexEnd on the following slash, and id
            // becomes "1234"; with no trailing slash the id runs to the end of the string.
            int index = resolvedSongIdentifier.indexOf("/track") + 6;
            int indexEnd = resolvedSongIdentifier.indexOf("/", ++index);
            id = resolvedSongIdentifier.substring(index, indexEnd == -1 ? resolvedSongIdentifier.length() : indexEnd);
        } catch (Exception e){

        }

        if (id == null)
            return null;

        String urlToUse = RESOLVE_URL.replace("@songId@", id);

        SongInfo songInfo = null;
        JSONArray jAudios = null;

        streamUrl = "";
        socialTitle = "";
        socialUser = "";
        links = "";
        isDownloadable = false;

        try {
            String pageStringSource = InternetUtilityClass.getPageContent(urlToUse);
            JSONObject jObj = new JSONObject(pageStringSource);

            jAudios = jObj.optJSONArray("results");

            // Only the first result is used. An empty array throws here, and the outer catch
            // returns null.
            if (jAudios.getJSONObject(0).has("audio"))
                streamUrl = jAudios.getJSONObject(0).optString("audio");

            String authorLink = ARTIST_LINK + jAudios.getJSONObject(0).optString("artist_id");

            socialTitle = jAudios.getJSONObject(0).optString("name");
            socialUser = jAudios.getJSONObject(0).optString("artist_name");
            links = jAudios.getJSONObject(0).optString("shareurl") + " " + authorLink;

            isDownloadable = true;
            songInfo = new SongInfo("", "", streamUrl, null, socialUser, socialTitle, links);
            songInfo.setDownloadable(isDownloadable);

            try {
                songInfo.setImageUrl(jAudios.getJSONObject(0).optString("image"));
            } catch (Exception e) {

            }

        } catch (Exception e1) {

        }

        return songInfo;
    }

    /**
     * Asks the similar-tracks endpoint about the seed track and returns a randomly chosen
     * candidate that passes every check, or null.
     */
    @Override
    public SongInfo getRelatedTrack(SongInfo seedSongInfo, String[] disturbs, String avoidingWords) {

        // The first space-separated token of links is the share URL set by these searchers, which
        // contains "/track/" followed by the id parsed below.
        String songId = seedSongInfo.getLinks().split(" ")[0];
        String id = null;
        try {
            int index = songId.indexOf("/track") + 6;
            int indexEnd = songId.indexOf("/", ++index);
            id = songId.substring(index, indexEnd == -1 ? songId.length() : indexEnd);
        } catch (Exception e){

        }

        if (id == null)
            return null;

        String urlToUse = SIMILAR_TRACK_URL.replace("@songId@", id);

        SongInfo songInfo = null;
        JSONArray jAudios = null;

        int index = 0;

        try {
            String pageStringSource = InternetUtilityClass.getPageContent(urlToUse);
            JSONObject jObj = new JSONObject(pageStringSource);

            jAudios = jObj.optJSONArray("results");

            // Picks entries at random without repeats. A rejected entry is removed, and the loop
            // continues until a match breaks out or the array is empty.
            while(jAudios.length() > 0){
                int jIndex = new Random().nextInt(jAudios.length());

                String stringToCheck = jAudios.getJSONObject(jIndex).optString("name") + " " + jAudios.getJSONObject(jIndex).optString("artist_name");
                String stringEx = jAudios.getJSONObject(jIndex).optString("shareurl");
                String stringReverse = jAudios.getJSONObject(jIndex).optString("artist_name") + " " + jAudios.getJSONObject(jIndex).optString("name");

                // Each candidate is checked against its own artist and name, so the fuzzy match
                // passes by construction and the call mainly applies the disturb filter.
                // avoidingWords is searched case-insensitively for "artist name".
                if (SearcherUtilities.isConsistent(jAudios.getJSONObject(jIndex).optString("artist_name"), jAudios.getJSONObject(jIndex).optString("name"), stringToCheck, stringToCheck, disturbs)
                        && !avoidingWords.toLowerCase(Locale.ENGLISH).contains(stringReverse.toLowerCase(Locale.ENGLISH))
                        && jAudios.getJSONObject(jIndex).has("audio")
                        && !SongVotesSingleton.getInstance(null).isSongPresent(stringEx, SongVote.DISLIKE)) {

                    if (jAudios.getJSONObject(jIndex).has("audio"))
                        streamUrl = jAudios.getJSONObject(jIndex).optString("audio");

                    String authorLink = ARTIST_LINK + jAudios.getJSONObject(jIndex).optString("artist_id");

                    socialTitle= jAudios.getJSONObject(jIndex).optString("name");
                    socialUser = jAudios.getJSONObject(jIndex).optString("artist_name");
                    links = jAudios.getJSONObject(jIndex).optString("shareurl") + " " + authorLink;

                    isDownloadable = true;
                    index = jIndex;
                    // Unlike search, the result uses Jamendo's artist and name as its artist and
                    // title, because there is no original request to keep.
                    songInfo = new SongInfo(socialUser, socialTitle, streamUrl, null, socialUser, socialTitle, links);
                    songInfo.setDownloadable(isDownloadable);
                    break;
                }

                // Reached only for rejected entries, since a match breaks first, so the recorded
                // index still points at the right entry for the image lookup.
                jAudios = JsonUtilites.removeElement(jAudios, jIndex);
            }

            try {
                songInfo.setImageUrl(jAudios.getJSONObject(index).optString("image"));
            } catch (Exception e){

            }
        } catch (Exception e2) {

        }

        return songInfo;
    }

    /**
     * Uses the same random, no-repeat pick as getRelatedTrack, but over up to 30 tracks carrying
     * radioTag. The result gets an empty artist and title.
     */
    @Override
    public SongInfo getSongByTag(String radioTag, String[] disturbs, String avoidingWords) {
        String finalSearchUrl;
        try {
            // The tag is URL-encoded as UTF-8; if that encoding is unavailable, it is inserted as
            // is.
            finalSearchUrl = SEARCH_BY_TAG_URL.replace("@tag@", URLEncoder.encode(radioTag, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            finalSearchUrl = SEARCH_BY_TAG_URL.replace("@tag@", radioTag);
        }

        SongInfo songInfo = null;
        JSONArray jAudios = null;

        streamUrl = "";
        socialTitle = "";
        socialUser = "";
        links = "";
        isDownloadable = false;

        int index = 0;

        try {
            String pageStringSource = InternetUtilityClass.getPageContent(finalSearchUrl);
            JSONObject jObj = new JSONObject(pageStringSource);

            jAudios = jObj.optJSONArray("results");

            while(jAudios.length() > 0){
                int jIndex = new Random().nextInt(jAudios.length());

                String stringToCheck = jAudios.getJSONObject(jIndex).optString("name") + " " + jAudios.getJSONObject(jIndex).optString("artist_name");
                String stringEx = jAudios.getJSONObject(jIndex).optString("shareurl");
                String stringReverse = jAudios.getJSONObject(jIndex).optString("artist_name") + " " + jAudios.getJSONObject(jIndex).optString("name");

                if (SearcherUtilities.isConsistent(jAudios.getJSONObject(jIndex).optString("artist_name"), jAudios.getJSONObject(jIndex).optString("name"), stringToCheck, stringToCheck, disturbs)
                        && !avoidingWords.toLowerCase(Locale.ENGLISH).contains(stringReverse.toLowerCase(Locale.ENGLISH))
                        && jAudios.getJSONObject(jIndex).has("audio")
                        && !SongVotesSingleton.getInstance(null).isSongPresent(stringEx, SongVote.DISLIKE)) {

                    if (jAudios.getJSONObject(jIndex).has("audio"))
                        streamUrl = jAudios.getJSONObject(jIndex).optString("audio");

                    String authorLink = ARTIST_LINK + jAudios.getJSONObject(jIndex).optString("artist_id");

                    socialTitle= jAudios.getJSONObject(jIndex).optString("name");
                    socialUser = jAudios.getJSONObject(jIndex).optString("artist_name");
                    links = jAudios.getJSONObject(jIndex).optString("shareurl") + " " + authorLink;

                    isDownloadable = true;
                    index = jIndex;
                    songInfo = new SongInfo("", "", streamUrl, null, socialUser, socialTitle, links);
                    songInfo.setDownloadable(isDownloadable);
                    break;
                }

                jAudios = JsonUtilites.removeElement(jAudios, jIndex);
            }

            try {
                songInfo.setImageUrl(jAudios.getJSONObject(index).optString("image"));
            } catch (Exception e){

            }
        } catch (Exception e2) {

        }

        return songInfo;
    }
}
