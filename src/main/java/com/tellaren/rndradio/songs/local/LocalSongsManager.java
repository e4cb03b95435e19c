/*
 * Keeps a local SQLite table, LOCAL_SONG, in step with the audio files that MediaStore reports,
 * and serves artist, album, song and folder listings from it. New files go in as rows with
 * IS_PROCESSED 'N'. fillIncompleteInfo then fills their details through LocalSongInfoDownloader
 * and marks them 'Y'. Rows for deleted files and for avoided folders are removed. A
 * SharedPreferences file stores two timestamps that decide when unknown-artist rows are retried
 * and when artist images are refreshed. Most of this work runs on low-priority background threads,
 * while getLocalElements and retrieveSongInformation read the table on the caller's thread.
 */
package com.tellaren.rndradio.songs.local;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ProgressBar;

import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.beans.LocalSongBean;
import com.tellaren.rndradio.beans.SongInfo;
import com.tellaren.rndradio.common.utilities.StringUtilities;
import com.tellaren.rndradio.database.handlers.LocalSongsDbSingleton;
import com.tellaren.rndradio.downloaders.LocalSongInfoDownloader;
import com.tellaren.rndradio.enums.FilterType;
import com.tellaren.rndradio.enums.LocalElementsType;
import com.tellaren.rndradio.handlers.ExceptionHandler;
import com.tellaren.rndradio.handlers.LocalSongsHandler;
import com.tellaren.rndradio.handlers.preferences.LocalPlaySettingsHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LocalSongsManager {

	// 7 days
	private static final long SONG_INFO_RETRY_INTERVAL = 1000 * 3600 * 24 * 7;

	// Whether id3 reading errors have already happened
	private final boolean hasErrorHappened;
	/**
	 * Preferences file holding the keys lastUpdateTimeSongInfo and lastUpdateTimeImages, written
	 * by fillIncompleteInfo, tryRefillUnknwonwSongs and tryUpdateArtistImages.
	 */
	private static final String LOCAL_SONG_INFO_FILE = "localSongInfoFile_v2";

	/**
	 * Fifteen days in milliseconds, 1,296,000,000; the l suffix makes the last multiplication
	 * long.
	 */
	private static final long IMAGE_UPDATE_INTERVAL = 1000 * 3600 * 24 * 15l;

	private final MainActivity mainActivity;
	private final LocalSongsHandler localSongsHandler;

	/**
	 * Stripped from artist and album text when rows are inserted, so it is stored as an empty
	 * string.
	 */
	private static final String UNKNOWN_PLACEHOLDER = "<unknown>";
	/**
	 * Stripped from album text only, after the unknown placeholder.
	 */
	private static final String SHUFFLYMUSIC_PLACEHOLDER = "ShufflyMusic";

	private final LocalSongInfoDownloader localSongInfoDownloader;

	/**
	 * Matched case-insensitively as substrings of a file path, both when deleting rows and when
	 * filtering new inserts.
	 */
	private final String[] FOLDERS_TO_AVOID = {"whatsapp", "android/data"};

	/**
	 * Starts the full maintenance pass on a background thread, so the constructor returns before
	 * any database work is done.
	 */
	public LocalSongsManager(final MainActivity mainActivity, LocalSongsHandler localSongsHandler) {

		this.mainActivity = mainActivity;
		this.localSongsHandler = localSongsHandler;
		localSongInfoDownloader = new LocalSongInfoDownloader(mainActivity);
		hasErrorHappened = ExceptionHandler.hasId3ErrorHappened(mainActivity.getApplicationContext());

		Thread th = new Thread(new Runnable() {

			@Override
			public void run() {

				try {
					deleteSongsToAvoid();

					// Has its own catch so that a failed MediaStore scan still lets the rows
					// already stored be filled and maintained.
					try {
						updateLocalSongsInfo(mainActivity);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// This runs before the timed retries. If it processes ten or more songs, it
					// stamps both timestamps, so the two calls that follow skip their work on this
					// pass.
					fillIncompleteInfo(mainActivity);

					tryRefillUnknwonwSongs(mainActivity.getApplicationContext());
					tryUpdateArtistImages(mainActivity.getApplicationContext());
					removeUnusedImages(mainActivity.getApplicationContext());
				} catch (Exception ignore) {
				}
			}
		});
		// Low priority keeps this long, network-bound pass from competing with UI threads.
		th.setPriority(Thread.MIN_PRIORITY);
		th.start();
	}


	/**
	 * Rescans MediaStore on the calling thread, then fills any new rows on a background thread.
	 */
	public void refresh(final boolean refreshView) {

		try {
			updateLocalSongsInfo(mainActivity);
		}
		catch (Exception ignore) {
		}

		refreshIncompleteSongInfo(refreshView);

	}

	/**
	 * Delete songs in avoided folders from local database
	 */
	private void deleteSongsToAvoid() {

		// LIKE with % on both sides makes this a contains test, the same rule
		// isSongInAvoidedFolder applies to new paths; for example, a path containing /WhatsApp/ is
		// deleted because both sides are lower-cased.
		SQLiteDatabase db = LocalSongsDbSingleton.getInstance(mainActivity.getApplicationContext()).getDatabase();
		for (String foldersToAvoid : FOLDERS_TO_AVOID) {
			db.delete("LOCAL_SONG",
					"lower(PATH) like ?",
					new String[]{"%" + foldersToAvoid.toLowerCase() + "%"});
		}

	}
	/**
	 * With refreshView set, the view is refreshed once more after the pass, which covers songs
	 * processed after the last ten-song refresh.
	 */
	public void refreshIncompleteSongInfo(final boolean refreshView) {

		Thread th = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					fillIncompleteInfo(mainActivity);
					if (refreshView) {
						localSongsHandler.refreshViewInformation();
					}
				}
				catch (Exception ignore) {
				}
			}
		});
		th.setPriority(Thread.MIN_PRIORITY);
		th.start();
	}

	/**
	 *
	 * @param activity
	 * @return true if something is inserted in db
	 */
	private boolean updateLocalSongsInfo(MainActivity activity) {

		// query can return null, and iterateOverCursor treats a null cursor as empty, so nothing
		// is inserted in that case.
		Cursor audioCursor = getAudioCursor();
		boolean hasLocalSongsChanged;
		try {
			hasLocalSongsChanged = iterateOverCursor(audioCursor, false);
		}
		finally {
			if (audioCursor != null) {
				audioCursor.close();
			}
		}

		// Runs even when nothing was inserted, so rows for files deleted from storage are removed
		// on every scan.
		checkRemovedSongs();

		return hasLocalSongsChanged;
	}

	private void checkRemovedSongs() {
		SQLiteDatabase db = LocalSongsDbSingleton.getInstance(mainActivity.getApplicationContext()).getDatabase();

		Cursor cursor = db.rawQuery("SELECT PATH FROM LOCAL_SONG", new String[]{});

		// Iterate over sqlite result
		while (cursor.moveToNext()) {
			int pathColIndex = cursor.getColumnIndex("PATH");

			String path = cursor.getString(pathColIndex);

			File file = new File(path);

			// A row is dropped only when its file is no longer on disk; rows are never re-checked
			// against MediaStore.
			if (!file.exists()) {
				try {
					db.delete("LOCAL_SONG",
							"PATH = ?",
							new String[]{path});
				}
				catch (Exception ignore){
				}
			}
		}
		cursor.close();
	}

	private Cursor getAudioCursor() {
		// The projection order fixes the indexes iterateOverCursor reads: 0 artist, 1 title, 2
		// file path, 4 album.
		String[] projection = {MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.ALBUM};
		ContentResolver contentResolver = mainActivity.getContentResolver();
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String selection = null;
		String[] selectionArgs = null;
		String sortOrder = null;
		return contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
	}

	private Cursor getAllFilesCursor() {
		// Same column order as getAudioCursor, with media_type added at index 5 for
		// checkMediaType.
		String[] projection = {"artist",
				"title",
				"_data",
				"_display_name",
				"album",
				"media_type"};
		ContentResolver contentResolver = mainActivity.getContentResolver();
		Uri uri = MediaStore.Files.getContentUri("external");
		String selection = null;
		String[] selectionArgs = null;
		String sortOrder = null;
		return contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
	}

	/**
	 * With checkIfMediaType false, every cursor row is a candidate; with it true, only rows that
	 * pass checkMediaType are. The result is true as soon as one insert is attempted without
	 * throwing.
	 */
	private boolean iterateOverCursor(Cursor cursor, boolean checkIfMediaType) {


		boolean hasSomethingChanged = false;

		SQLiteDatabase db = LocalSongsDbSingleton.getInstance(mainActivity.getApplicationContext()).getDatabase();

		// Iterate over sqlite result
		while (cursor != null && cursor.moveToNext()) {

			String path = cursor.getString(2);

			File file = new File(path);

			// If it's a music file, save in db
			if (!checkIfMediaType || checkMediaType(cursor, path)) {
				if (path != null) {
					// A row is inserted only if its path is non-empty, exists on disk, is outside
					// the avoided folders and is not already in LOCAL_SONG, which keeps each path
					// to one row across repeated scans.
					if (!path.equals("") && file.exists() && !isSongInAvoidedFolder(path) && !isSongAlreadyPresent(path)) {
						try {

							String song = cursor.getString(1);
							// Null tags become empty strings so that later queries such as ARTIST
							// = '' find them.
							if (song == null) {
								song = "";
							}

							String artist = cursor.getString(0);
							if (artist != null) {
								artist = artist.replace(UNKNOWN_PLACEHOLDER, "");
							} else {
								artist = "";
							}

							String album = cursor.getString(4);
							if (album != null) {
								album = album.replace(UNKNOWN_PLACEHOLDER, "");
							} else {
								album = "";
							}
							album = album.replace(SHUFFLYMUSIC_PLACEHOLDER, "");

							LocalSongBean localSongBean = new LocalSongBean();
							localSongBean.setArtist(artist);
							localSongBean.setSong(song);
							localSongBean.setAlbum(album);
							localSongBean.setSongPath(path);

							ContentValues values = new ContentValues();
							values.put("ARTIST", localSongBean.getArtist());
							values.put("SONG", localSongBean.getSong());
							values.put("ALBUM", localSongBean.getAlbum());
							values.put("PATH", localSongBean.getSongPath());
							// New rows start unprocessed so fillIncompleteInfo picks them up.
							values.put("IS_PROCESSED", "N");

							db.insert("LOCAL_SONG", null, values);
							hasSomethingChanged = true;

						}
						catch (Exception ignore) {
						}
					}
				}
			}
		}
		return hasSomethingChanged;
	}

	private boolean isSongInAvoidedFolder(String path) {

		for (String fold : FOLDERS_TO_AVOID) {
			if (path.toLowerCase().contains(fold.toLowerCase())) {
				return true;
			}
		}

		return false;
	}


	private boolean checkMediaType(Cursor cursor, String path) {
		// Index 5 is media_type in getAllFilesCursor's projection, so this only works with that
		// cursor; a value of 2 or a name ending in .mp3 counts as a song.
		return cursor.getInt(5) == 2 || path.endsWith(".mp3");
	}

	private boolean isSongAlreadyPresent(String path) {
		SQLiteDatabase db = LocalSongsDbSingleton.getInstance(mainActivity.getApplicationContext()).getDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM LOCAL_SONG WHERE PATH = ?", new String[]{path});

		boolean result = cursor.moveToNext();
		cursor.close();
		return result;
	}

	/**
	 * Processes every row with IS_PROCESSED 'N': fills its details, writes it back as 'Y', and
	 * refreshes the view after every tenth song. For example, 25 rows give refreshes after the
	 * 10th and 20th. The result is true if any row was processed.
	 */
	private boolean fillIncompleteInfo(MainActivity activity) {

		// findViewById is called from a background thread, but visibility changes are posted to
		// the view so that they run on the UI thread.
		final ProgressBar progressBar = activity.findViewById(R.id.localSongsProgressBar);

		try {
			progressBar.post(new Runnable() {

				@Override
				public void run() {
					progressBar.setVisibility(ProgressBar.VISIBLE);
				}
			});
		}
		catch (Exception ignore) {
		}

		SQLiteDatabase db = LocalSongsDbSingleton.getInstance(activity.getApplicationContext()).getDatabase();

		Cursor cursor = db.rawQuery("SELECT * FROM LOCAL_SONG WHERE IS_PROCESSED=?", new String[]{"N"});
		boolean hasSomethingChanged = false;
		boolean hasChangedInTheView = false;

		int songDataNeedsRefreshCount = 0;

		while (cursor.moveToNext()) {

			LocalSongBean localSongBean = extractFromCursor(cursor);
			localSongInfoDownloader.fillSongInfoFromLastFM(localSongBean);
			localSongBean.setProcessed(true);
			songDataNeedsRefreshCount++;

			// updateSongInfo sets IS_PROCESSED to 'Y', so a row is not picked again by a later
			// pass even when the download found nothing.
			updateSongInfo(localSongBean, db);

			if (songDataNeedsRefreshCount % 10 == 0) {
				localSongsHandler.refreshViewInformation();
				hasChangedInTheView = true;
			}

			hasSomethingChanged = true;
		}

		cursor.close();

		// Timestamps are written only when at least ten songs were processed; with 7 new songs
		// neither timestamp moves.
		if (hasSomethingChanged && hasChangedInTheView) {

			SharedPreferences songInfoPreferences = activity.getApplicationContext().getSharedPreferences(LOCAL_SONG_INFO_FILE, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = songInfoPreferences.edit();
			editor.putLong("lastUpdateTimeSongInfo", System.currentTimeMillis());
			editor.putLong("lastUpdateTimeImages", System.currentTimeMillis());
			editor.apply();

		}

		progressBar.post(new Runnable() {

			@Override
			public void run() {
				progressBar.setVisibility(ProgressBar.GONE);
			}
		});

		return hasSomethingChanged;
	}

	/**
	 * Builds a list of beans for one kind of element. SONG rows can be filtered by artist, album
	 * or folder. ARTIST and ALBUM return one bean per distinct value, and FOLDER returns one bean
	 * per distinct folder. An unknown element type gives an empty list.
	 */
	public List<LocalSongBean> getLocalElements(LocalElementsType elementType, final FilterType filterType, final String filter) {

		List<LocalSongBean> result = new ArrayList<>();

		SQLiteDatabase db = LocalSongsDbSingleton.getInstance(mainActivity.getApplicationContext()).getDatabase();

		if (elementType == LocalElementsType.SONG) {

			String filterBy = "";
			String[] filterValues = null;
			String sortBy = "ORDER BY SONG COLLATE NOCASE";

			if (filterType == FilterType.ARTIST) {
				filterBy = "WHERE ARTIST = ?";
				filterValues = new String[]{filter == null ? "" : filter};
				// orderCol is ALBUM || SONG, computed in the query below, so an artist's songs
				// come grouped by album and then by title.
				sortBy = "ORDER BY orderCol";
			}
			else if (filterType == FilterType.ALBUM) {
				// Album filter is "album;;;artist", artist may be empty
				String[] splittedFilters = filter.split(";;;", -1);
				for (int i = 0; i < splittedFilters.length; i++) {
					if (splittedFilters[i] == null) {
						splittedFilters[i] = "";
					}
				}
				if (splittedFilters[1].equals("")) {
					filterBy = "WHERE ALBUM = ?";
					filterValues = new String[]{splittedFilters[0]};
				}
				else {
					filterBy = "WHERE ARTIST = ? AND ALBUM = ?";
					// Values follow the placeholder order: artist first, then album.
					filterValues = new String[]{splittedFilters[1], splittedFilters[0]};
				}
			}
			else if (filterType == FilterType.FOLDER) {
				filterBy = "WHERE PATH like ?";
				// The LIKE prefix narrows rows in SQL; the exact comparison with getCompletePath
				// below keeps only those whose complete path equals the filter.
				filterValues = new String[]{filter + "%"};
			}

			Cursor cursor = db.rawQuery("SELECT *, (ALBUM || SONG) orderCol FROM LOCAL_SONG " + filterBy + " " + sortBy, filterValues);

			while (cursor.moveToNext()) {
				LocalSongBean localSongBean = extractFromCursor(cursor);

				boolean isGoodPath = true;

				if (filterType == FilterType.FOLDER) {
					isGoodPath = localSongBean.getCompletePath().equals(filter);
				}

				if (isGoodPath) {
					result.add(localSongBean);
				}
			}

			cursor.close();

			// Stores the filter as "TYPE@@@filter", for example "ARTIST@@@Queen". A null type or
			// filter is written as an empty part, as in "@@@Queen".
			Thread th = new Thread(new Runnable() {
				@Override
				public void run() {
					String filterString = (filterType != null ? filterType.toString() : "") + "@@@";
					filterString += (filter != null ? filter : "");

					LocalPlaySettingsHandler.saveLatestLocalFilter(filterString, mainActivity.getApplicationContext());
				}
			});
			th.start();
		}
		else if (elementType == LocalElementsType.ARTIST || elementType == LocalElementsType.ALBUM) {

			String query = "";
			String orderBy = "";
			if (elementType == LocalElementsType.ARTIST) {
				query = "SELECT DISTINCT ARTIST, ARTIST_IMAGE_URL FROM LOCAL_SONG";
				orderBy = "ORDER BY ARTIST COLLATE NOCASE";
			}
			else {
				// The UNION adds one row with an empty album, artist and cover, so the album list
				// always holds an empty entry. Because the ORDER BY applies to the outer select,
				// that entry sorts first.
				query = "SELECT * FROM (SELECT DISTINCT ALBUM, ARTIST, COVER_IMAGE_URL FROM LOCAL_SONG WHERE ALBUM != '' UNION SELECT '' as ALBUM, '' as ARTIST, '' as COVER_IMAGE_URL)";
				orderBy = "ORDER BY ALBUM COLLATE NOCASE";
			}

			Cursor cursor = db.rawQuery(query + " " + orderBy, new String[]{});
			while (cursor.moveToNext()) {
				LocalSongBean localSongBean = new LocalSongBean();

				if (elementType == LocalElementsType.ARTIST) {
					localSongBean.setArtist(cursor.getString(cursor.getColumnIndexOrThrow("ARTIST")));
					localSongBean.setArtistImageUrl(cursor.getString(cursor.getColumnIndexOrThrow("ARTIST_IMAGE_URL")));
				}
				else {
					localSongBean.setAlbum(cursor.getString(cursor.getColumnIndexOrThrow("ALBUM")));
					localSongBean.setArtist(cursor.getString(cursor.getColumnIndexOrThrow("ARTIST")));
					localSongBean.setCoverImageUrl(cursor.getString(cursor.getColumnIndexOrThrow("COVER_IMAGE_URL")));
				}

				result.add(localSongBean);
			}

			cursor.close();

		}
		else if (elementType == LocalElementsType.FOLDER) {

			// Paths are distinct, but many share a folder. The folders list keeps the first bean
			// for each complete path and drops the rest.
			Cursor cursor = db.rawQuery("SELECT DISTINCT PATH FROM LOCAL_SONG", new String[]{});

			List<String> folders = new ArrayList<>();

			while (cursor.moveToNext()) {
				String path = cursor.getString(cursor.getColumnIndexOrThrow("PATH"));
				LocalSongBean bean = new LocalSongBean();
				bean.setSongPath(path);
				String completePath = bean.getCompletePath();
				if (!folders.contains(completePath)) {
					folders.add(completePath);
					result.add(bean);
				}
			}

			cursor.close();

		}

		return result;
	}

	/**
	 * Every SONG_INFO_RETRY_INTERVAL, tries again to fill the info of the songs without an artist.
	 */
	private void tryRefillUnknwonwSongs(Context mContext) {
		SharedPreferences songInfoPreferences = mContext.getSharedPreferences(LOCAL_SONG_INFO_FILE, Context.MODE_PRIVATE);

		long lastUpdateTimeId3 = songInfoPreferences.getLong("lastUpdateTimeSongInfo", -1);

		boolean needsRetrying = lastUpdateTimeId3 == -1 || System.currentTimeMillis() - lastUpdateTimeId3 > SONG_INFO_RETRY_INTERVAL;

		if (needsRetrying) {

			SQLiteDatabase db = LocalSongsDbSingleton.getInstance(mainActivity.getApplicationContext()).getDatabase();

			Cursor cursor = db.rawQuery("SELECT * FROM LOCAL_SONG WHERE ARTIST = ''", new String[]{});

			while (cursor.moveToNext()) {

				// Per-row catch: one failed lookup does not stop the retry of the remaining
				// empty-artist rows.
				try {
					LocalSongBean localSongBean = extractFromCursor(cursor);
					localSongInfoDownloader.fillSongInfoFromLastFM(localSongBean);
					updateSongInfo(localSongBean, db);
				}
				catch (Exception ignore) {
				}

			}

			cursor.close();


			// Update SharedPreferences

			SharedPreferences.Editor editor = songInfoPreferences.edit();
			// Stamped after the loop whatever the per-row outcomes, so the next retry waits a full
			// interval.
			editor.putLong("lastUpdateTimeSongInfo", System.currentTimeMillis());
			editor.apply();
		}
	}


	private void tryUpdateArtistImages(Context mContext) {
		SharedPreferences songInfoPreferences = mContext.getSharedPreferences(LOCAL_SONG_INFO_FILE, Context.MODE_PRIVATE);

		long lastUpdateTime = songInfoPreferences.getLong("lastUpdateTimeImages", -1);

		boolean needsRetrying = lastUpdateTime == -1 || System.currentTimeMillis() - lastUpdateTime > IMAGE_UPDATE_INTERVAL;

		if (needsRetrying) {

			SQLiteDatabase db = LocalSongsDbSingleton.getInstance(mainActivity.getApplicationContext()).getDatabase();

			// DISTINCT is over the pair, so an artist whose rows carry two different image URLs is
			// looked up twice. Each update writes the URL to all rows of that artist.
			Cursor cursor = db.rawQuery("SELECT DISTINCT ARTIST, ARTIST_IMAGE_URL FROM LOCAL_SONG WHERE ARTIST != ''", new String[]{});

			while (cursor.moveToNext()) {

				try {
					LocalSongBean localSongBean = new LocalSongBean();
					localSongBean.setArtist(cursor.getString(cursor.getColumnIndex("ARTIST")));
					localSongBean.setArtistImageUrl(cursor.getString(cursor.getColumnIndex("ARTIST_IMAGE_URL")));
					localSongInfoDownloader.updateArtistImageUrl(localSongBean);
					db.execSQL("UPDATE LOCAL_SONG SET ARTIST_IMAGE_URL = ? WHERE ARTIST = ?", new String[]{localSongBean.getArtistImageUrl(), localSongBean.getArtist()});
				}
				catch (Exception ignore) {
				}

			}

			cursor.close();


			// Update SharedPreferences

			SharedPreferences.Editor editor = songInfoPreferences.edit();
			editor.putLong("lastUpdateTimeImages", System.currentTimeMillis());
			editor.apply();
		}
	}


	/**
	 * Returns null when no row has this path; if several match, the last one read wins.
	 */
	public SongInfo retrieveSongInformation(String completePath) {

		SQLiteDatabase db = LocalSongsDbSingleton.getInstance(mainActivity.getApplicationContext()).getDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM LOCAL_SONG WHERE PATH=?", new String[]{completePath});

		SongInfo songInfo = null;

		while (cursor.moveToNext()) {

			LocalSongBean songBean = extractFromCursor(cursor);
			songInfo = songBean.createSongInfo();
		}

		cursor.close();

		return songInfo;
	}


	/**
	 * Reads columns by name, so the cursor must include all six columns, as SELECT * does.
	 */
	private LocalSongBean extractFromCursor(Cursor cursor) {

		LocalSongBean localSongBean = new LocalSongBean();
		localSongBean.setArtist(cursor.getString(cursor.getColumnIndex("ARTIST")));
		localSongBean.setSong(cursor.getString(cursor.getColumnIndex("SONG")));
		localSongBean.setAlbum(cursor.getString(cursor.getColumnIndex("ALBUM")));
		localSongBean.setSongPath(cursor.getString(cursor.getColumnIndex("PATH")));
		localSongBean.setCoverImageUrl(cursor.getString(cursor.getColumnIndex("COVER_IMAGE_URL")));
		localSongBean.setArtistImageUrl(cursor.getString(cursor.getColumnIndex("ARTIST_IMAGE_URL")));

		return localSongBean;
	}

	/**
	 * Keyed by PATH. It overwrites the descriptive columns with the bean's values and always marks
	 * the row processed.
	 */
	private void updateSongInfo(LocalSongBean localSongBean, SQLiteDatabase db) {
		db.execSQL
				("UPDATE LOCAL_SONG SET " +
								"ARTIST = ?, " +
								"SONG = ?, " +
								"ALBUM = ?, " +
								"COVER_IMAGE_URL = ?, " +
								"ARTIST_IMAGE_URL = ?, " +
								"IS_PROCESSED = ? WHERE PATH = ?",
						new String[]{localSongBean.getArtist(), localSongBean.getSong(), localSongBean.getAlbum(),
								localSongBean.getCoverImageUrl(), localSongBean.getArtistImageUrl(), "Y", localSongBean.getSongPath()});
	}


	/**
	 * Cached image files are named by the MD5 of their URL. Every plain file in the images folder
	 * whose name does not match the hash of a URL stored in LOCAL_SONG is deleted.
	 */
	private void removeUnusedImages(Context context) {
		SQLiteDatabase db = LocalSongsDbSingleton.getInstance(mainActivity.getApplicationContext()).getDatabase();

		Cursor cursor = db.rawQuery("SELECT COVER_IMAGE_URL, ARTIST_IMAGE_URL  FROM LOCAL_SONG", new String[]{});

		List<String> imageNamesToKeep = new ArrayList<>();
		while (cursor.moveToNext()) {
			imageNamesToKeep.add(StringUtilities.getMD5(cursor.getString(cursor.getColumnIndex("COVER_IMAGE_URL"))));
			imageNamesToKeep.add(StringUtilities.getMD5(cursor.getString(cursor.getColumnIndex("ARTIST_IMAGE_URL"))));
		}

		cursor.close();


		String baseFolder = Environment.getExternalStorageDirectory().toString() + "/" + context.getString(R.string.app_name) + "/images/";

		File folder = new File(baseFolder);

		File[] listOfFiles = folder.listFiles();

		// listFiles gives null when the folder is missing or unreadable, and then nothing is
		// deleted; subfolders are skipped by isFile.
		if (listOfFiles != null) {
			for (int i = 0; i < listOfFiles.length; i++) {
				if (listOfFiles[i].isFile() && !imageNamesToKeep.contains(listOfFiles[i].getName())) {
					listOfFiles[i].delete();
				}
			}
		}
	}

}
