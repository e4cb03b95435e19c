/*
 * Fetches song, artist, album and top-track details from remote JSON web services and fills the
 * app's information beans with them. Each public method fills the @...@ placeholders of a URL
 * template, downloads the page with InternetUtilityClass and parses it with org.json. Parse errors
 * are swallowed, so a method returns null, a partly filled bean or a partial list. Song and album
 * descriptions are asked for in the device locale; if empty and that locale is not English, they
 * are asked for again in English and marked by clearContent. getCustomSearchInfo runs a free-text
 * track search and passes the top hit to getArtistInfo or getSongInfo.
 */
package com.tellaren.rndradio.downloaders;

import android.content.Context;

import com.tellaren.rndradio.R;
import com.tellaren.rndradio.common.utilities.DeviceMethods;
import com.tellaren.rndradio.common.utilities.InternetUtilityClass;
import com.tellaren.rndradio.common.utilities.LevenshteinDistance;
import com.tellaren.rndradio.common.utilities.SecretBuilder;
import com.tellaren.rndradio.singletons.CrossApplicationReferencesSingleton;
import com.tellaren.rndradio.song.info.beans.AlbumInformationBean;
import com.tellaren.rndradio.song.info.beans.ArtistInformationBean;
import com.tellaren.rndradio.song.info.beans.InformationInterface;
import com.tellaren.rndradio.song.info.beans.SongInformationBean;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SongInfoDownloader {

	/**
	 * Capped at 15 results by the service, while getArtistTopSongs keeps at most 12 of them.
	 */
	private static final String TOP_SONGS_URL = "https://ws.audioscrobbler.com/2.0/?method=artist.gettoptracks&artist=@artist@&mbid=@mbid@&format=json&limit=15";
	private static final String SONG_SEARCH_URL = "https://ws.audioscrobbler.com/2.0/?method=track.getInfo&artist=@artist@&track=@song@&format=json&lang=@lang@";
	private static final String ALBUM_SEARCH_URL = "https://ws.audioscrobbler.com/2.0/?method=album.getinfo&mbid=@mbid@&format=json&lang=@lang@";
	private static final String FIRST_SEARCH_URL = "https://ws.audioscrobbler.com/2.0/?method=track.search&format=json&limit=10&track=";
	private static final String ARTIST_SEARCH_URL = "https://song-info.example/songInfo/artist?secret=@secret@&mbid=@mbid@&artist=@artist@&lang=@lang@";
	/**
	 * Text from this marker onward is cut off by clearContent.
	 */
	private static final String LINK_PLACEHOLDER = "<a href=";

	/**
	 * Size label of the image entry that extractCoverImageUrl prefers.
	 */
	private static final String IMAGE_TAG_TARGET = "extralarge";
	private static final String DEFAULT_LANG = "en";

	/**
	 * Localized note put before descriptions that come only in English; both this and the
	 * constructor read the main activity from the singleton, so it must be set before an instance
	 * is built.
	 */
	private final String onlyInEnglishString = CrossApplicationReferencesSingleton.getInstance().getMainActivity().getString(R.string.onlyEnglishAvailable);
	
	private final Context context;

	/**
	 * Class constructor
	 */
	public SongInfoDownloader() {
		context = CrossApplicationReferencesSingleton.getInstance().getMainActivity().getApplicationContext();
	}

	/**
	 * @param artistName name of the artist
	 * @param songName   name of the song
	 * @return SongInformationBean with the full information for the searched item (null if internet
	 * connection or API not working properly)
	 */
	public SongInformationBean getSongInfo(String artistName, String songName) {
		// Null names become empty strings so that URL encoding and the bean setters always get
		// text.
		if (artistName == null) {
			artistName = "";
		}

		if (songName == null) {
			songName = "";
		}

		String urlToRetrieve;
		String locale = DeviceMethods.getLocale(context);

		try {
			urlToRetrieve = SONG_SEARCH_URL.replace("@artist@", URLEncoder.encode(artistName, "UTF-8")).replace("@song@", URLEncoder.encode(songName, "UTF-8")).replace("@lang@", locale);
		} catch (Exception e) {
			// If encoding throws, the raw names are inserted unencoded.
			urlToRetrieve = SONG_SEARCH_URL.replace("@artist@", artistName).replace("@song@", songName).replace("@lang@", locale);
		}

		String content = InternetUtilityClass.getPageContent(urlToRetrieve);

		try {
			SongInformationBean bean = new SongInformationBean();
			bean.setArtist(artistName);
			bean.setSong(songName);

			// Any parsing failure below, such as a missing track, artist or toptags object, ends
			// in the outer catch and a null result; only the album block is optional.
			JSONObject json = new JSONObject(content);
			JSONObject track = json.optJSONObject("track");
			bean.setSongUrl(track.optString("url"));

			bean.setArtistUrl(track.optJSONObject("artist").optString("url"));
			bean.setArtistId(track.optJSONObject("artist").optString("mbid"));

			if (track.optJSONObject("album") != null) {
				bean.setAlbum(track.optJSONObject("album").optString("title"));
				bean.setAlbumUrl(track.optJSONObject("album").optString("url"));
				bean.setAlbumId(track.optJSONObject("album").optString("mbid"));
				bean.setImageUrl(extractCoverImageUrl(track.optJSONObject("album").optJSONArray("image")));
			}

			JSONArray tags = track.optJSONObject("toptags").optJSONArray("tag");
			// Tag names are joined with ", ", e.g. rock and pop give "rock, pop"; an empty tag
			// array gives "".
			StringBuilder myTags = new StringBuilder();
			for (int i = 0; i < tags.length(); i++) {
				if (myTags.length() > 0) {
					myTags.append(", ");
				}
				myTags.append(tags.optJSONObject(i).optString("name"));
			}
			bean.setTags(myTags.toString());

			String wiki = "";

			if (track.optJSONObject("wiki") != null) {
				wiki = track.optJSONObject("wiki").optString("content");
				// Text in the device language is not marked as forced, so no English-only note is
				// added.
				wiki = clearContent(wiki, false);
			}

			// Example: locale "it" with no wiki gives a second request with lang=en, whose text
			// gets the English-only note.
			if ((wiki == null || wiki.trim().equals("")) && !locale.equals(DEFAULT_LANG)) {
				// Its own catch means a failed English request keeps the empty text instead of
				// dropping the whole bean.
				try {
					String urlToRerieveForced = SONG_SEARCH_URL.replace("@artist@", URLEncoder.encode(artistName, "UTF-8")).replace("@song@", URLEncoder.encode(songName, "UTF-8")).replace("@lang@", DEFAULT_LANG);
					String contentWiki = InternetUtilityClass.getPageContent(urlToRerieveForced);
					JSONObject jsonTemp = new JSONObject(contentWiki);
					JSONObject trackTemp = jsonTemp.optJSONObject("track");

					wiki = trackTemp.optJSONObject("wiki").optString("content");
					wiki = clearContent(wiki, true);
				} catch (Exception e) {
				}
			}

			bean.setSongInformation(wiki.trim());

			return bean;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * @param mbid   unique ID of the artist (null or "" if not known)
	 * @param artist name of the artist to search
	 * @return ArtistInformationBean filled with the information retrieved for the searched artist
	 */
	public ArtistInformationBean getArtistInfo(String mbid, String artist, boolean isDarkTheme) {
		// The artist name is set first so the bean still carries it if the request fails.
		ArtistInformationBean bean = new ArtistInformationBean();
		bean.setArtist(artist);
		JSONObject artistJson = null;
		int similarArtistNum;

		try {
			String urlToRerieve;

			String locale = DeviceMethods.getLocale(context);

			// With no mbid the lookup goes by encoded name; with an mbid the name parameter is
			// left empty.
			if (mbid == null || mbid.equals("")) {
				urlToRerieve = ARTIST_SEARCH_URL.replace("@secret@", SecretBuilder.build()).replace("@mbid@", "").replace("@artist@", URLEncoder.encode(artist, "UTF-8")).replace("@lang@", locale);
			} else {
				urlToRerieve = ARTIST_SEARCH_URL.replace("@secret@", SecretBuilder.build()).replace("@mbid@", mbid).replace("@artist@", "").replace("@lang@", locale);
			}

			String content = InternetUtilityClass.getPageContent(urlToRerieve);

			JSONObject json = new JSONObject(content);
			artistJson = json.optJSONObject("artist");
			bean.setArtist(artistJson.optString("name"));
			bean.setArtistID(artistJson.optString("mbid"));
			bean.setArtistUrl(artistJson.optString("url"));

			// When the response flags defaultLanguage as true, the bio is treated as forced and
			// gets the English-only note.
			boolean isDefaultLanguage = new JSONObject(content).getBoolean("defaultLanguage");

			String mybio = "";
			if (artistJson.optJSONObject("bio") != null) {
				mybio = artistJson.optJSONObject("bio").optString("content");
				mybio = clearContent(mybio, isDefaultLanguage);
			}
			bean.setDescription(mybio.trim());

			// Set only on success, since the later blocks run only when this block did not return
			// early.
			similarArtistNum = isDarkTheme ? 4 : 5;
		} catch (Exception e) {
			return bean;
		}

		// Similar artists, tags and image each sit in their own try, so a failure in one leaves
		// what the others filled.
		try {
			if (artistJson.optJSONObject("similar") != null) {
				JSONArray similar = artistJson.optJSONObject("similar").optJSONArray("artist");
				for (int i = 0; i < similar.length(); i++) {
					String name = similar.optJSONObject(i).optString("name");
					String imageUrl = extractCoverImageUrl(similar.optJSONObject(i).optJSONArray("image"));
					// Entries use the form name@@@imageUrl.
					bean.getSimilarArtist().add(name + "@@@" + imageUrl);
					// Stops once 4 entries (dark theme) or 5 (light theme) are stored.
					if (bean.getSimilarArtist().size() >= similarArtistNum) {
						break;
					}
				}
			}
		} catch (Exception e) {
		}

		try {
			JSONArray tags = artistJson.optJSONObject("tags").optJSONArray("tag");
			StringBuilder myTags = new StringBuilder();
			for (int i = 0; i < tags.length(); i++) {
				if (myTags.length() > 0) {
					myTags.append(", ");
				}
				myTags.append(tags.optJSONObject(i).optString("name"));
			}
			bean.setTags(myTags.toString());

			bean.setImageUrl(extractCoverImageUrl(artistJson.optJSONArray("image")));
		} catch (Exception e) {
		}

		return bean;
	}

	/**
	 * Returns a list of the top songs for a certain artist + cover art
	 *
	 * @param bean artist information (name + unique ID)
	 */
	public List<String> getArtistTopSongs(ArtistInformationBean bean, boolean isDarkTheme) {
		List<String> topSongs = new ArrayList<>();

		String urlToRerieve;

		// A null artist ID is sent as an empty mbid, so the lookup relies on the artist name.
		if (bean.getArtistID() != null) {
			urlToRerieve = TOP_SONGS_URL.replace("@mbid@", bean.getArtistID());
		} else {
			urlToRerieve = TOP_SONGS_URL.replace("@mbid@", "");
		}

		try {
			urlToRerieve = urlToRerieve.replace("@artist@", URLEncoder.encode(bean.getArtist(), "UTF-8"));
		} catch (Exception e) {
			try {
				urlToRerieve = urlToRerieve.replace("@artist@", bean.getArtist());
			} catch (Exception e1) {
				// Reached when both encoding and the raw replace throw, e.g. for a null artist
				// name; the service then finds nothing and the list stays empty.
				urlToRerieve = urlToRerieve.replace("@artist@", "sadasdasdsadsadsadasdsad"); // non existing artist used as error
			}
		}

		String content = InternetUtilityClass.getPageContent(urlToRerieve);

		try {
			JSONObject json = new JSONObject(content);
			JSONObject tracks = json.optJSONObject("toptracks");

			JSONArray tracksArray = tracks.optJSONArray("track");

			// Keeps 12 tracks for the dark theme and 10 otherwise, out of the at most 15
			// requested.
			int topSongsNum = isDarkTheme ? 12 : 10;
			for (int i = 0; i < tracksArray.length(); i++) {
				String name = tracksArray.optJSONObject(i).optString("name");
				String imageUrl = extractCoverImageUrl(tracksArray.optJSONObject(i).optJSONArray("image"));
				topSongs.add(name + "@@@" + imageUrl);

				if (topSongs.size() >= topSongsNum) {
					break;
				}
			}
		} catch (Exception e) {
		}

		// On a failed or malformed response the list holds whatever was added before the error,
		// possibly nothing.
		return topSongs;
	}

	/**
	 * @param albumName name of the album
	 * @param artist    name of the artist
	 * @return Album information
	 */
	public AlbumInformationBean getAlbumInformation(String albumId, String albumName, String artist) {
		String urlToRetrieve;
		String locale = DeviceMethods.getLocale(context);

		urlToRetrieve = ALBUM_SEARCH_URL.replace("@mbid@", albumId).replace("@lang@", locale);

		String content = InternetUtilityClass.getPageContent(urlToRetrieve);

		// The given name and artist are stored first and stay if the request or parsing fails; a
		// good response replaces them.
		AlbumInformationBean bean = new AlbumInformationBean();
		bean.setAlbumName(albumName);
		bean.setArtist(artist);

		try {
			JSONObject json = new JSONObject(content);
			JSONObject album = json.optJSONObject("album");
			bean.setAlbumName(album.optString("name"));
			bean.setArtist(album.optString("artist"));
			bean.setAlbumUrl(album.optString("url"));

			bean.setImageUrl(extractCoverImageUrl(album.optJSONArray("image")));

			// Tags are read only when the key exists; without it the bean's tags are left
			// untouched.
			if (album.has("tags")) {

				JSONArray tags = album.optJSONObject("tags").optJSONArray("tag");
				StringBuilder myTags = new StringBuilder();
				for (int i = 0; i < tags.length(); i++) {
					if (myTags.length() > 0) {
						myTags.append(", ");
					}
					myTags.append(tags.optJSONObject(i).optString("name"));
				}
				bean.setTags(myTags.toString());
			}

			String wiki = "";
			if (album.optJSONObject("wiki") != null) {
				wiki = album.optJSONObject("wiki").optString("content");
				wiki = clearContent(wiki, false);
			}

			// Same English fallback as in getSongInfo, keyed by the album mbid.
			if ((wiki == null || wiki.trim().equals("")) && !locale.equals(DEFAULT_LANG)) {
				try {
					String urlToRetrieveForced = ALBUM_SEARCH_URL.replace("@mbid@", albumId).replace("@lang@", DEFAULT_LANG);
					String contentForced = InternetUtilityClass.getPageContent(urlToRetrieveForced);

					JSONObject jsonForced = new JSONObject(contentForced);
					JSONObject albumForced = jsonForced.optJSONObject("album");

					wiki = albumForced.optJSONObject("wiki").optString("content");
					wiki = clearContent(wiki, true);
				} catch (Exception e) {
				}
			}

			bean.setDescription(wiki.trim());

			if (album.optJSONObject("tracks") != null) {
				JSONArray tracks = album.optJSONObject("tracks").optJSONArray("track");
				for (int i = 0; i < tracks.length(); i++) {
					String song = tracks.optJSONObject(i).optString("name");
					// Every track gets the album cover, in the form name@@@imageUrl.
					bean.getTracks().add(song + "@@@" + bean.getImageUrl());
				}
			}
		} catch (Exception e) {
		}

		return bean;
	}


	/**
	 * Starting from a string, it returns the most probable song or artist searched (based on Levenshtein algorithm)
	 *
	 * @param name string to search
	 * @return song or artist information
	 */
	public InformationInterface getCustomSearchInfo(String name, boolean isDarkTheme) {
		// Stays null when the search fails or returns no tracks.
		InformationInterface songInformation = null;
		JSONArray firstSearch = null;
		try {
			String content = InternetUtilityClass.getPageContent(FIRST_SEARCH_URL + URLEncoder.encode(name, "UTF-8"));

			JSONObject json = new JSONObject(content);
			JSONObject results = json.optJSONObject("results");
			JSONObject trackmatches = results.optJSONObject("trackmatches");
			firstSearch = trackmatches.optJSONArray("track");
		} catch (Exception e) {
		}

		if (firstSearch != null && firstSearch.length() > 0) {
			int countHit = 0;
			// Compares each result with the next one, so n results give n - 1 pairs; a single
			// result gives no pair and is a song search.
			for (int i = 0; i < (firstSearch.length() - 1); i++) {
				String artist1 = firstSearch.optJSONObject(i).optString("artist");
				String artist2 = firstSearch.optJSONObject(i + 1).optString("artist");
				String track1 = firstSearch.optJSONObject(i).optString("name");
				String track2 = firstSearch.optJSONObject(i + 1).optString("name");

				int artistDiffLev = LevenshteinDistance.computeLevenshteinDistance(artist1.toLowerCase(Locale.ENGLISH),
						artist2.toLowerCase(Locale.ENGLISH));
				int trackDiffLev = LevenshteinDistance.computeLevenshteinDistance(track1.toLowerCase(Locale.ENGLISH),
						track2.toLowerCase(Locale.ENGLISH));
				// A pair counts when artists nearly match and titles clearly differ; e.g. a
				// 9-letter artist needs distance below 3, and titles of 10 and 12 letters need
				// distance above 5.
				if (artistDiffLev < (artist1.length() / 3) && trackDiffLev > (Math.min(track1.length(), track2.length()) / 2)) {
					countHit++;
				}
			}

			boolean isArtistSearch = firstSearch.length() > 1 && countHit >= firstSearch.length() * 6 / 9; // many different tracks by the same artist: artist search
			if (isArtistSearch) {
				// A null mbid makes getArtistInfo look the artist up by name.
				songInformation = getArtistInfo(null, firstSearch.optJSONObject(0).optString("artist"), isDarkTheme);
			} else {
				songInformation = getSongInfo(firstSearch.optJSONObject(0).optString("artist"), firstSearch.optJSONObject(0).optString("name"));
			}
		}

		return songInformation;
	}


	/**
	 * @param images JSONArray of the images received from the API call
	 * @return returns the url of the extralarge cover photo, or of the last one if not available
	 */
	private String extractCoverImageUrl(JSONArray images) {
		// Returns the extralarge entry's URL, else the last entry's; a null or empty array throws
		// inside the try and yields null.
		try {
			for (int i = 0; i < images.length(); i++) {
				if (images.optJSONObject(i).optString("size").equals(IMAGE_TAG_TARGET)) {
					return images.optJSONObject(i).optString("#text");
				}
			}

			return images.optJSONObject(images.length() - 1).optString("#text");
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * @param content  text that needs to be clear
	 * @param isForced if true, the content is prefixed with a note that it is only available in english
	 * @return the text clear
	 */
	private String clearContent(String content, boolean isForced) {
		// The regex turns each newline into a <br/> break.
		content = content.replaceAll("\\n", "<br/>"); // because webview does not read \n as new line

		int i = content.indexOf(LINK_PLACEHOLDER);
		if (i != -1) {
			content = content.substring(0, i); // removing original links
		}

		// The note is added only when text is left after cutting the links, so an all-link text
		// stays empty.
		if (isForced && !content.trim().equals("")) {
			content = onlyInEnglishString + "<br/><br/>" + content;
		}

		return content;
	}
}
