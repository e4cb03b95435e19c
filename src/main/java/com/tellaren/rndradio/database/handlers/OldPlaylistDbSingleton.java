/*
 * Opens one shared writable SQLite database, Playlists.db, with a PLAYLIST table keyed by ID. It
 * also has NAME, TYPE, VISIBILITY_TYPE, CREATION_DATE and SONG_JSON columns. getInstance creates
 * the object once. The constructor sets the file location first, then builds the helper, which
 * reads that location, then opens the database, creating the table on the first open. A failure
 * anywhere in that sequence triggers one retry under the bare name. If the retry also fails, the
 * exception escapes and no instance is kept.
 */
package com.tellaren.rndradio.database.handlers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.tellaren.rndradio.R;
import com.tellaren.rndradio.common.utilities.CommonVariables;

public class OldPlaylistDbSingleton {
    private PlaylistDbHelper playlistDbHelper;
    private static final String DATABASE_NAME = "Playlists.db";
    private static final int DATABASE_VERSION = 1;
    private SQLiteDatabase db;
    private static OldPlaylistDbSingleton instance = null;
    private String databaseFileLocation;

    public static OldPlaylistDbSingleton getInstance(Context context) {
        if (instance == null) {
            instance = new OldPlaylistDbSingleton(context);
        }

        return instance;
    }

    private OldPlaylistDbSingleton(Context context) {
        try {
            // For example, with external storage present the value is the external root, then the
            // app_name folder, then Playlists.db; otherwise it is Playlists.db alone.
            databaseFileLocation = CommonVariables.isExternalStorageAvailable() ? Environment.getExternalStorageDirectory().toString() + "/" + context.getString(R.string.app_name) + "/" + DATABASE_NAME : DATABASE_NAME;
            playlistDbHelper = new PlaylistDbHelper(context);
            db = playlistDbHelper.getWritableDatabase();
        } catch (Exception ex) {
            // Fall back to the app's private database directory
            databaseFileLocation = DATABASE_NAME;
            // A new helper is needed here since the first was constructed with the external path.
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
         * ID is the primary key, so adding a second playlist row with an existing ID conflicts.
         */
        private static final String CREATE_PLAYLIST_TABLE = "CREATE TABLE IF NOT EXISTS 'PLAYLIST' ('ID' TEXT, 'NAME' TEXT, 'TYPE' TEXT, " +
                "'VISIBILITY_TYPE' TEXT, 'CREATION_DATE' DATETIME, 'SONG_JSON' TEXT, PRIMARY KEY('ID'))";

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
}
