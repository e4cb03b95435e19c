/*
 * Turns a free-text query into a display list of search suggestions. The list holds song rows from
 * the backend's songs array, with artist rows and an empty label row, taken from its artists
 * array, placed in front of them. getSearchSuggestions makes one blocking request and builds the
 * rows. extractArtists decides which artists are promoted ahead of the songs. initialize sends a
 * request on a background thread without using the answer.
 */
package com.tellaren.rndradio.song.searchers;

import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.beans.SearchBean;
import com.tellaren.rndradio.common.utilities.InternetUtilityClass;
import com.tellaren.rndradio.common.utilities.SecretBuilder;
import com.tellaren.rndradio.enums.SearchElementType;
import com.tellaren.rndradio.singletons.CrossApplicationReferencesSingleton;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class LastFMSearchManager {

	private static final String FIRST_SEARCH_URL = "https://radio-backend.example/search?q=@query@&limit=15&secret=@secret@";
	private static final String IMAGE_TAG_TARGET = "large";

	/**
	 * Taken from the cross-application singleton on the first search call and kept afterwards.
	 */
	private MainActivity mainActivity = null;

	//CALLED TO START REMOTE SERVICE
	public void initialize() {
		// The response and any error are discarded, and the caller does not wait for the request.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					InternetUtilityClass.getPageContent(FIRST_SEARCH_URL.replace("@secret@", SecretBuilder.build()));
				} catch (Exception e) {}
			}
		}).start();
	}

	public List<SearchBean> getSearchSuggestions(String query) {
		if (mainActivity == null)
			mainActivity = CrossApplicationReferencesSingleton.getInstance().getMainActivity();
		String searchUrl = "";
		try {
			searchUrl = FIRST_SEARCH_URL.replace("@query@", URLEncoder.encode(query, "UTF-8")).replace("@secret@", SecretBuilder.build());
		} catch (UnsupportedEncodingException e1) {
			// Reached when UTF-8 is reported unsupported, so the raw query goes into the URL
			// unencoded.
			searchUrl = FIRST_SEARCH_URL.replace("@query@", query).replace("@secret@", SecretBuilder.build());
		}
		try {
			// From here on, any exception makes the method return null. This includes a missing
			// songs or artists array, which optJSONArray returns as null.
			String pageContent = InternetUtilityClass.getPageContent(searchUrl);
			JSONArray songs = new JSONObject(pageContent).optJSONArray("songs");
			List<SearchBean> searchSuggestions = new ArrayList<SearchBean> ();
			for (int i = 0; i < songs.length(); ++i) {
				String artistName = songs.optJSONObject(i).optString("artist");
				String songName = songs.optJSONObject(i).optString("song");
				String songCoverUrl = songs.optJSONObject(i).optString("imageUrl");
				SearchBean song = new SearchBean();
				song.setImageUrl(songCoverUrl);
				song.setText1(songName);
				song.setText2(artistName);
				song.setSearchElementType(SearchElementType.SONG);
				searchSuggestions.add(song);
			}
			List<String> artistsInList = extractArtists(searchSuggestions);
			JSONArray artistsMatches = new JSONObject(pageContent).optJSONArray("artists");
			// Each artist is inserted at index 0 after the label, so the order becomes artists
			// (last extracted first), then the label, then the songs. An artist whose name matches
			// nothing in the artists array, ignoring case, gets no image.
			if (artistsInList != null && artistsInList.size() > 0) { //ARTIST IN SONGS SEARCH => INSERT SEVERAL ARTISTS
				SearchBean songLabel = new SearchBean();
				songLabel.setText1("");
				songLabel.setSearchElementType(SearchElementType.LABEL);
				searchSuggestions.add(0, songLabel);
				for (String actualArtists : artistsInList) {
					SearchBean tempArtists = new SearchBean();
					tempArtists.setText1(actualArtists);
					for (int i = 0; i < artistsMatches.length();++i) {
						if (artistsMatches.optJSONObject(i).optString("artist").equalsIgnoreCase(actualArtists)) {
							tempArtists.setImageUrl(artistsMatches.optJSONObject(i).optString("imageUrl"));
							break;
						}
					}					
					tempArtists.setSearchElementType(SearchElementType.ARTIST);
					searchSuggestions.add(0, tempArtists);
				}
			} else { //ARTIST IN SEARCH STRING => INSERT JUST ONE ARTIST
				// Only the first artist whose name contains the query, ignoring case, is added,
				// giving artist, label, songs. With no match, the list holds songs only.
				for (int i = 0; i < artistsMatches.length(); ++i) {
					if (artistsMatches.optJSONObject(i).optString("artist").toLowerCase(Locale.ENGLISH).contains(query.toLowerCase(Locale.ENGLISH))) {
						SearchBean artistSectionTitle = new SearchBean();
						artistSectionTitle.setText1("");
						artistSectionTitle.setSearchElementType(SearchElementType.LABEL);
						searchSuggestions.add(0, artistSectionTitle);
						SearchBean tempArtists = new SearchBean();
						tempArtists.setText1(artistsMatches.optJSONObject(i).optString("artist"));
						tempArtists.setImageUrl(artistsMatches.optJSONObject(i).optString("imageUrl"));
						tempArtists.setSearchElementType(SearchElementType.ARTIST);
						searchSuggestions.add(0, tempArtists);
						break;
					}
				}
			}
			return searchSuggestions;
		} catch (Exception e) {
		}
		return null;
	}


	/**
	 * Exact, case-sensitive match on text2. Returns null when no entry matches.
	 */
	private String extractArtistUrl(List<SearchBean> media, String artist) {
		for (SearchBean m : media) {
			if (m.getText2() != null && m.getText2().equals(artist))
				return m.getImageUrl();
		}
		return null;
	}


	/**
	 * Prefers the #text of the entry sized "large" and otherwise uses the last entry. An empty or
	 * null array ends in the catch and returns "".
	 */
	private String extractCoverImageUrl(JSONArray ja) {
		try {
    		for (int i = 0; i< ja.length(); ++i) {
    			if (ja.optJSONObject(i).optString("size").equals(IMAGE_TAG_TARGET)) 
    				return ja.optJSONObject(i).optString("#text");
    		}
    		return ja.optJSONObject(ja.length()-1).optString("#text");
    	} catch (Exception e) {}
    	return "";
	}

	/**
	 * An artist is promoted once three other songs share it, meaning four or more songs in total.
	 * For example, artists A,A,A,A,B give [A]. The contains check keeps an artist from being
	 * counted again, and each text2 must be non-null.
	 */
	private List<String> extractArtists(List<SearchBean> songs) {
		List<String> artist = new ArrayList<String>();
		for (int i = 0; i < songs.size(); ++i) {
			if (!artist.contains(songs.get(i).getText2())) {
				int repetition = 0;
				for (int c = 0; c < songs.size(); ++c) {
					if (i != c && songs.get(i).getText2().equals(songs.get(c).getText2()))
						repetition++;
					if (repetition >= 3) {
						artist.add(songs.get(i).getText2());
						break;
					}
				}
			}
		}
		return artist;
	}

}
