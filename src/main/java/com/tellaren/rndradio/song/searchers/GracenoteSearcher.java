/*
 * Asks a backend for songs similar to one artist and song pair, and returns up to three random
 * picks from its answer that the play history does not already contain. The request body is a JSON
 * array holding one object. The reply is read as a JSON array of objects with artist, song and
 * imageUrl fields.
 */
package com.tellaren.rndradio.song.searchers;

import com.tellaren.rndradio.beans.ResponseBean;
import com.tellaren.rndradio.beans.SimpleSongBean;
import com.tellaren.rndradio.common.utilities.InternetUtilityClass;
import com.tellaren.rndradio.common.utilities.JsonUtilites;
import com.tellaren.rndradio.common.utilities.SecretBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

class GracenoteSearcher {

	private static final String SCROBBLING_URL = "https://radio-backend.example/suggestion?secret=@secret@";
	private static final int SIMILAR_SONG_OUTPUT = 3;

	public List<SimpleSongBean> searchSimilarSong (String artist, String song, String history) {
		String url = SCROBBLING_URL.replace("@secret@", SecretBuilder.build());
		String body = "";
		// The body looks like [{"artist":"A","song":"S"}]. If building it fails, an empty body is
		// posted instead.
		try {
			JSONArray simpleSongs = new JSONArray();
			JSONObject temp = new JSONObject();
			temp.put("artist", artist);
			temp.put("song", song);
			simpleSongs.put(temp);
			body = simpleSongs.toString();
		} catch (Exception e) {}
		ResponseBean responseBean = InternetUtilityClass.sendPostWithReturn(url, body);
		List<SimpleSongBean> similarSongs = new ArrayList<SimpleSongBean> ();
		try {
			JSONArray suggestedSongs = new JSONArray (responseBean.getResponseBody());
			// Each pass picks a random remaining index and then removes that element, so no entry
			// is examined twice. Example: 10 entries with 2 of them in the history give 3 picks
			// after 3 to 5 passes.
			while (suggestedSongs.length() > 0 && similarSongs.size() < SIMILAR_SONG_OUTPUT) {
				int index = new Random().nextInt(suggestedSongs.length());
				String artistName = suggestedSongs.optJSONObject(index).optString("artist");
				String songName = suggestedSongs.optJSONObject(index).optString("song");
				String artistImage = suggestedSongs.optJSONObject(index).optString("imageUrl");
				// The skip test is a case-insensitive substring match of "artist song" anywhere in
				// the history string.
				if (!history.toLowerCase(Locale.ENGLISH).contains((artistName+" "+songName).toLowerCase(Locale.ENGLISH))) {
					SimpleSongBean similarSong = new SimpleSongBean();
					similarSong.setArtist(artistName);
					similarSong.setSong(songName);
					similarSong.setImageUrl(artistImage);
					similarSongs.add(similarSong);
				}
				suggestedSongs = JsonUtilites.removeElement(suggestedSongs, index);
			}
		} catch (Exception e) {}
		return similarSongs;
	}
}
