/*
 * Coordinates the app's song searches: each public start method stops the tasks it would clash
 * with and runs a fresh task object on its own thread. A first search turns text, an artist, a
 * link or a chart entry into one playable SongInfo. Later similar searches do one of three things:
 * walk the stored chart list, follow a remembered tag, or ask LastFM or Gracenote for songs
 * related to a playlist song. Each suggestion is resolved through community suggestions first and
 * then the stream searchers. First, tag and similar results are posted to MainActivity on the UI
 * thread. Shared fields such as lastTag, lastSearchString, lastSongList and the two indexes decide
 * which kind of similar search runs next, and initializeCounters must run before usage counters
 * are read or incremented.
 */
package com.tellaren.rndradio.song.searchers;

import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.beans.SimpleSongBean;
import com.tellaren.rndradio.beans.SongChartBean;
import com.tellaren.rndradio.beans.SongInfo;
import com.tellaren.rndradio.common.utilities.StreamUtilities;
import com.tellaren.rndradio.enums.ChartType;
import com.tellaren.rndradio.enums.PlaylistType;
import com.tellaren.rndradio.enums.SearchType;
import com.tellaren.rndradio.enums.StreamingSource;
import com.tellaren.rndradio.handlers.preferences.SearchHistoryHandler;
import com.tellaren.rndradio.handlers.preferences.StreamersUtilizationHandler;
import com.tellaren.rndradio.preferences.PreferenceUtilities;
import com.tellaren.rndradio.singletons.CommunitySuggestionsSingleton;
import com.tellaren.rndradio.singletons.CrossApplicationReferencesSingleton;
import com.tellaren.rndradio.singletons.PlaylistInfoSingleton;
import com.tellaren.rndradio.songs.local.LocalSongsManager;
import com.tellaren.rndradio.stream.searchers.AbstractStreamSearcher;
import com.tellaren.rndradio.stream.searchers.AudiusSearcher;
import com.tellaren.rndradio.stream.searchers.FanburstSearcher;
import com.tellaren.rndradio.stream.searchers.JamendoSearcher;
import com.tellaren.rndradio.stream.searchers.SearchersCommonUtilities;
import com.tellaren.rndradio.stream.searchers.SoundCloudSearcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class SongSearcherWrapper {

	/**
	 * Attempt cap shared by the tag and similar loops; the tag loop stops after 5 tries, while the
	 * similar loop's <= test allows 6 attempts (tries 0 through 5).
	 */
	private static final int MAX_TRIES = 5;
	private final MainActivity mainActivity;
	private FirstSearchTask firstSearchTask;
	private SearchByTagTask searchByTagTask;
	private SimilarSearchTask similarSearchTask;
	private OtherVersionTask otherVersionTask;
	/**
	 * Counts similar searches since a tag was set; it starts at -1, and resetTagSearch or a
	 * successful first tag search sets it to 0. startSimilarSearch uses it to alternate tag and
	 * similarity searches.
	 */
	private int searchByTagIndex = -1;
	/**
	 * Working copy of the selected chart list, consumed from the head as songs are chosen; while
	 * non-null, similar searches walk this list instead of searching for related songs.
	 */
	private List<SongChartBean> lastSongList;
	private ChartType lastChartType;
	/**
	 * Tag of the current tag playlist; empty means tag mode is off. Each completed first search
	 * clears it.
	 */
	private String lastTag = "";
	private String lastSearchString = "";
	private final LastFMSearcher lastFMSearcher;
	private final GracenoteSearcher gracenoteSearcher;
	/**
	 * Number of similar searches since the last first search; every SEARCH_FIRST_QUERY_INTERVAL-th
	 * one reseeds from lastSearchString.
	 */
	private int searchSimilarIndex = 0;
	private final Random random = new Random();
	/**
	 * Usage count per streaming source, keyed by StreamingSource.toString(); the values weight the
	 * random choice of source.
	 */
	private final Map<String, Integer> counterMap = new HashMap<>();
	private SongImageSearcher songImageSearcher = new SongImageSearcher();

	/**
	 * A random.nextFloat() above 0.2 picks LastFM, so about 80% of similarity queries go to LastFM
	 * and 20% to Gracenote.
	 */
	private static final float SEARCH_TYPE_THREESHOLD = 0.2f;
	private static final int SEARCH_FIRST_QUERY_INTERVAL = 6;


	public SongSearcherWrapper( MainActivity mainActivity ) {

		this.mainActivity = mainActivity;
		lastFMSearcher = new LastFMSearcher(mainActivity);
		gracenoteSearcher = new GracenoteSearcher();

	}

	/**
	 * Loads the persisted per-source usage counts into counterMap. getStatisticStreamingSource and
	 * updateStreamingCounters unbox these values, so this must run before either.
	 */
	public void initializeCounters() {

		counterMap.clear();

		for (StreamingSource streamingSource : StreamingSource.values())
			counterMap.put( streamingSource.toString(), StreamersUtilizationHandler.getStreamerCounter( streamingSource, mainActivity.getApplicationContext()));

	}

	/**
	 * Stops every running task first, so only the newest first search can deliver a result; the
	 * search runs on a max-priority thread.
	 */
	public void startFirstSearch( String textToSearch, SearchType searchType ) {

		stopAll();

		firstSearchTask = new FirstSearchTask();

		Thread searchThread = new Thread( new Runnable() {
			@Override
			public void run() {
				firstSearchTask.execute( textToSearch, searchType.toString() );
			}
		});

		searchThread.setPriority(Thread.MAX_PRIORITY);

		searchThread.start();

	}

	public void startSearchByTag( String tag, PlaylistType playlistType ) {

		stopFirstSearch();
		stopSimilarSearch();
		stopSearchByTag();

		searchByTagTask = new SearchByTagTask();

		Thread searchThread = new Thread( new Runnable() {
			@Override
			public void run() {
				// The empty previous-songs list puts SearchByTagTask in first-search mode: it
				// stores the tag and reports through sendFirstSongToMainActivity, even when
				// nothing is found, passing playlistType along.
				searchByTagTask.execute( tag, "", playlistType );
			}
		});

		searchThread.setPriority(Thread.MAX_PRIORITY);

		searchThread.start();

	}


	public void startSimilarSearch( String previousSongsList ) {

		stopSimilarSearch();
		stopSearchByTag();

		// The choice between tag and similarity search is made inside the low-priority thread, so
		// the shared indexes are updated off the caller's thread.
		Thread searchThread = new Thread( new Runnable() {
			@Override
			public void run() {

				searchSimilarIndex++;

				if ( ! lastTag.equals("") )
					searchByTagIndex++;

				// With a tag set, indexes 0 to 3 always use the tag, and after that two of every
				// four do. Example: counting 1, 2, 3 onward after a reset to 0, calls 1 to 5 use
				// the tag, 6 and 7 use similarity, 8 and 9 the tag again, and so on.
				int testValue = searchByTagIndex % 4;

				if ( ! lastTag.equals("") && ( searchByTagIndex < 4 || testValue < 2 ) ) {

					stopSearchByTag();

					searchByTagTask = new SearchByTagTask();

					// False means the tag search ran out of tries without a song, so a similarity
					// search runs as fallback; a stopped tag search returns true and skips it.
					boolean searchResult = searchByTagTask.execute(lastTag, previousSongsList, null);

					if ( ! searchResult ) {

						stopSimilarSearch();

						similarSearchTask = new SimilarSearchTask();
						similarSearchTask.execute(previousSongsList);

					}

				}
				else {

					stopSimilarSearch();

					similarSearchTask = new SimilarSearchTask();
					similarSearchTask.execute(previousSongsList);

				}

			}
		});

		searchThread.setPriority( Thread.MIN_PRIORITY );

		searchThread.start();

	}

	/**
	 * Looks for a different recording of the same artist and title whose link is not already in
	 * previousUrls.
	 */
	public void startOtherVersionSearch( final SongInfo songInfo, final String previousUrls ) {

		stopOtherVersionSearch();

		otherVersionTask = new OtherVersionTask();

		Thread searchThread = new Thread( new Runnable() {
			@Override
			public void run() {
				otherVersionTask.execute( songInfo, previousUrls );
			}
		});

		searchThread.setPriority( Thread.MAX_PRIORITY);

		searchThread.start();

	}


	public void stopFirstSearch() {

		if ( firstSearchTask != null )
			firstSearchTask.stopSearch();

	}

	public void stopSimilarSearch() {

		if ( similarSearchTask != null )
			similarSearchTask.stopSearch();

	}

	public void stopOtherVersionSearch() {

		if ( otherVersionTask != null )
			otherVersionTask.stopSearch();

	}


	private void stopSearchByTag() {

		if ( searchByTagTask != null )
			searchByTagTask.stopSearch();

	}

	public void stopAll() {

		stopFirstSearch();
		stopSimilarSearch();
		stopSearchByTag();
		stopOtherVersionSearch();

	}

	/**
	 * Dropping the chart list switches later similar searches back to similarity mode.
	 */
	public void resetChartPlaylistRefences() {

		lastChartType = null;
		lastSongList = null;

	}

	/**
	 * Results are posted with runOnUiThread because the tasks call this from background threads.
	 */
	private void sendFirstSongToMainActivity( final SongInfo songInfo, final PlaylistType playlistType ) {

		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mainActivity.getFirstSearchResult(songInfo, playlistType);
			}
		});

	}

	private void sendSimilarSongToMainActivity( final SongInfo songInfo ) {

		mainActivity.runOnUiThread( new Runnable() {
			@Override
			public void run() {
				mainActivity.getSimilarSearchResult(songInfo);
			}
		});

	}

	public String getLastTag() {
		return lastTag;
	}

	/**
	 * With no configured sources SoundCloud is used, with one source it is used directly, and with
	 * several the choice is weighted by usage counts.
	 */
	private AbstractStreamSearcher getStreamSearcher() {

		List<StreamingSource> streamingSources = PreferenceUtilities.getStreamingSources( mainActivity.getApplicationContext() );

		if ( streamingSources == null || streamingSources.size() == 0 )
			return new SoundCloudSearcher();
		else {

			return SearchersCommonUtilities.getStreamSearcher( streamingSources.size() == 1 ? streamingSources.get(0) : getStatisticStreamingSource(streamingSources) );

		}

	}

	// sceglie una sorgente con probabilità proporzionale al suo utilizzo
	private StreamingSource getStatisticStreamingSource( List<StreamingSource> streamingSources ) {

		List<Integer> vettore = new ArrayList<>();

		int sum = 0;

		// Example: counts 3 and 1 give sum 4. An x from 0 to 2 falls below the first cumulative
		// sum 3 and picks the first source, while x = 3 falls below 4 and picks the second, giving
		// 3:1 odds.
		for ( int i = 0 ; i < streamingSources.size() ; i++ ) {

			vettore.add( counterMap.get( streamingSources.get(i).toString() ) );
			sum += counterMap.get( streamingSources.get(i).toString() );

		}

		Random random = new Random();

		// nextInt needs a positive bound, so the counters of the given sources must sum to more
		// than zero.
		int x = random.nextInt( sum );

		sum = 0;

		for ( int i = 0 ; i < vettore.size() ; i++ ) {

			sum += vettore.get(i);

			if ( x < sum )
				return streamingSources.get(i);

		}

		return StreamingSource.SOUNDCLOUD;

	}

	/**
	 * Fallback for when similarity queries find nothing: asks the streaming service of a random
	 * playlist song for a related track. An exception while picking the searcher or during the
	 * lookup leaves the result null, and a found track gets its metadata filled by LastFM.
	 */
	private SongInfo getRelatedTrack( String[] tagsToAvoid, String previousUrls ) {

		SongInfo randomSong = mainActivity.getRandomSong();

		AbstractStreamSearcher streamSearcher = null;

		SongInfo songInfo = null;

		try {
			streamSearcher = SearchersCommonUtilities.getStreamSearcher( randomSong.getSource() );
		} catch (Exception e) {
		}

		if ( streamSearcher != null ) {

			try {
				songInfo = streamSearcher.getRelatedTrack( randomSong, tagsToAvoid, previousUrls );
			} catch (Exception e) {
			}

			if ( songInfo != null )
				lastFMSearcher.fillSongInfoFromIntent( songInfo );

		}

		return songInfo;

	}

	/**
	 * Local files are not counted. Both the in-memory counter and the persisted count are
	 * incremented on a low-priority thread.
	 */
	public void updateStreamingCounters( final SongInfo songInfo ) {

		if ( songInfo != null && ! songInfo.isLocalFile()) {

			Thread counterThread = new Thread(new Runnable() {
				@Override
				public void run() {

					StreamingSource source = songInfo.getSource();

					// Unboxing the stored value needs initializeCounters to have filled this
					// source's entry.
					counterMap.put( source.toString(), counterMap.get( source.toString() ) + 1 );

					StreamersUtilizationHandler.addStreamerCount( source, mainActivity.getApplicationContext() );

				}
			});

			counterThread.setPriority( Thread.MIN_PRIORITY );

			counterThread.start();

		}

	}

	/**
	 * Leaves tag mode; while lastTag is empty, startSimilarSearch no longer advances
	 * searchByTagIndex.
	 */
	public void resetTagSearch() {
		lastTag = "";
		searchByTagIndex = 0;
	}


	/**
	 * Tries each configured source in random order. stopSearch sets a flag that is checked before
	 * each source and before the result is delivered.
	 */
	private class OtherVersionTask {

		private boolean isStopped = false;

		void execute( SongInfo songInfo, String previousUrls ) {

			SongInfo newSongInfo = null;

			String[] tagToAvoid = PreferenceUtilities.getTagToAvoidArray( mainActivity.getApplicationContext() );

			List<StreamingSource> streamingSources = SearchersCommonUtilities.getStreamingSourcesRandomList( mainActivity.getApplicationContext() );

			for ( StreamingSource streamingSource : streamingSources ) {

				if ( isStopped )
					break;

				newSongInfo = SearchersCommonUtilities.getStreamSearcher( streamingSource ).searchAnotherVersion( songInfo.getArtist(), songInfo.getSong(), previousUrls, tagToAvoid);

				// Accepts only a result whose link string is not contained in previousUrls, and
				// copies the current song's cover so the new version keeps the same image.
				if ( newSongInfo != null && newSongInfo.getLinks() != null && ! previousUrls.contains( newSongInfo.getLinks() ) ) {

					newSongInfo.setImageUrl( songInfo.getImageUrl() );

					newSongInfo.setBitmapImage( songInfo.getBitmapImage() );

					break;

				}

			}

			// newSongInfo is passed on as the loop left it, which is null when no source returned
			// anything.
			if ( ! isStopped )
				mainActivity.changeSongVersion( newSongInfo );

		}

		void stopSearch() {
			isStopped = true;
		}

	}


	/**
	 * Records the song chosen by a first search as the seed for periodic similarity reseeding.
	 */
	public void setFirstSearchResult( SongInfo songInfo ) {

		searchSimilarIndex = 0;

		lastSearchString = songInfo.getArtist() + "@@@" + songInfo.getSong();

	}

	/**
	 * http or https links go to the searcher whose name appears in the URL, with SoundCloud as the
	 * default. Any other string is treated as a local song reference and yields null when no
	 * LocalSongsManager is registered.
	 */
	private SongInfo getSongFromUrl( String url ) {

		if ( url.contains( "http://" ) || url.contains( "https://" ) ) {

			AbstractStreamSearcher streamSearcher;

			if ( url.contains( "fanburst" ) )
				streamSearcher = new FanburstSearcher();
			else if ( url.contains( "jamendo" ) )
				streamSearcher = new JamendoSearcher();
			else if ( url.contains( "audius" ) )
				streamSearcher = new AudiusSearcher();
			else
				streamSearcher = new SoundCloudSearcher();

			return streamSearcher.resolveFromIntent( url );

		}
		else {

			LocalSongsManager localSongsManager = CrossApplicationReferencesSingleton.getInstance().getLocalSongsManager();

			return localSongsManager != null ? localSongsManager.retrieveSongInformation(url) : null;

		}

	}

	/**
	 * True while a chart list copy is held, even after it has been consumed to empty.
	 */
	public boolean isSearchingFromLocalList() {

		return lastSongList != null;

	}

	public void searchForSongImages( List<SongInfo> songInfoList ) {

		songImageSearcher.searchForSongImages( songInfoList, false );

	}

	public void searchSongImage( SongInfo songInfo ) {

		songImageSearcher.searchSongImage( songInfo );

	}


	/**
	 * Resolves the user's query into one playable song. The loop runs once except for charts,
	 * where unplayable entries are dropped and the next is tried until one streams or the list
	 * runs out.
	 */
	private class FirstSearchTask {

		private boolean isStopped = false;

		void execute( String... param ) {

			String songReference = param[0];

			SearchType searchType = SearchType.valueOf( param[1] );

			// Keeps the original type, because searchType is rewritten below for charts and the
			// chart handling further down is decided from this copy.
			SearchType secondarySearchType = SearchType.valueOf( param[1] );

			String[] tagToAvoid = PreferenceUtilities.getTagToAvoidArray( mainActivity.getApplicationContext() );

			SongInfo songInfo = null;

			if ( searchType == SearchType.CHART ) {

				lastChartType = CrossApplicationReferencesSingleton.getInstance().getSelectedChartType();

				lastSongList = new ArrayList<>( CrossApplicationReferencesSingleton.getInstance().getSelectedSongList() );

				// These chart types hold links, so the first entry is resolved as an intent; other
				// charts hold titles and are searched as "song artist" text.
				if ( lastChartType == ChartType.SHUFFLY_MUSIC || lastChartType == ChartType.SOUNDCLOUD || lastChartType == ChartType.FANBURST || lastChartType == ChartType.JAMENDO || lastChartType == ChartType.FAVOURITES || lastChartType == ChartType.PLAYLIST || lastChartType == ChartType.AUDIUS ) {

					songReference = lastSongList.get(0).getLink();

					searchType = SearchType.INTENT;

				}
				else {

					songReference = lastSongList.get(0).getSong() + " " + lastSongList.get(0).getArtist();

					searchType = SearchType.SONG;

				}

			}

			PlaylistType playlistType = null;

			while (true) {

				if ( searchType == SearchType.FREE_TEXT || searchType == SearchType.ARTIST || searchType == SearchType.SONG ) {

					List<SimpleSongBean> songBeanList = null;

					if ( searchType == SearchType.FREE_TEXT )
						songBeanList = lastFMSearcher.defineFirstSearch(songReference, null, false);
					else if ( searchType == SearchType.SONG ) {

						// A SONG reference in artist@@@song form is split so LastFM gets the title
						// and the artist separately.
						if ( songReference.contains("@@@") )
							songBeanList = lastFMSearcher.defineFirstSearch(songReference.split("@@@", -1)[1], songReference.split("@@@", -1)[0], true);
						else
							songBeanList = lastFMSearcher.defineFirstSearch(songReference, null, true);

					}
					else if ( searchType == SearchType.ARTIST )
						songBeanList = lastFMSearcher.searchArtist(songReference, "");

					if (songBeanList != null && songBeanList.size() > 0 && !isStopped) {

						for (SimpleSongBean songBean : songBeanList) {

							// Each LastFM candidate is tried in order: first a community
							// suggestion, then each streaming source in random order, stopping at
							// the first hit.
							songInfo = CommunitySuggestionsSingleton.getInstance(null).searchInSuggested(songBean);

							if (songInfo == null) {

								List<StreamingSource> streamingSources = SearchersCommonUtilities.getStreamingSourcesRandomList(mainActivity.getApplicationContext());

								for (int i = 0; i < streamingSources.size(); i++) {

									songInfo = SearchersCommonUtilities.getStreamSearcher(streamingSources.get(i)).search(songBean.getArtist(), songBean.getSong(), tagToAvoid);

									if (songInfo != null ) {

										if ( songBean.getImageUrl() != null && ! songBean.getImageUrl().equals("") )
											songInfo.setImageUrl( songBean.getImageUrl() );

										break;

									}

								}

							}

							if (songInfo != null) {

								// ARTIST playlist when the user searched an artist or LastFM
								// resolved the text to an artist; SONG otherwise.
								playlistType = !lastFMSearcher.isFromArtist() && searchType != SearchType.ARTIST ? PlaylistType.SONG : PlaylistType.ARTIST;

								lastSearchString = songInfo.getArtist() + "@@@" + songInfo.getSong();

								searchSimilarIndex = 0;

								break;

							}

						}

					}

				}
				else if ( searchType == SearchType.INTENT ) {

					songInfo = getSongFromUrl(songReference);

					if (songInfo != null) {

						// When community suggestions supply the metadata, only the cover image is
						// fetched from LastFM; otherwise LastFM fills all the metadata.
						if ( ! CommunitySuggestionsSingleton.getInstance(mainActivity.getApplicationContext()).fillSongInfo(songInfo) )
							lastFMSearcher.fillSongInfoFromIntent(songInfo);
						else
							lastFMSearcher.searchSongCoverImage( songInfo );

						SearchHistoryHandler.addSearch((songInfo.getArtist() + " " + songInfo.getSong()).toLowerCase(Locale.ENGLISH), mainActivity.getApplicationContext());

						playlistType = PlaylistType.SONG;

						lastSearchString = songInfo.getArtist() + "@@@" + songInfo.getSong();

						searchSimilarIndex = 0;

					}

				}

				if ( secondarySearchType == SearchType.CHART ) {

					playlistType = PlaylistType.CHART;

					// Album charts share one cover, so the chart entry's image replaces the one
					// found.
					if (songInfo != null && lastChartType == ChartType.ALBUM && lastSongList.get(0).getImageUrl() != null && !lastSongList.get(0).getImageUrl().equals(""))
						songInfo.setImageUrl( lastSongList.get(0).getImageUrl() );

					// The chosen entry is removed so SimilarSearchTask continues from the next
					// chart entry. Example: for [A, B, C] with A unplayable, A is dropped at the
					// retry step, B is found and removed here, and [C] remains.
					if ( songInfo != null && StreamUtilities.isSongStreammable( songInfo ) ) {

						try {
							lastSongList.remove(0);
						}
						catch( Exception e ) {
						}

					}

				}

				if ( isStopped || ( songInfo != null && StreamUtilities.isSongStreammable( songInfo ) ) || secondarySearchType != SearchType.CHART )
					break;

				// Reached only for charts without a streamable song: the head is dropped and the
				// next entry is tried. Once the list is empty, get(0) throws and the loop ends
				// with songInfo null or unplayable.
				try {

					lastSongList.remove(0);

					if (searchType == SearchType.INTENT)
						songReference = lastSongList.get(0).getLink();
					else
						songReference = lastSongList.get(0).getSong() + " " + lastSongList.get(0).getArtist();

				}
				catch( Exception e ) {
					break;
				}

			}

			// A completed first search leaves tag mode, and its result, even null, goes to
			// MainActivity unless the task was stopped.
			if ( ! isStopped ) {

				lastTag = "";

				sendFirstSongToMainActivity(songInfo, playlistType);

			}

		}


		void stopSearch() {
			isStopped = true;
		}

	}

	/**
	 * Picks the next song to append. With a stored chart list it walks that list in order;
	 * otherwise it asks similarity services for songs related to a playlist song, retrying and
	 * then falling back to a related track.
	 */
	private class SimilarSearchTask {

		private boolean isStopped = false;

		void execute( String... param ) {

			int tries = 0;

			String previousSongsList = param[0];

			SongInfo songInfo = null;

			String[] tagToAvoid = PreferenceUtilities.getTagToAvoidArray( mainActivity.getApplicationContext() );

			if ( lastSongList != null ) {

				while ( lastSongList != null && lastSongList.size() > 0 ) {

					songInfo = null;

					SongChartBean songBean = lastSongList.get(0);

					// A null head entry is removed and skipped.
					if ( songBean == null ) {
						lastSongList.remove(0);
						continue;
					}

					String songName, artistName;

					SearchType searchType;

					if ( lastChartType == ChartType.SHUFFLY_MUSIC || lastChartType == ChartType.SOUNDCLOUD || lastChartType == ChartType.FANBURST || lastChartType == ChartType.JAMENDO || lastChartType == ChartType.FAVOURITES || lastChartType == ChartType.PLAYLIST || lastChartType == ChartType.AUDIUS ) {

						songName = songBean.getLink();

						searchType = SearchType.INTENT;

						artistName = "";

					}
					else {

						songName = songBean.getSong();

						artistName = songBean.getArtist();

						searchType = SearchType.SONG;

					}

					List<SimpleSongBean> songBeanList = null;

					if (searchType == SearchType.SONG) {

						songBeanList = lastFMSearcher.defineFirstSearch( songName, artistName, true );

						if ( songBeanList != null && songBeanList.size() > 0 && ! isStopped ) {

							for ( SimpleSongBean simpleSongBean : songBeanList ) {

								songInfo = CommunitySuggestionsSingleton.getInstance(null).searchInSuggested(simpleSongBean);

								if ( songInfo == null ) {

									List<StreamingSource> streamingSources = SearchersCommonUtilities.getStreamingSourcesRandomList( mainActivity.getApplicationContext() );

									for ( int i = 0; i < streamingSources.size(); i++ ) {

										songInfo = SearchersCommonUtilities.getStreamSearcher( streamingSources.get(i) ).search( simpleSongBean.getArtist(), simpleSongBean.getSong(), tagToAvoid );

										if ( songInfo != null ) {

											if ( simpleSongBean.getImageUrl() != null && ! simpleSongBean.getImageUrl().equals("") )
												songInfo.setImageUrl( simpleSongBean.getImageUrl() );

											break;
										}

									}

								}

								if ( songInfo != null )
									break;

							}

						}

					}
					else if (searchType == SearchType.INTENT) {

						songInfo = getSongFromUrl(songName);

						if (songInfo != null ) {

							if ( ! CommunitySuggestionsSingleton.getInstance( mainActivity.getApplicationContext() ).fillSongInfo(songInfo) )
								lastFMSearcher.fillSongInfoFromIntent(songInfo);
							else
								lastFMSearcher.searchSongCoverImage( songInfo );

						}

					}

					if ( lastSongList != null ) {

						if (songInfo != null && lastChartType == ChartType.ALBUM && lastSongList.size() > 0 && lastSongList.get(0).getImageUrl() != null && !lastSongList.get(0).getImageUrl().equals(""))
							songInfo.setImageUrl(lastSongList.get(0).getImageUrl());

						// The head is removed whether or not it resolved, so an unresolvable entry
						// is skipped on the next pass.
						if ( lastSongList.size() > 0 )
							lastSongList.remove(0);

					}

					if (songInfo != null)
						break;

				}

				// When the chart list has been fully consumed, an image lookup starts for the
				// whole playlist.
				if ( lastSongList != null && lastSongList.size() == 0 )
					songImageSearcher.searchForSongImages( mainActivity.getSongArray(), true );

			}
			else {

				boolean recallSearch = true;

				// Each attempt that yields no usable candidate counts as one try.
				while ( recallSearch && tries <= MAX_TRIES && ! isStopped ) {

					String artistName, songTitle;

					// ogni tot volte faccio una similar a partire dal brano trovato con la prima ricerca
					if ( ! lastTag.equals("") || searchSimilarIndex % SEARCH_FIRST_QUERY_INTERVAL != 0 || lastSearchString.split("@@@").length <= 1 ) {

						SongInfo relatedSongInfo = mainActivity.getRandomSong();

						artistName = relatedSongInfo.getArtist();

						songTitle = relatedSongInfo.getSong();

					}
					else {

						// searchSimilarIndex is 0 right after a first search and is advanced
						// before each similar search. So calls 6, 12, 18 and so on use this stored
						// seed, provided no tag is active and lastSearchString holds both parts.
						artistName = lastSearchString.split("@@@")[0];

						songTitle = lastSearchString.split("@@@")[1];

					}

					List<SimpleSongBean> songBeanList;

					// search per artist se la playlist ha solo l'artista e nessun tag
					if ( lastTag.equals("") && PlaylistInfoSingleton.getInstance().getSong() == null && PlaylistInfoSingleton.getInstance().getArtist() != null )
						songBeanList = lastFMSearcher.searchArtist( PlaylistInfoSingleton.getInstance().getArtist(), previousSongsList );
					else if ( random.nextFloat() > SEARCH_TYPE_THREESHOLD )
						songBeanList = lastFMSearcher.searchSimilarSong( artistName, songTitle, previousSongsList );
					else
						songBeanList = gracenoteSearcher.searchSimilarSong( artistName, songTitle, previousSongsList );

					if ( songBeanList != null && songBeanList.size() > 0 && ! isStopped ) {

						for ( SimpleSongBean simpleSongBean : songBeanList ) {

							songInfo = CommunitySuggestionsSingleton.getInstance(null).searchInSuggested(simpleSongBean);

							if ( songInfo == null ) {

								// Here one weighted source is asked, rather than every source in
								// turn as in the first search.
								songInfo = getStreamSearcher().search( simpleSongBean.getArtist(), simpleSongBean.getSong(), tagToAvoid );

								if ( songInfo != null )
									songInfo.setImageUrl( simpleSongBean.getImageUrl() );

							}

							if ( songInfo != null ) {
								recallSearch = false;
								break;
							}

						}

						if ( recallSearch )
							tries++;

					}
					else
						tries++;

				}

				if ( ! isStopped ) {

					// When the loop fails, tries ends at 6; a related track resets it to 0 so the
					// delivery check below passes.
					if ( tries >= MAX_TRIES && songInfo == null && lastSongList == null ) {

						songInfo = getRelatedTrack( tagToAvoid, previousSongsList );

						if ( songInfo != null )
							tries = 0;

					}

				}

			}

			// Nothing is sent when every attempt failed, so MainActivity receives no similar
			// result for this call.
			if ( tries <= MAX_TRIES && ! isStopped && songInfo != null )
				sendSimilarSongToMainActivity(songInfo);

		}

		void stopSearch() {
			isStopped = true;
		}

	}

	/**
	 * Queries LastFM by tag up to MAX_TRIES times. It keeps the first candidate that is either a
	 * community suggestion or found on the weighted streaming source.
	 */
	private class SearchByTagTask {

		private boolean isStopped = false;

		boolean execute( String tag, String previousSongList, PlaylistType playlistType ) {

			String[] tagToAvoid = PreferenceUtilities.getTagToAvoidArray( mainActivity.getApplicationContext() );

			int tries = 0;

			boolean finished = false;

			SongInfo songInfo = null;

			while ( ! finished && tries < MAX_TRIES && ! isStopped ) {

				List<SimpleSongBean> songBeanList = lastFMSearcher.seachByTag( tag.trim(), previousSongList );

				if ( songBeanList != null && songBeanList.size() > 0 ) {

					for ( SimpleSongBean songBean : songBeanList ) {

						songInfo = CommunitySuggestionsSingleton.getInstance(null).searchInSuggested(songBean);

						if ( songInfo == null ) {

							songInfo = getStreamSearcher().search( songBean.getArtist(), songBean.getSong(), tagToAvoid );

							if ( songInfo != null ) {

								if ( songBean.getImageUrl() != null && ! songBean.getImageUrl().equals("") )
									songInfo.setImageUrl( songBean.getImageUrl() );

							}
							else
								continue;

						}

						finished = true;

						break;

					}

					// continue skips the try increment, and the set finished flag then ends the
					// loop.
					if ( finished )
						continue;

				}

				tries++;

			}

			if ( ! isStopped ) {

				// An empty previous list marks the first song of a tag playlist: a hit stores the
				// tag and resets its index, and the result, even null, is sent as a first-search
				// result. Otherwise only a found song is sent, as a similar result.
				if ( previousSongList.equals("") ) {

					if ( songInfo != null ) {

						searchByTagIndex = 0;

						lastTag = tag;

					}

					sendFirstSongToMainActivity(songInfo, playlistType);

				}
				else {

					if ( songInfo != null )
						sendSimilarSongToMainActivity(songInfo);

				}

				return finished;

			}

			// A stopped search reports true so startSimilarSearch does not launch the similarity
			// fallback.
			return true;

		}

		void stopSearch() {
			isStopped = true;
		}

	}

}
