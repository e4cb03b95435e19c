/*
 * Downloads chart listings from several sources and turns each entry into a SongChartBean with
 * song, artist, image URL and link. Every method follows the same path: build a URL from a
 * template, fetch it with InternetUtilityClass, parse the JSON, then map entries until a
 * per-source cap is reached. Each entry is read inside its own try, so a malformed entry is
 * skipped while the rest are kept. If the response as a whole cannot be parsed into the expected
 * structure, the method returns null instead of a list. Some sources supply no link, and their
 * entries get the placeholder "none".
 */
package com.tellaren.rndradio.downloaders;

import com.tellaren.rndradio.beans.SongChartBean;
import com.tellaren.rndradio.common.utilities.CommonVariables;
import com.tellaren.rndradio.common.utilities.InternetUtilityClass;
import com.tellaren.rndradio.common.utilities.SecretBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChartsDownloader {
	
	/**
	 * Maximum number of entries returned per source. LASTFM_SIZE caps both Last.fm methods.
	 */
	private static final int SOUNDCLOUD_SIZE = 20;
	private static final int ITUNES_SIZE = 20;
	private static final int SPOTIFY_SIZE = 20;
	private static final int LASTFM_SIZE = 10;
	private static final int SHUFFLY_MUSIC_SIZE = 20;
	private static final int FANBURST_SIZE = 20;
	private static final int AUDIUS_MUSIC_SIZE = 20;

	private static final String SOUNDCLOUD_CHART_BASE_URL = "https://charts-service.example/charts/soundcloud?genre=@genre@";
	private static final String LASTFM_ARTIST_CHART_URL = "https://charts-service.example/charts/lastfm/artists";
	private static final String LASTFM_SONGS_CHART_URL = "https://charts-service.example/charts/lastfm/songs";
	private static final String SPOTIFY_CHART_URL = "https://charts-service.example/charts/spotify?country=@country@";
	private static final String SHUFFLY_MUSIC_CHART_URL = "https://charts-service.example/charts/shufflymusic/songs?interval=@interval@";
	private static final String FANBURST_CHART_URL = "https://api.fanburst.com/tracks/trending?per_page=30";
	/**
	 * Header name and value pair, passed only with the Fanburst request.
	 */
	private static final String[] REQUEST_HEADER = { "Accept-Version", "v1" };
	/**
	 * Built from CommonVariables.AUDIUS_API_HOST. The same host prefixes each track link in
	 * downloadAudiusChart.
	 */
	private static final String AUDIUS_CHART_URL = CommonVariables.AUDIUS_API_HOST + "/v1/tracks/trending?time=@time@";
	
	private static final String ITUNES_CHART_URL = "https://itunes.apple.com/@country@/rss/topsongs/limit=@limit@/@genre@/json";


	public List<SongChartBean> downloadSoundcloudChart(String genre) {
		String resultString = InternetUtilityClass.getPageContent(
				SOUNDCLOUD_CHART_BASE_URL.replace("@genre@", genre).replace("@secret@", SecretBuilder.build()));

		try {
			JSONArray resultArray = new JSONArray(resultString);

			List<SongChartBean> resultList = new ArrayList<SongChartBean>();
			for (int i = 0; i < resultArray.length(); i++) {
				try {
					SongChartBean songChartBean = new SongChartBean();
					songChartBean.setSong(resultArray.getJSONObject(i).optString("song"));
					songChartBean.setArtist(resultArray.getJSONObject(i).optString("artist"));
					songChartBean.setImageUrl(resultArray.getJSONObject(i).optString("imageUrl"));
					songChartBean.setLink(resultArray.getJSONObject(i).optString("link"));

					resultList.add(songChartBean);

					// Returning at the cap ends the loop early, so at most SOUNDCLOUD_SIZE beans
					// come back however long the array is.
					if (resultList.size() >= SOUNDCLOUD_SIZE)
						return resultList;
				} catch (Exception e) {
				}
			}
			return resultList;
		} catch (Exception e) {
		}

		return null;
	}

	/**
	 * Fills each bean with an artist rather than a track: the artist name goes into the song
	 * field, the artist field is a single space, and the link is "none".
	 */
	public List<SongChartBean> downloadLastFMChart() {
		String resultString = InternetUtilityClass
				.getPageContent(LASTFM_ARTIST_CHART_URL.replace("@secret@", SecretBuilder.build()));

		try {
			JSONArray resultArray = new JSONArray(resultString);

			List<SongChartBean> resultList = new ArrayList<SongChartBean>();
			for (int i = 0; i < resultArray.length(); i++) {
				try {
					SongChartBean songChartBean = new SongChartBean();

					songChartBean.setSong(resultArray.getJSONObject(i).optString("artist"));
					songChartBean.setArtist(" ");
					songChartBean.setLink("none");
					songChartBean.setImageUrl(resultArray.getJSONObject(i).optString("imageUrl"));

					resultList.add(songChartBean);

					// The cap counts only beans actually added, because skipped entries throw
					// before reaching add.
					if (resultList.size() >= LASTFM_SIZE)
						return resultList;
				} catch (Exception e) {
				}
			}
			return resultList;
		} catch (Exception e) {
		}

		return null;
	}

	/**
	 * Same response shape as the artist chart but with real song and artist fields, capped by
	 * LASTFM_SIZE.
	 */
	public List<SongChartBean> downloadLastFMSongsChart() {
		String resultString = InternetUtilityClass
				.getPageContent(LASTFM_SONGS_CHART_URL.replace("@secret@", SecretBuilder.build()));

		try {
			JSONArray resultArray = new JSONArray(resultString);

			List<SongChartBean> resultList = new ArrayList<SongChartBean>();
			for (int i = 0; i < resultArray.length(); i++) {
				try {
					SongChartBean songChartBean = new SongChartBean();

					songChartBean.setSong(resultArray.getJSONObject(i).optString("song"));
					songChartBean.setArtist(resultArray.getJSONObject(i).optString("artist"));
					songChartBean.setLink("none");
					songChartBean.setImageUrl(resultArray.getJSONObject(i).optString("imageUrl"));

					resultList.add(songChartBean);

					if (resultList.size() >= LASTFM_SIZE)
						return resultList;
				} catch (Exception e) {
				}
			}
			return resultList;
		} catch (Exception e) {
		}

		return null;
	}

	
	public List<SongChartBean> downloadFanburstChart() {
		String resultString = InternetUtilityClass.getPageContent(FANBURST_CHART_URL, REQUEST_HEADER);

		try {
			JSONArray resultArray = new JSONArray(resultString);

			List<SongChartBean> resultList = new ArrayList<SongChartBean>();
			for (int i = 0; i < resultArray.length(); i++) {
				try {
					SongChartBean songChartBean = new SongChartBean();

					songChartBean.setSong(resultArray.getJSONObject(i).optString("title"));

					// A missing "user" object makes optJSONObject return null, so the chained call
					// throws and the entry is skipped.
					String author = resultArray.getJSONObject(i).optJSONObject("user").optString("name");
					// Falls back to the user's permalink when the display name is empty or the
					// literal text "null".
					if(author==null || author.equals("") || author.equals("null")) {
						author = resultArray.getJSONObject(i).optJSONObject("user").optString("permalink");
					}

					songChartBean.setArtist(author);
					songChartBean.setLink(resultArray.getJSONObject(i).optString("url"));
					// getJSONObject throws when "images" is absent, so entries without artwork are
					// skipped rather than added with no image.
					songChartBean.setImageUrl(resultArray.getJSONObject(i).getJSONObject("images").optString("square_150"));

					resultList.add(songChartBean);

					if (resultList.size() >= FANBURST_SIZE)
						return resultList;
				} catch (Exception e) {
				}
			}
			return resultList;
		} catch (Exception e) {
		}

		return null;
	}
	
	public List<SongChartBean> downloadItunesChart(String country, String genre) {
		// Example: country "us", genre "21" gives .../us/rss/topsongs/limit=20/genre=21/json,
		// while an empty or null genre gives .../limit=20//json.
		String url = ITUNES_CHART_URL.replace("@country@", country).replace("@limit@", Integer.toString(ITUNES_SIZE));
		if(genre!=null && !genre.equals(""))
			url = url.replace("@genre@", "genre=" + genre);
		else
			url = url.replace("@genre@", "");

		String resultString = InternetUtilityClass.getPageContent(url);

		try {
			JSONObject itunesFeed = new JSONObject(resultString);
			// The entries sit under feed.entry. If either key is missing the chain yields null,
			// length() below throws, and the method returns null.
			JSONArray resultArray = itunesFeed.optJSONObject("feed").optJSONArray("entry");

			List<SongChartBean> resultList = new ArrayList<SongChartBean>();
			for (int i = 0; i < resultArray.length(); i++) {
				try {
					SongChartBean songChartBean = new SongChartBean();

					songChartBean.setSong(resultArray.getJSONObject(i).optJSONObject("im:name").optString("label"));
					songChartBean.setArtist(resultArray.getJSONObject(i).optJSONObject("im:artist").optString("label"));
					songChartBean.setLink("none");

					JSONArray imagesArray = resultArray.getJSONObject(i).optJSONArray("im:image");
					// Picks the image with the greatest "height" attribute. Heights 55, 60 and 170
					// select the 170 one. A non-numeric height makes parseInt throw and skips the
					// whole entry.
					int max = 0;
					String label = "";
					for(int j=0; j<imagesArray.length(); j++) {
						if( Integer.parseInt(imagesArray.optJSONObject(j).optJSONObject("attributes").optString("height")) > max ) {
							max = Integer.parseInt(imagesArray.optJSONObject(j).optJSONObject("attributes").optString("height"));
							label = imagesArray.optJSONObject(j).optString("label");
						}
					}
					// Stays an empty string when the entry has no images array entries or every
					// height is 0 or less.
					songChartBean.setImageUrl(label);

					resultList.add(songChartBean);

					if (resultList.size() >= ITUNES_SIZE)
						return resultList;
				} catch (Exception e) {
				}
			}
			return resultList;
		} catch (Exception e) {
		}

		return null;
	}
	
	
	public List<SongChartBean> downloadSpotifyChart(String country) {
		// country is substituted into the template as given; the response is a flat array of song,
		// artist and imageUrl objects.
		String resultString = InternetUtilityClass.getPageContent(SPOTIFY_CHART_URL.replace("@country@", country)
				.replace("@secret@", SecretBuilder.build()));

		try {
			JSONArray resultArray = new JSONArray(resultString);

			List<SongChartBean> resultList = new ArrayList<SongChartBean>();
			for (int i = 0; i < resultArray.length(); i++) {
				try {
					SongChartBean songChartBean = new SongChartBean();
					songChartBean.setSong(resultArray.getJSONObject(i).optString("song"));
					songChartBean.setArtist(resultArray.getJSONObject(i).optString("artist"));
					songChartBean.setImageUrl(resultArray.getJSONObject(i).optString("imageUrl"));
					songChartBean.setLink("none");

					resultList.add(songChartBean);

					if (resultList.size() >= SPOTIFY_SIZE)
						return resultList;
				} catch (Exception e) {
				}
			}
			return resultList;
		} catch (Exception e) {
		}

		return null;
	}

	public List<SongChartBean> downloadShufflyMusicChart(String period) {
		String resultString = InternetUtilityClass.getPageContent(
				SHUFFLY_MUSIC_CHART_URL.replace("@interval@", period).replace("@secret@", SecretBuilder.build()));

		try {
			JSONArray resultArray = new JSONArray(resultString);

			List<SongChartBean> resultList = new ArrayList<SongChartBean>();
			for (int i = 0; i < resultArray.length(); i++) {
				try {
					SongChartBean songChartBean = new SongChartBean();
					songChartBean.setSong(resultArray.getJSONObject(i).optString("song"));
					songChartBean.setArtist(resultArray.getJSONObject(i).optString("artist"));
					songChartBean.setLink(resultArray.getJSONObject(i).optString("link"));
					songChartBean.setImageUrl(resultArray.getJSONObject(i).optString("imageUrl"));

					resultList.add(songChartBean);

					if (resultList.size() >= SHUFFLY_MUSIC_SIZE)
						return resultList;
				} catch (Exception e) {
				}
			}
			return resultList;
		} catch (Exception e) {
		}

		return null;
	}

	/**
	 * interval must not be null, since equals is called on it before the request.
	 */
	public List<SongChartBean> downloadAudiusChart(String interval) {
		// "allTime" is mapped to "year" before it is sent; every other value goes into the time
		// parameter unchanged.
		if(interval.equals("allTime")) {
			interval = "year";
		}
		
		String resultString = InternetUtilityClass.getPageContent(AUDIUS_CHART_URL.replace("@time@", interval));

		try {
			JSONObject resultArrayObj = new JSONObject(resultString);
			// Tracks are under "data". When it is absent, optJSONArray returns null, length()
			// throws, and the method returns null.
			JSONArray resultArray = resultArrayObj.optJSONArray("data");

			List<SongChartBean> resultList = new ArrayList<SongChartBean>();
			for (int i = 0; i < resultArray.length(); i++) {
				try {
					SongChartBean songChartBean = new SongChartBean();
					
					songChartBean.setSong(resultArray.getJSONObject(i).optString("title"));
					songChartBean.setArtist(resultArray.getJSONObject(i).optJSONObject("user").optString("name"));
					
					// The link is an API track URL made from the host and the track id. Example:
					// id "abc" gives AUDIUS_API_HOST + "/v1/tracks/abc".
					songChartBean.setLink(CommonVariables.AUDIUS_API_HOST + "/v1/tracks/" + resultArray.getJSONObject(i).optString("id"));
					// Uses the 150x150 artwork entry. A missing "artwork" object throws and skips
					// the track.
					songChartBean.setImageUrl(resultArray.getJSONObject(i).optJSONObject("artwork").optString("150x150"));

					resultList.add(songChartBean);

					if (resultList.size() >= AUDIUS_MUSIC_SIZE)
						return resultList;
				} catch (Exception e) {
				}
			}
			return resultList;
		} catch (Exception e) {
		}

		return null;
	}
	
}
