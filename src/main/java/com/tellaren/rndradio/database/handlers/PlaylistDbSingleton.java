/*
 * Opens one shared writable SQLite database, NewPlaylists.db, with a PLAYLIST table keyed by ID.
 * The first getInstance call picks an external-storage path or the bare name, builds the helper
 * from it and opens the database, creating the table on the first open. If that throws, it retries
 * once with the bare name. getDatabaseFileLocation reports which of the two locations ended up in
 * use.
 */
package com.tellaren.rndradio.database.handlers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.tellaren.rndradio.R;
import com.tellaren.rndradio.common.utilities.CommonVariables;

public class PlaylistDbSingleton {
    private PlaylistDbHelper playlistDbHelper;
    private static final String DATABASE_NAME = "NewPlaylists.db";
    private static final int DATABASE_VERSION = 1;
    private SQLiteDatabase db;
    private static PlaylistDbSingleton instance = null;
    private String databaseFileLocation;

    public static PlaylistDbSingleton getInstance(Context context) {
        if (instance == null) {
            instance = new PlaylistDbSingleton(context);
        }

        return instance;
    }

    private PlaylistDbSingleton(Context context) {
        try {
            // Example: with external storage available, this is the external root plus the
            // app_name folder plus NewPlaylists.db; otherwise it is only NewPlaylists.db.
            databaseFileLocation = CommonVariables.isExternalStorageAvailable() ? Environment.getExternalStorageDirectory().toString() + "/" + context.getString(R.string.app_name) + "/" + DATABASE_NAME : DATABASE_NAME;
            playlistDbHelper = new PlaylistDbHelper(context);
            db = playlistDbHelper.getWritableDatabase();
        } catch (Exception ex) {
            // Fall back to the app's private database directory
            databaseFileLocation = DATABASE_NAME;
            playlistDbHelper = new PlaylistDbHelper(context);
            db = playlistDbHelper.getWritableDatabase();
        }
    }

    public SQLiteDatabase getDatabase() {
        return db;
    }

    public void close() {
        db.close();
        playlistDbHelper.close();
    }

    private class PlaylistDbHelper extends SQLiteOpenHelper {

        /**
         * This matches the PLAYLIST layout in Playlists.db except that the fourth column is named
         * VSB_TYP, so a query using VISIBILITY_TYPE does not fit this table.
         */
        private static final String CREATE_PLAYLIST_TABLE = "CREATE TABLE IF NOT EXISTS 'PLAYLIST' ('ID' TEXT, 'NAME' TEXT, 'TYPE' TEXT, " +
                "'VSB_TYP' TEXT, 'CREATION_DATE' DATETIME, 'SONG_JSON' TEXT, PRIMARY KEY('ID'))";

        private PlaylistDbHelper(Context context) {
            super(context, databaseFileLocation, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_PLAYLIST_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int i, int i1) {

        }
    }

    /**
     * Returns the full external path if the first open succeeded, or the bare NewPlaylists.db
     * after the fallback. The constructor assigns it on both paths, so a constructed instance
     * never returns null.
     */
    public String getDatabaseFileLocation() {
        return databaseFileLocation;
    }
}
