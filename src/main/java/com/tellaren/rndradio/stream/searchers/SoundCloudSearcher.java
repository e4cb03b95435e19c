/*
 * Finds one playable track through the SoundCloud API and returns it as a SongInfo, or null when
 * nothing fits. The lookups are: by artist and song, another version of that song, a track related
 * to a given song, a track by tag, or a track from a pasted link. Candidates must pass
 * SearcherUtilities.isConsistent and must have no dislike vote in SongVotesSingleton or
 * CommunitySuggestionsSingleton. Finally they must pass isSongAllowed. search ranks survivors by
 * weight and draws among the best few, while the other lookups draw candidates until one passes.
 * The chosen track's data goes into shared instance fields and is then copied into the SongInfo,
 * and only getSoundCloudToken is synchronized.
 */
package com.tellaren.rndradio.stream.searchers;

import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.beans.SongInfo;
import com.tellaren.rndradio.common.utilities.DiceDistance;
import com.tellaren.rndradio.common.utilities.InternetUtilityClass;
import com.tellaren.rndradio.common.utilities.JsonUtilites;
import com.tellaren.rndradio.common.utilities.SecretBuilder;
import com.tellaren.rndradio.enums.SongVote;
import com.tellaren.rndradio.handlers.ExceptionHandler;
import com.tellaren.rndradio.singletons.CommunitySuggestionsSingleton;
import com.tellaren.rndradio.singletons.CrossApplicationReferencesSingleton;
import com.tellaren.rndradio.singletons.SongVotesSingleton;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SoundCloudSearcher implements AbstractStreamSearcher {

    /**
     * Substrings matched against a song's links string by isSongAllowed; any match makes the song
     * rejected.
     */
    private static final String[] NOT_ALLOWED =
            new String[] {"https://soundcloud.com/saregamaplc"};

    /**
     * ${url} is replaced by the URL-encoded link. resolveFromIntent reads the reply as track
     * details, and getRelatedTrack reads its "location" field.
     */
    private static final String RESOLVE_URL = "https://api.soundcloud.com/resolve?url=${url}";

    /**
     * Appended to the resolved location after its query string is cut off, asking for at most 15
     * related tracks.
     */
    private static final String RELATED_TRACKS_PEDIX = "/related?limit=15";

    /**
     * Matched case-insensitively as substrings of a result title; in search a match lifts a
     * candidate's weight to 3.
     */
    private static final String[] TAGS_TO_SEARCH_FOR =
            new String[] {"original", "official", "radio edit", "live"};

    /**
     * ${query} is replaced by the encoded query, and callers then append "&limit=" with
     * RESULT_LIMIT.
     */
    private static final String SEARCH_TRACK_URL = "https://api.soundcloud.com/tracks.json?q=${query}&filter=streamable&order=hotness";

    private static final String URL = "https://token-service.example/application/soundcloudToken?secret=" + "@secret@";

    /**
     * Header name, then value prefix; the cached token is appended to the second element on every
     * authenticated request.
     */
    private static final String[] OAUTH_HEADER = new String[] {"Authorization", "OAuth "};

    private static final String ORDER_BY = "hotness";

    /**
     * Number of results requested per search or tag query; the constructor may lower it to 10.
     */
    private int RESULT_LIMIT = 20;

    private final String CONSUMER_KEY;

    /**
     * Indexes into the current result array, kept in the same order as weights, highest weight
     * first, by addSong.
     */
    private final ArrayList<Integer> ids = new ArrayList<>();

    /**
     * Weight of the entry at the same position in ids; both lists must always have equal length.
     */
    private final ArrayList<Float> weights = new ArrayList<>();

    /**
     * Only this many top-weighted candidates take part in the random draw of chooseSong.
     */
    private static final int MAX_URLS = 3;

    /**
     * Replaces "-large" in artwork URLs so the SongInfo gets a bigger cover image.
     */
    private static final String COVER_SIZE_FORMAT = "-t500x500";

    private static final String SEARCH_BY_TAG_URL = "https://api.soundcloud.com/tracks.json?tags=@tag@&filter=streamable&order=hotness";

    /**
     * Stream URL of the chosen track; search and searchAnotherVersion treat an empty value as no
     * track found.
     */
    private String outUrl = "";

    private String user = "";

    private String title = "";

    /**
     * Track permalink, a space, then the uploader's permalink; getRelatedTrack reads the part
     * before the first space.
     */
    private String links = "";

    private boolean isDownloadable = false;

    /**
     * Waveform URL of the chosen track with ".png" changed to ".json".
     */
    private String waveUrl = "";

    private String imageUrl = "";

    private Long duration = 0L;

    private String searchedArtist = "";

    private String searchedSong = "";

    /**
     * Blacklist of the current search, passed on to SearcherUtilities.isConsistent by
     * extractStreamUrls and searchAnotherVersion.
     */
    private String[] toAvoid = null;

    /**
     * Cached OAuth token; null until the first authenticated request.
     */
    private String token = null;

    /**
     * Time in milliseconds when the token was fetched, compared against TOKEN_DURATION_TIME.
     */
    private long tokenStartTime = 0;

    /**
     * 45 minutes, that is 2,700,000 ms, after which getSoundCloudToken fetches a new token.
     */
    private static final long TOKEN_DURATION_TIME = 45 * 60 * 1000L;

    /**
     * Reads the main activity from the shared singleton; without one, the default limit of 20
     * results stays.
     */
    public SoundCloudSearcher() {
        MainActivity activity = CrossApplicationReferencesSingleton.getInstance().getMainActivity();
        // When ExceptionHandler.hasSoundcloudOOMHappened returns true for the app context, half as
        // many results are requested and parsed on later searches.
        if(activity != null && ExceptionHandler.hasSoundcloudOOMHappened(activity.getApplicationContext())) {
            RESULT_LIMIT = 10;
        }

        CONSUMER_KEY = "";
    }

    /**
     * Fetches up to RESULT_LIMIT tracks for the query, lets extractStreamUrls weigh them and pick
     * one, and builds the SongInfo from the fields it set. Returns null when no candidate was
     * picked or the pick is blocked.
     */
    @Override
    public SongInfo search(String artistName, String songName, final String[] toAvoid) {
        this.toAvoid = toAvoid;

        // State left from an earlier call must be cleared: addSong inserts into ids and weights,
        // and a stale outUrl would be returned as a new result.
        ids.clear();
        weights.clear();
        outUrl = "";
        searchedArtist = artistName;
        searchedSong = songName;
        waveUrl = "";
        imageUrl = "";

        // Lower-cases song then artist and turns every character outside letters, digits and
        // spaces into a space. For example, song "Don't Stop" and artist "Queen" become "don t
        // stop queen".
        String consistencyQuery = (songName.toLowerCase(Locale.ENGLISH) + " " + artistName.toLowerCase(Locale.ENGLISH)).replaceAll("[^a-zA-Z0-9 ]", " ");

        String urlValue = SEARCH_TRACK_URL;

        try {
            urlValue = SEARCH_TRACK_URL.replace("${query}",
                    URLEncoder.encode(consistencyQuery, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Java guarantees UTF-8 support, so this branch is not expected to run.
            urlValue = SEARCH_TRACK_URL + consistencyQuery;
        }

        // The request carries the header "Authorization: OAuth <token>", and the token is fetched
        // or reused by getSoundCloudToken.
        String resultJson = InternetUtilityClass.getPageContent(urlValue + "&limit=" + RESULT_LIMIT,
                new String[]{OAUTH_HEADER[0], OAUTH_HEADER[1] + getSoundCloudToken()});
        // Works only through side effects: on success it fills outUrl, user, title, links and the
        // other track fields.
        extractStreamUrls(resultJson);

        /**Now I build the SongInfo to return*/
        if (outUrl.compareTo("") != 0) {
            SongInfo outSong =
                    new SongInfo(searchedArtist, searchedSong, outUrl, "", user, title, links);
            outSong.setDownloadable(isDownloadable);
            outSong.setImageUrl(imageUrl);
            outSong.setDurationMs(duration);
            // A track whose links match NOT_ALLOWED gives null even though a stream was found.
            if(isSongAllowed(outSong)) {
                return outSong;
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Scores each result that has a stream_url, passes isConsistent and has no dislike vote, then
     * hands the ranked list to chooseSong. A reply that is not a JSON array throws JSONException,
     * which leaves outUrl empty.
     */
    private void extractStreamUrls(String resultJson) {
        try {
            JSONArray resultJsonArray = new JSONArray(resultJson);
            for (int i = 0; i < resultJsonArray.length(); i++) {
                JSONObject json = resultJsonArray.getJSONObject(i);

                // Both texts go to isConsistent: this one also holds the description, and the one
                // below leaves it out.
                String tempContentToCheck =
                        resultJsonArray.getJSONObject(i).optString("title", "") + " "
                        + resultJsonArray.getJSONObject(i).optString("tag_list", "") + " "
                        + resultJsonArray.getJSONObject(i).optString("description", "") + " "
                        + resultJsonArray.getJSONObject(i).optString("track_type", "");

                String contentToCheck =
                        resultJsonArray.getJSONObject(i).optString("title", "") + " "
                                + resultJsonArray.getJSONObject(i).optString("tag_list", "") + " "
                                + resultJsonArray.getJSONObject(i).optString("track_type", "");

                String linkUrl =
                        resultJsonArray.getJSONObject(i).optString("permalink_url", "");

                String title = resultJsonArray.getJSONObject(i).optString("title", "");

                // Results without a stream_url are never ranked, since no playable URL could be
                // built from them.
                if (json.has("stream_url")) {
                    float currWeight = 0;
                    if (SearcherUtilities.isConsistent(searchedArtist, searchedSong, contentToCheck,
                            tempContentToCheck, toAvoid)
                            && !SongVotesSingleton.getInstance(null).isSongPresent(linkUrl, SongVote.DISLIKE)
                            && !CommunitySuggestionsSingleton.getInstance(null).isSongPresent(linkUrl, SongVote.DISLIKE)) {
                        // A title tag such as "radio edit", or a like from either vote store, puts
                        // the track above any similarity-scored one.
                        if(isSearchTagsContained(title)
                                || SongVotesSingleton.getInstance(null).isSongPresent(linkUrl, SongVote.LIKE)
                                || CommunitySuggestionsSingleton.getInstance(null).isSongPresent(linkUrl, SongVote.LIKE)) {
                            // Weight 3 is kept for a tag match alone; a like from either store
                            // raises it to 5, whether or not the tag matched.
                            currWeight = 3;
                            if(CommunitySuggestionsSingleton.getInstance(null).isSongPresent(linkUrl, SongVote.LIKE)
                                    || SongVotesSingleton.getInstance(null).isSongPresent(linkUrl, SongVote.LIKE)) {
                                currWeight = 5;
                            }
                            addSong(i, currWeight);
                        } else {
                            // Unvoted, untagged tracks are weighted by
                            // DiceDistance.diceCoefficient between the lower-cased title and
                            // "artist song".
                            String toCompare = searchedArtist + " " + searchedSong;
                            currWeight = (float) DiceDistance.diceCoefficient(title.toLowerCase(Locale.ENGLISH), toCompare.toLowerCase(Locale.ENGLISH));
                            addSong(i, currWeight);
                        }
                    }
                }
            }
            // chooseSong runs only with at least one candidate; any exception it throws is
            // dropped, leaving whatever fields it had set.
            if (ids.size() > 0) {
                try {
                    chooseSong(ids, resultJsonArray);
                } catch (Exception e) {
                }
            }
        } catch (JSONException e) {
            outUrl = "";
        }
    }

    /**
     * Case-insensitive substring test of the title against each entry of TAGS_TO_SEARCH_FOR; the
     * first match returns true.
     */
    private boolean isSearchTagsContained(String title) {
        for(int i=0; i<TAGS_TO_SEARCH_FOR.length; i++) {
            if(title.toLowerCase(Locale.ENGLISH).contains(TAGS_TO_SEARCH_FOR[i].toLowerCase(Locale.ENGLISH))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Inserts before the first entry whose weight is not greater, so the lists stay in descending
     * order and a tie goes ahead of older equal weights. For example, adding 3 to weights [5, 3]
     * puts the new entry at index 1.
     */
    private void addSong(int currId, float weight) {
        // insert currId with weight in order
        for (int i = 0; i < ids.size(); i++) {
            if (weight >= weights.get(i)) {
                ids.add(i, currId);
                weights.add(i, weight);
                return;
            }
        }
        // if not inserted in order, i add at the end
        ids.add(currId);
        weights.add(weight);
    }

    /**
     * Roulette pick among the first numURLs candidates in proportion to their weight. With weights
     * [5, 3, 0.4] the total is 8.4: a draw below 5 picks the first, below 8 the second, otherwise
     * the third.
     */
    private void chooseSong(List<Integer> ids, JSONArray resultJsonArray) throws JSONException {
        int numURLs = Math.min(MAX_URLS, ids.size());
        float totalWeight = 0;
        for (int i = 0; i < numURLs; i++) {
            totalWeight += weights.get(i);
        }
        Random rnd = new Random();
        // weighted random pick among the best candidates
        float randomWeight = rnd.nextFloat() * totalWeight;
        float currW = 0;
        int i = 0;
        while (i < numURLs) {
            currW += weights.get(i);
            if (randomWeight < currW) {
                // stream_url was checked by extractStreamUrls before the index was added, so
                // getString finds it here.
                outUrl =
                        resultJsonArray.optJSONObject(ids.get(i)).getString("stream_url") + "?"
                                + CONSUMER_KEY;

                user = "";
                title = "";
                links = "";

                user =
                        resultJsonArray.getJSONObject(ids.get(i)).optJSONObject("user").optString(
                                "username", "");

                title = resultJsonArray.getJSONObject(ids.get(i)).optString("title", "");

                links = resultJsonArray.getJSONObject(ids.get(i)).optString("permalink_url", "");
                links +=
                        " " + resultJsonArray.getJSONObject(ids.get(i)).getJSONObject("user")
                                .optString("permalink_url", "");
                isDownloadable =
                        resultJsonArray.getJSONObject(ids.get(i)).optBoolean("downloadable");

                waveUrl =
                        resultJsonArray.getJSONObject(ids.get(i)).optString("waveform_url");
                duration =
                        resultJsonArray.getJSONObject(ids.get(i)).optLong("duration");
                // A waveform URL ending in ".png" is rewritten to the ".json" form of the same
                // waveform.
                if (waveUrl != null) {
                    if (waveUrl.contains(".png")) {
                        waveUrl = waveUrl.replace(".png", ".json");
                    }
                }

                imageUrl =
                        resultJsonArray.getJSONObject(ids.get(i)).optString("artwork_url");
                if (imageUrl != null) {
                    imageUrl = imageUrl.replace("-large", COVER_SIZE_FORMAT);
                }

                // Stop at the first entry whose running total passes the draw; the fields now
                // describe that track.
                break;
            } else {
                i++;
            }
        }
    }

    /**
     * Draws results in proportion to playback count and rejects those failing isConsistent, a
     * dislike vote, or whose permalink occurs in excludeLinkText. Each rejected entry is removed
     * before the next draw. When none is left, search runs with the same arguments and its chosen
     * fields feed the SongInfo built below.
     */
    @Override
    public SongInfo searchAnotherVersion(String artistName, String songName,
            final String excludeLinkText, final String[] toAvoid) {
        this.toAvoid = toAvoid;
        ids.clear();
        // Cleared so that an empty outUrl after the loop means no version was found.
        outUrl = "";
        searchedArtist = artistName;
        searchedSong = songName;

        String consistencyQuery = (songName.toLowerCase(Locale.ENGLISH) + " " + artistName.toLowerCase(Locale.ENGLISH)).replaceAll("[^a-zA-Z0-9 ]", " ");
        String urlValue = SEARCH_TRACK_URL;

        try {
            urlValue = SEARCH_TRACK_URL.replace("${query}",
                    URLEncoder.encode(consistencyQuery, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            urlValue = SEARCH_TRACK_URL + consistencyQuery;
        }

        String resultJson = InternetUtilityClass.getPageContent(urlValue + "&limit=" + RESULT_LIMIT,
                new String[]{OAUTH_HEADER[0], OAUTH_HEADER[1] + getSoundCloudToken()});
        try {
            JSONArray resultJsonArray = new JSONArray(resultJson);

            // Each pass either keeps the drawn track and breaks or removes it, so the loop ends
            // after at most as many passes as there are results.
            while (resultJsonArray.length() > 0) {
                // Index drawn by playback count; index 0 is used when all counts are zero.
                int randomElement = getIdOnPopularity(resultJsonArray);
                JSONObject json = resultJsonArray.getJSONObject(randomElement);

                String tempContentToCheck =
                        resultJsonArray.getJSONObject(randomElement).optString("title", "") + " "
                                + resultJsonArray.getJSONObject(randomElement).optString("tag_list", "") + " "
                                + resultJsonArray.getJSONObject(randomElement).optString("description", "") + " "
                                + resultJsonArray.getJSONObject(randomElement).optString("track_type", "");

                String contentToCheck = resultJsonArray.getJSONObject(randomElement)
                        .optString("title", "") + " " + resultJsonArray.getJSONObject(randomElement)
                        .optString("tag_list", "") + " " + resultJsonArray.getJSONObject(randomElement)
                        .optString("track_type", "");

                String linkUrl =
                        resultJsonArray.getJSONObject(randomElement).optString("permalink_url", "");

                // excludeLinkText is checked by substring, so a track is skipped when its
                // permalink appears anywhere in that text.
                if (json.has("stream_url")
                        && (SearcherUtilities.isConsistent(this.searchedArtist, this.searchedSong, contentToCheck,
                        tempContentToCheck, this.toAvoid))
                        && !excludeLinkText.contains(linkUrl)
                        && !SongVotesSingleton.getInstance(null).isSongPresent(linkUrl, SongVote.DISLIKE)
                        && !CommunitySuggestionsSingleton.getInstance(null).isSongPresent(linkUrl, SongVote.DISLIKE)) {
                    outUrl = resultJsonArray.getJSONObject(randomElement).getString("stream_url")
                            + "?" + CONSUMER_KEY;
                    user = "";
                    title = "";
                    links = "";
                    user =
                            resultJsonArray.getJSONObject(randomElement).optJSONObject("user")
                                    .optString("username", "");
                    title = resultJsonArray.getJSONObject(randomElement).optString("title", "");
                    links = resultJsonArray.getJSONObject(randomElement).optString("permalink_url", "");
                    links +=
                            " " + resultJsonArray.getJSONObject(randomElement).getJSONObject("user")
                                    .optString("permalink_url", "");
                    isDownloadable = resultJsonArray.getJSONObject(randomElement)
                            .optBoolean("downloadable");
                    waveUrl = resultJsonArray.getJSONObject(randomElement).optString("waveform_url");
                    // Same ".png" to ".json" and "-large" rewrites as in chooseSong, applied here
                    // without a null check.
                    waveUrl = waveUrl.replace(".png", ".json");
                    imageUrl = resultJsonArray.getJSONObject(randomElement).optString("artwork_url");
                    imageUrl = imageUrl.replace("-large", COVER_SIZE_FORMAT);
                    duration = resultJsonArray.getJSONObject(randomElement).optLong("duration");
                    break;
                } else {
                    // The array is replaced by removeElement's result for the rejected index
                    // before the next draw.
                    resultJsonArray = JsonUtilites.removeElement(resultJsonArray, randomElement);
                }
            }
            // Reached when every result was rejected; search then sets outUrl and the track fields
            // that the block below turns into a SongInfo.
            if (resultJsonArray.length() == 0) {
                search(artistName, songName, toAvoid);
            }
        } catch (JSONException e) {
            outUrl = "";
        }
        // Unlike search, no duration is set on this SongInfo.
        if (outUrl.compareTo("") != 0) {
            SongInfo outSong =
                    new SongInfo(searchedArtist, searchedSong, outUrl, "", user, title, links);
            outSong.setDownloadable(isDownloadable);
            outSong.setImageUrl(imageUrl);
            if(isSongAllowed(outSong)) {
                return outSong;
            }
            return null;
        } else {
            return null;
        }
    }

    // picks an index at random, weighted by playback count
    private int getIdOnPopularity(JSONArray resultJsonArray) throws JSONException {
        // Holds each result's playback_count as read; a missing count reads as 0.
        final int[] popularity = new int[resultJsonArray.length()];
        int popularitySum = 0;
        for(int i=0; i<resultJsonArray.length(); i++) {
            int currPopularity = resultJsonArray.getJSONObject(i).optInt("playback_count");
            popularity[i] = currPopularity;
            popularitySum += currPopularity;
        }
        // With all counts at zero there is nothing to weigh by, so the first result is taken.
        if(popularitySum <= 0) {
            return 0;
        }
        Random random = new Random();
        // For counts [10, 30, 60] the sum is 100 and value falls in 0..99: running totals 10, 40,
        // 100 give index 0 for 0..10, 1 for 11..40 and 2 for 41..99.
        int value = random.nextInt(popularitySum);
        int exappedSum = 0;
        for(int i=0; i<resultJsonArray.length(); i++) {
            exappedSum += resultJsonArray.getJSONObject(i).optInt("playback_count");
            if(exappedSum >= value) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Resolves a link into one track through the resolve endpoint. Artist and song of the SongInfo
     * stay empty, and any failure, such as a non-JSON reply or a missing user object, returns
     * null.
     */
    @Override
    public SongInfo resolveFromIntent(final String link) {
        String preparedLink = link;
        JSONObject resultJson;
        String urlValue = RESOLVE_URL;
        try {
            urlValue = urlValue.replace("${url}", URLEncoder.encode(preparedLink, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            urlValue = urlValue.replace("${url}", preparedLink);
        }

        String resultPage = InternetUtilityClass.getPageContent(urlValue,
                new String[]{OAUTH_HEADER[0], OAUTH_HEADER[1] + getSoundCloudToken()});
        try {
            resultJson = new JSONObject(resultPage);
            outUrl = resultJson.optString("stream_url") + "?" + CONSUMER_KEY;
            user = resultJson.optJSONObject("user").optString("username");
            title = resultJson.optString("title");
            // Resolved tracks get no waveform, so any value from an earlier search is cleared.
            waveUrl = "";
            imageUrl = resultJson.optString("artwork_url");
            if (imageUrl != null) {
                imageUrl = imageUrl.replace("-large", COVER_SIZE_FORMAT);
            }
            isDownloadable = resultJson.optBoolean("downloadable");
            links = resultJson.optString("permalink_url", "");
            links += " " + resultJson.getJSONObject("user")
                    .optString("permalink_url", "");
            duration = resultJson.optLong("duration");
            SongInfo searched = new SongInfo("", "", outUrl, "", user, title, links);
            searched.setDownloadable(isDownloadable);
            searched.setImageUrl(imageUrl);
            searched.setDurationMs(duration);
            if(isSongAllowed(searched)) {
                return searched;
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Resolves the first permalink of currSong, asks for its related tracks, then draws them
     * uniformly at random until one passes the same filters as getSongByTag. Returns null when all
     * are rejected or any step throws.
     */
    @Override
    public SongInfo getRelatedTrack(SongInfo currSong, final String[] toAvoidBlackList, final String excludeLinkText) {

        // Only the text before the first space is used, which is the track permalink; the uploader
        // permalink after it is ignored.
        final String currUrl = currSong.getLinks().split(" ")[0];

        String urlValue = RESOLVE_URL;

        try {
            urlValue = urlValue.replace("${url}", URLEncoder.encode(currUrl, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            urlValue = urlValue.replace("${url}", currUrl);
        }

        String resultPage = InternetUtilityClass.getPageContent(urlValue,
                new String[]{OAUTH_HEADER[0], OAUTH_HEADER[1] + getSoundCloudToken()});
        try {
            JSONObject trackDetails = new JSONObject(resultPage);
            // The resolve reply's "location" is cut at its first "?" so RELATED_TRACKS_PEDIX can
            // add its own query string.
            String relatedsPage = trackDetails.optString("location");
            if(relatedsPage.contains("?")) {
                relatedsPage = relatedsPage.substring(0, relatedsPage.indexOf("?"));
            }
            relatedsPage += RELATED_TRACKS_PEDIX;
            // This request is sent without the OAuth header.
            String relateds = InternetUtilityClass.getPageContent(relatedsPage);
            JSONArray relatedJsonArray = new JSONArray(relateds);
            while(relatedJsonArray.length() > 0) {
                int randomElement = new Random().nextInt(relatedJsonArray.length());
                String tempContentToCheck =
                        relatedJsonArray.getJSONObject(randomElement).optString("title", "") + " "
                        + relatedJsonArray.getJSONObject(randomElement).optString("tag_list", "") + " "
                        + relatedJsonArray.getJSONObject(randomElement).optString("description", "") + " "
                        + relatedJsonArray.getJSONObject(randomElement).optString("track_type", "");

                String contentToCheck =
                        relatedJsonArray.getJSONObject(randomElement).optString("title", "") + " "
                        + relatedJsonArray.getJSONObject(randomElement).optString("tag_list", "") + " "
                        + relatedJsonArray.getJSONObject(randomElement).optString("track_type", "");

                String currSongArtistName =  relatedJsonArray.getJSONObject(randomElement)
                        .optJSONObject("user")
                        .optString("username", "");
                String currSonglinkName =  relatedJsonArray.getJSONObject(randomElement)
                        .optString("title", "");

                String songToCheck =  currSongArtistName + " " + currSonglinkName;

                String linkUrl =
                        relatedJsonArray.getJSONObject(randomElement).optString("permalink_url", "");

                if (relatedJsonArray.getJSONObject(randomElement).has("stream_url")) {
                    // The related track's own title serves as both artist and song for
                    // isConsistent, since no searched names apply here.
                    if (SearcherUtilities.isConsistent(relatedJsonArray.getJSONObject(randomElement).optString("title", ""),
                            relatedJsonArray.getJSONObject(randomElement).optString("title", ""),
                            contentToCheck, tempContentToCheck, toAvoidBlackList)
                            && (!excludeLinkText.toLowerCase(Locale.ENGLISH).contains(songToCheck.toLowerCase(Locale.ENGLISH))
                            && !SongVotesSingleton.getInstance(null).isSongPresent(linkUrl, SongVote.DISLIKE)
                            && !CommunitySuggestionsSingleton.getInstance(null).isSongPresent(linkUrl, SongVote.DISLIKE))) {
                        outUrl =
                                relatedJsonArray.getJSONObject(randomElement).getString("stream_url")
                                        + "?" + CONSUMER_KEY;
                        user = "";
                        title = "";
                        links = "";
                        user = relatedJsonArray.getJSONObject(randomElement).optJSONObject("user")
                                .optString("username", "");
                        title = relatedJsonArray.getJSONObject(randomElement).optString("title", "");
                        links = relatedJsonArray.getJSONObject(randomElement).optString(
                                "permalink_url", "");
                        links +=
                                " " +
                                relatedJsonArray.getJSONObject(randomElement).getJSONObject("user")
                                .optString("permalink_url", "");

                        isDownloadable =
                        relatedJsonArray.getJSONObject(randomElement).optBoolean("downloadable");
                        waveUrl = relatedJsonArray.getJSONObject(randomElement).optString(
                                "waveform_url");
                        waveUrl = waveUrl.replace(".png", ".json");
                        imageUrl =
                                relatedJsonArray.getJSONObject(randomElement).optString(
                                        "artwork_url");
                        imageUrl = imageUrl.replace("-large", COVER_SIZE_FORMAT);
                        duration = relatedJsonArray.getJSONObject(randomElement).optLong("duration");
                        // The uploader name and title take the place of the searched artist and
                        // song, so later calls can build on this track.
                        SongInfo newSong =
                                new SongInfo(user, title, outUrl, "", user, title, links);
                        newSong.setDownloadable(isDownloadable);
                        newSong.setImageUrl(imageUrl);
                        newSong.setDurationMs(duration);
                        if(isSongAllowed(newSong)) {
                            return newSong;
                        } else {
                            // A blocked track is removed like any other rejection, and the loop
                            // draws again.
                            relatedJsonArray = JsonUtilites.removeElement(relatedJsonArray, randomElement);
                        }
                    } else {
                        relatedJsonArray = JsonUtilites.removeElement(relatedJsonArray, randomElement);
                    }
                } else {
                    relatedJsonArray = JsonUtilites.removeElement(relatedJsonArray, randomElement);
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Queries up to RESULT_LIMIT streamable tracks with the given tag and draws them uniformly at
     * random until one passes isConsistent, the exclusion text, the dislike checks and
     * isSongAllowed. Returns null when none passes or anything throws.
     */
    @Override
    public SongInfo getSongByTag(String tag, final String[] toAvoidBlackList, final String excludeLinkText) {
        String urlValue = SEARCH_BY_TAG_URL;

        try {
            urlValue = SEARCH_BY_TAG_URL.replace("@tag@", URLEncoder.encode(tag, "UTF-8"));
        } catch (Exception e) {
            // Reached only if encoding throws; the raw tag is inserted instead.
            urlValue = SEARCH_BY_TAG_URL.replace("@tag@", tag);
        }

        urlValue += "&limit=" + RESULT_LIMIT;

        final String resultPage = InternetUtilityClass.getPageContent(urlValue,
                new String[]{OAUTH_HEADER[0], OAUTH_HEADER[1] + getSoundCloudToken()});
        try {
            JSONArray resultJsonArray = new JSONArray(resultPage);

            while (resultJsonArray.length() > 0) {
                int randomElement = new Random().nextInt(resultJsonArray.length());
                String tempContentToCheck =
                        resultJsonArray.getJSONObject(randomElement).optString("title", "") + " "
                                + resultJsonArray.getJSONObject(randomElement).optString("tag_list", "") + " "
                                + resultJsonArray.getJSONObject(randomElement).optString("description", "") + " "
                                + resultJsonArray.getJSONObject(randomElement).optString("track_type", "");

                String contentToCheck =
                        resultJsonArray.getJSONObject(randomElement).optString("title", "") + " "
                                + resultJsonArray.getJSONObject(randomElement).optString("tag_list", "") + " "
                                + resultJsonArray.getJSONObject(randomElement).optString("track_type", "");

                String currSongArtistName = resultJsonArray.getJSONObject(randomElement)
                        .optJSONObject("user")
                        .optString("username", "");
                String currSonglinkName = resultJsonArray.getJSONObject(randomElement)
                        .optString("title", "");

                String songToCheck = currSongArtistName + " " + currSonglinkName;

                String linkUrl =
                        resultJsonArray.getJSONObject(randomElement).optString("permalink_url", "");

                if (resultJsonArray.getJSONObject(randomElement).has("stream_url")) {
                    // As in getRelatedTrack, the candidate title stands for both artist and song.
                    if (SearcherUtilities.isConsistent(resultJsonArray.getJSONObject(randomElement).optString("title", ""),
                            resultJsonArray.getJSONObject(randomElement).optString("title", ""),
                            contentToCheck, tempContentToCheck, toAvoidBlackList)
                            && (!excludeLinkText.toLowerCase(Locale.ENGLISH).contains(songToCheck.toLowerCase(Locale.ENGLISH))
                            && !SongVotesSingleton.getInstance(null).isSongPresent(linkUrl, SongVote.DISLIKE)
                            && !CommunitySuggestionsSingleton.getInstance(null).isSongPresent(linkUrl, SongVote.DISLIKE))) {
                        outUrl =
                                resultJsonArray.getJSONObject(randomElement).getString("stream_url")
                                        + "?" + CONSUMER_KEY;
                        user = "";
                        title = "";
                        links = "";
                        user = resultJsonArray.getJSONObject(randomElement).optJSONObject("user")
                                .optString("username", "");
                        title = resultJsonArray.getJSONObject(randomElement).optString("title", "");
                        links = resultJsonArray.getJSONObject(randomElement).optString(
                                "permalink_url", "");
                        links +=
                                " " +
                                        resultJsonArray.getJSONObject(randomElement).getJSONObject("user")
                                                .optString("permalink_url", "");

                        isDownloadable =
                                resultJsonArray.getJSONObject(randomElement).optBoolean("downloadable");
                        waveUrl = resultJsonArray.getJSONObject(randomElement).optString(
                                "waveform_url");
                        waveUrl = waveUrl.replace(".png", ".json");
                        imageUrl =
                                resultJsonArray.getJSONObject(randomElement).optString(
                                        "artwork_url");
                        imageUrl = imageUrl.replace("-large", COVER_SIZE_FORMAT);
                        duration = resultJsonArray.getJSONObject(randomElement).optLong("duration");
                        SongInfo newSong =
                                new SongInfo("", "", outUrl, "", user, title, links);
                        newSong.setDownloadable(isDownloadable);
                        newSong.setImageUrl(imageUrl);
                        newSong.setDurationMs(duration);
                        if(isSongAllowed(newSong)) {
                            return newSong;
                        } else {
                            resultJsonArray = JsonUtilites.removeElement(resultJsonArray, randomElement);
                        }
                    } else {
                        resultJsonArray = JsonUtilites.removeElement(resultJsonArray, randomElement);
                    }
                } else {
                    resultJsonArray = JsonUtilites.removeElement(resultJsonArray, randomElement);
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns false only when the song's links contain an entry of NOT_ALLOWED. A null song, or an
     * exception while reading links, counts as allowed.
     */
    private boolean isSongAllowed(SongInfo currSong) {
        if(currSong == null) {
            return true;
        }
        try {
            String currLinks = currSong.getLinks();
            for(String currNotAllowed : NOT_ALLOWED) {
                if(currLinks.contains(currNotAllowed)) {
                    return false;
                }
            }
            return true;
        } catch(Exception e) {
            return true;
        }
    }

    /**
     * Synchronized so concurrent callers share one token and do not all fetch at once. The token
     * is refreshed when missing or older than TOKEN_DURATION_TIME, and the fetch time is reset on
     * each refresh.
     */
    private synchronized String getSoundCloudToken() {
        if(token == null || (System.currentTimeMillis() - tokenStartTime) > TOKEN_DURATION_TIME) {
            token = InternetUtilityClass.getPageContent(SoundCloudSearcher.URL.replace("@secret@", SecretBuilder.build()));
            tokenStartTime = System.currentTimeMillis();
        }
        return token;
    }

}
