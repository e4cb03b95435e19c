/*
 * Measures how much of the current song is actually heard and, once enough has been heard, stores
 * it in a capped history kept in SharedPreferences, voting for it on the community server when
 * allowed. Callers start each song with resetCounter and then feed playback progress to
 * updateCounter as a fraction of the song; jumps bigger than one second of playback, such as
 * seeks, are not counted. From the fourth song on, a low-priority thread may pick random seeds
 * from that history and the saved songs, request suggestions and related playlists over HTTP, and
 * store the results. Plays lasting three to fifteen seconds can be reported as skips.
 */
package com.tellaren.rndradio.handlers;

import android.content.Context;
import android.content.SharedPreferences;

import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.beans.ResponseBean;
import com.tellaren.rndradio.beans.SongInfo;
import com.tellaren.rndradio.common.utilities.InternetUtilityClass;
import com.tellaren.rndradio.common.utilities.JsonUtilites;
import com.tellaren.rndradio.common.utilities.SecretBuilder;
import com.tellaren.rndradio.enums.SongVote;
import com.tellaren.rndradio.handlers.preferences.CommunitySuggestionHandler;
import com.tellaren.rndradio.handlers.preferences.LatestPlayedSongsHandler;
import com.tellaren.rndradio.handlers.preferences.LatestSongsHandler;
import com.tellaren.rndradio.handlers.preferences.SongUtilites;
import com.tellaren.rndradio.handlers.preferences.SuggestedSongsHandler;
import com.tellaren.rndradio.singletons.RootUserSingleton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScrobblingHandler {
    /**
     * A stored entry is artist + INSIDE_SONG_SEPARATOR + song, and entries are joined by
     * SONGS_SEPARATOR in one preference string, oldest first.
     */
    public static final String INSIDE_SONG_SEPARATOR = "@@@@@", SONGS_SEPARATOR = "######";
    private static final long SONG_MINIMUN_DURATION = 60000L; //ms of 1 min
    private static final float MIN_SONG_DURATION_FOR_SCROBBLING = 0.5f; //percentage of listening to add to scrobbling
    /**
     * MAX_STEP_MILLISECONDS is the largest progress step still counted as listening;
     * MIN_FOR_SKIPPED and MAX_FOR_SKIPPED bound, in milliseconds, the play time that counts as a
     * skip.
     */
    private static final long MAX_STEP_MILLISECONDS = 1000L, MIN_FOR_SKIPPED = 3000L, MAX_FOR_SKIPPED = 15000L;
    private static final int MINUTES_LISTENED_FOR_SCROBBLING = 4, MIN_RESET_TO_GET_SCROBBLING = 3;
    private static final String SCROBBLING_FILE_NAME = "scrobblingFileName";
    private static final int SCROBBLING_SONG_LIST_MAX_SIZE = 30, NUMBER_OF_SEEDS = 4;
    private static final int SUGGESTED_SONGS_TO_EXTRACT = 5;
    private static final String SCROBBLING_URL = "https://radio-api.example/suggestion?secret=@secret@";
    private static final String PLAYLIST_SCROBBLING_URL = "https://radio-api.example/playlist/withSongs?secret=@secret@";

    /**
     * All percent values are fractions of the song, 0.5 meaning half; prevSongPercent is -1 until
     * a song's first progress update.
     */
    private float prevSongPercent = 0f, maxPercentStep = 0f;
    private boolean isSongValid = true;
    private long songDuration = 0L;
    private float songListenedPercent = 0f;
    private final MainActivity mainActivity;
    /**
     * numberOfReset counts songs started through this instance; scrobblingSent blocks further
     * suggestion requests once one has been started, and is cleared again only when too few seeds
     * are found.
     */
    private int numberOfReset = 0;
    private boolean scrobblingSent = false;


    public ScrobblingHandler(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void resetCounter(long duration) {
        songListenedPercent = 0f;
        prevSongPercent = -1;
        // Songs of one minute or less are never scrobbled, because updateCounter ignores them.
        isSongValid = SONG_MINIMUN_DURATION < duration;
        songDuration = duration;
        // Converts one second into a fraction of the song: a 200000 ms song gives 1000 / 200000 =
        // 0.005.
        maxPercentStep = (float) MAX_STEP_MILLISECONDS / (float) songDuration;
        numberOfReset ++;

        if (!scrobblingSent && numberOfReset > MIN_RESET_TO_GET_SCROBBLING) {
            // Past the threshold each reset has an even chance to start the request; after that,
            // later resets start none unless getSongSuggetions clears the flag.
            if (new Random().nextFloat() > 0.50) { //50% chance
                Thread exceThread = new Thread(new Runnable() {@Override public void run() { getSongSuggetions(); }});
                exceThread.setPriority(Thread.MIN_PRIORITY);
                exceThread.start();
                scrobblingSent = true;
            }
        }
    }
    public void updateCounter(float progress) {
        if (isSongValid) {
            // The first update of a song only records a baseline.
            if (prevSongPercent != -1) {
                float progressDiff = Math.abs(progress - prevSongPercent);
                // For the 200000 ms song, a step of 0.004 (800 ms) counts, while a seek of 0.1 is
                // skipped but still becomes the new baseline below.
                if (progressDiff <= maxPercentStep) {
                    songListenedPercent += progressDiff;
                }
            }
            prevSongPercent = progress;

            // Either more than half the song or more than four minutes of it must be heard: a
            // 600000 ms song qualifies past 0.4, while a 200000 ms song needs over 100000 ms.
            if (songListenedPercent > MIN_SONG_DURATION_FOR_SCROBBLING || (songListenedPercent * songDuration) > (long) MINUTES_LISTENED_FOR_SCROBBLING * 60 * 1000) {
                Thread thread = new Thread(new Runnable() { @Override public void run() { addSongToScrobbling(true); }});
                thread.start();
                isSongValid = false; //prevents double scrobbling
            }
        }
    }

    /**
     * Records the song returned by getFirstSong; nothing happens when it is null.
     */
    public void addSongToScrobbling(boolean sendVoteToCommunityServer) {
        SongInfo song = mainActivity.getFirstSong();
        if (song != null) {
            String scrobbingSong = song.getArtist() + INSIDE_SONG_SEPARATOR + song.getSong();
            SharedPreferences prefs = mainActivity.getApplicationContext().getSharedPreferences(SCROBBLING_FILE_NAME, Context.MODE_PRIVATE);
            StringBuffer scrobblingStringBuffer = new StringBuffer(prefs.getString("scrobbling", ""));

            // A song already present gets neither a new entry nor a vote; presence is a substring
            // test on the whole stored string.
            if (!scrobblingStringBuffer.toString().contains(scrobbingSong)) {
                if (scrobblingStringBuffer.length() > 0) {
                    scrobblingStringBuffer.append(SONGS_SEPARATOR);
                }
                scrobblingStringBuffer.append(scrobbingSong);

                // A vote needs a non-empty first space-separated link, the caller's flag and a
                // song that isn't a local file.
                String songLink = song.getLinks() == null? "" : song.getLinks().split(" ")[0]; //takes the first link
                if (!songLink.equals("") && sendVoteToCommunityServer && !song.isLocalFile())
                    CommunitySuggestionHandler.sendSongVote(song, SongVote.LIKE, false);
            }

            // At most one entry is added per call, so dropping the first, oldest entry is enough:
            // 31 entries become 30.
            if (scrobblingStringBuffer.toString().split(SONGS_SEPARATOR).length > SCROBBLING_SONG_LIST_MAX_SIZE) {  //starts removing the oldest songs
                int indexOfFirstSep = scrobblingStringBuffer.indexOf(SONGS_SEPARATOR);
                String slicedString = scrobblingStringBuffer.substring(indexOfFirstSep + SONGS_SEPARATOR.length(), scrobblingStringBuffer.length());
                scrobblingStringBuffer = new StringBuffer(slicedString);
            }

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("scrobbling", scrobblingStringBuffer.toString());
            // apply writes the preference asynchronously.
            editor.apply();
        }
    }

    private void getSongSuggetions() {
        SharedPreferences prefs = mainActivity.getApplicationContext().getSharedPreferences(SCROBBLING_FILE_NAME, Context.MODE_PRIVATE);
        // An empty stored string splits into one blank entry, which the seed checks below reject.
        String[] scrobblingSongs; try { scrobblingSongs = prefs.getString("scrobbling", "").split(SONGS_SEPARATOR); } catch (Exception e) { scrobblingSongs = new String[0]; }

        // At least five candidate songs are needed for four seeds. The loop below only stops after
        // finding four entries with a non-blank artist and song, or when the candidates run out.
        if (scrobblingSongs.length + SongUtilites.getTotalSongNumber(mainActivity.getApplicationContext()) > NUMBER_OF_SEEDS) {
            List<String> seeds = new ArrayList<>(); //gets the seeds
            List<String> allSongs = new ArrayList<>( Arrays.asList(scrobblingSongs) );
            List<String> allSongsSaved = SongUtilites.getSongListForScrobbling(mainActivity.getApplicationContext());

            allSongs.addAll(allSongsSaved);
            // Picks candidates at random without replacement; every checked candidate is removed,
            // so the loop ends within allSongs.size() rounds.
            while (seeds.size() < NUMBER_OF_SEEDS && !allSongs.isEmpty()) {
                int randomNumber = new Random().nextInt(allSongs.size());
                // A seed needs a non-blank artist and a non-blank song on either side of
                // INSIDE_SONG_SEPARATOR.
                if (allSongs.get(randomNumber).split(INSIDE_SONG_SEPARATOR).length > 1 &&
                        allSongs.get(randomNumber).split(INSIDE_SONG_SEPARATOR)[0] != null && !allSongs.get(randomNumber).split(INSIDE_SONG_SEPARATOR)[0].trim().equals("") &&
                        allSongs.get(randomNumber).split(INSIDE_SONG_SEPARATOR)[1] != null && !allSongs.get(randomNumber).split(INSIDE_SONG_SEPARATOR)[1].trim().equals("")) {
                    seeds.add(allSongs.get(randomNumber));
                }
                allSongs.remove(randomNumber);

            }
            if (seeds.size() < NUMBER_OF_SEEDS) {
                scrobblingSent = false; //retries next time
                return;
            }

            JSONArray songsSuggestion = new JSONArray(); //converts to json the seeds list
            for (String song : seeds) {
                if (song.split(INSIDE_SONG_SEPARATOR).length > 1) {
                    try {
                        JSONObject songJsonObject = new JSONObject();
                        songJsonObject.put("artist", song.split(INSIDE_SONG_SEPARATOR)[0]);
                        songJsonObject.put("song", song.split(INSIDE_SONG_SEPARATOR)[1]);
                        songsSuggestion.put(songJsonObject);
                    } catch (Exception e) {}
                }
            }

            try {
                // Failures of either request are swallowed here while scrobblingSent stays true,
                // so this instance makes no further request.
                callSuggetionsService(songsSuggestion);
            } catch (Exception e) {}

        } else {
            scrobblingSent = false; //retries next time
        }
    }

    /**
     * Makes two requests in order: the seeds return candidate songs, and the chosen candidates are
     * then sent to fetch playlists. A failure of the first request or of parsing its body ends the
     * method before anything is saved.
     */
    private void callSuggetionsService(JSONArray seeds) throws Exception {
        String scrobblingEndPoint = SCROBBLING_URL.replace("@secret@", SecretBuilder.build());
        final ResponseBean scrobblingBean = InternetUtilityClass.sendPostWithReturn(scrobblingEndPoint, seeds.toString());

        JSONArray bodyToJson = new JSONArray(scrobblingBean.getResponseBody());
        List<SongInfo> suggestions = new ArrayList<>();

        // Takes up to five candidates at random without replacement, skipping any already present
        // in the saved, latest, suggested or latest-played stores; a response holding three
        // unknown songs yields three suggestions.
        while (suggestions.size() < SUGGESTED_SONGS_TO_EXTRACT && bodyToJson.length() > 0) {
            int randomPosition = new Random().nextInt(bodyToJson.length());

            String scrobblingArtist = bodyToJson.optJSONObject(randomPosition).optString("artist"); String scrobblingSong = bodyToJson.optJSONObject(randomPosition).optString("song");
            String scrobblingImage = bodyToJson.optJSONObject(randomPosition).optString("imageUrl");
            boolean isSongContained = SongUtilites.isSongAlreadySaved(scrobblingArtist, scrobblingSong, mainActivity.getApplicationContext()) || LatestSongsHandler.isSongAlreadyPresent(scrobblingArtist, scrobblingSong, mainActivity.getApplicationContext()) || SuggestedSongsHandler.isSongAlreadyPresent(scrobblingArtist, scrobblingSong, mainActivity.getApplicationContext()) || LatestPlayedSongsHandler.isSongAlreadyPresent(scrobblingArtist, scrobblingSong, mainActivity.getApplicationContext());
            if (!isSongContained) {
                suggestions.add(new SongInfo(scrobblingArtist, scrobblingSong, "", scrobblingImage, scrobblingArtist, scrobblingSong, ""));
            }

            bodyToJson = JsonUtilites.removeElement(bodyToJson, randomPosition);
        }

        JSONArray playlistParam = new JSONArray();
        for (SongInfo ele : suggestions) {
            JSONObject singlePlaylist = new JSONObject();
            singlePlaylist.put("song", ele.getSong()); singlePlaylist.put("artist", ele.getArtist());
            playlistParam.put(singlePlaylist);
        }

        // Suggestions are saved before the playlist request, so they remain even if that request
        // fails.
        for (SongInfo ele : suggestions) {
            SuggestedSongsHandler.saveSong(ele, mainActivity.getApplicationContext());
        }

        String playlistEndPoint = PLAYLIST_SCROBBLING_URL.replace("@secret@", SecretBuilder.build());
        final ResponseBean bean = InternetUtilityClass.sendPostWithReturn(playlistEndPoint, playlistParam.toString());
        // Only parsing and saving failures are swallowed here; playlists saved before a failure
        // stay saved.
        try {
            JSONArray playlistJson = new JSONArray(bean.getResponseBody());
            for (int i=0; i<playlistJson.length(); i++) {
                SuggestedSongsHandler.savePlaylist(mainActivity.getApplicationContext(), playlistJson.optJSONObject(i));
            }
        } catch (Exception e) {}
    }

    /**
     * Reads the counters of the song being tracked, so it must run before resetCounter starts the
     * next song, which would zero them. Example: 0.05 of a 200000 ms song is 10000 ms, inside the
     * three-to-fifteen-second window, and is reported.
     */
    public void checkToSendSongSkipped(final SongInfo songInfo) {
        float songPlayedMillis = songListenedPercent * songDuration;

        // Root users and local files never report skips; the report is sent on its own thread.
        if (!RootUserSingleton.getInstance().isRoot() && songPlayedMillis >= MIN_FOR_SKIPPED && songPlayedMillis <= MAX_FOR_SKIPPED && !songInfo.isLocalFile()) {
            Thread thread = new Thread(new Runnable() {@Override public void run() {
                CommunitySuggestionHandler.sendSongSkipped(songInfo);
            }});
            thread.start();
        }
    }
}
