/*
 * Opens one shared writable SQLite database with a LOCAL_SONG table, one row per PATH, with
 * artist, song, album, two image URL and IS_PROCESSED text columns. The first getInstance call
 * runs the constructor, which chooses a location, builds the inner helper from it and opens the
 * database. Later calls return that same object. On any exception it retries under the bare name,
 * which SQLiteOpenHelper places in the app's private database directory.
 */
package com.tellaren.rndradio.database.handlers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.tellaren.rndradio.R;
import com.tellaren.rndradio.common.utilities.CommonVariables;

public class LocalSongsDbSingleton {
    private LocalSongsDbHelper localSongsDbHelper;
    private static final String DATABASE_NAME = "NewLocalSongs_v2.db";
    private static final int DATABASE_VERSION = 1;
    private SQLiteDatabase db;
    private static LocalSongsDbSingleton instance = null;
    private String databaseFileLocation;

    public static LocalSongsDbSingleton getInstance(Context context) {
        if (instance == null) {
            instance = new LocalSongsDbSingleton(context);
        }

        return instance;
    }

    private LocalSongsDbSingleton(Context context) {
        try {
            // Example: with external storage available, the path ends in the app_name folder and
            // then NewLocalSongs_v2.db; without it, the value is just NewLocalSongs_v2.db.
            databaseFileLocation = CommonVariables.isExternalStorageAvailable() ? Environment.getExternalStorageDirectory().toString() + "/" + context.getString(R.string.app_name) + "/" + DATABASE_NAME : DATABASE_NAME;
            localSongsDbHelper = new LocalSongsDbHelper(context);
            db = localSongsDbHelper.getWritableDatabase();
        } catch (Exception ex) {
            // Fall back to the app's private database directory
            databaseFileLocation = DATABASE_NAME;
            // The helper is built again because the first one holds the external path that failed.
            localSongsDbHelper = new LocalSongsDbHelper(context);
            db = localSongsDbHelper.getWritableDatabase();
        }
    }

    public SQLiteDatabase getDatabase() {
        return db;
    }

    public void close() {
        db.close();
        localSongsDbHelper.close();
    }

    private class LocalSongsDbHelper extends SQLiteOpenHelper {

        /**
         * IF NOT EXISTS keeps onCreate from failing if the table is already in the file. Because
         * PATH is the primary key, inserting a second row with the same path is a conflict.
         */
        private static final String CREATE_SONG_TABLE = "CREATE TABLE IF NOT EXISTS `LOCAL_SONG` ( `ARTIST`	TEXT, `SONG`	TEXT, "
                + "`ALBUM`	TEXT, `PATH`	TEXT, `COVER_IMAGE_URL`	TEXT, `ARTIST_IMAGE_URL`	TEXT, `IS_PROCESSED`	TEXT, PRIMARY KEY(`PATH`) )";

        private LocalSongsDbHelper(Context context) {
            super(context, databaseFileLocation, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_SONG_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int i, int i1) {

        }
    }
}
