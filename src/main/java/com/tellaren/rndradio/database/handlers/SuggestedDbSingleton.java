/*
 * Opens one shared writable SQLite database, Suggested.db, in the app's private database
 * directory. It holds a SONG table keyed by URL, with artist, song, social, link, image and stream
 * text columns. getInstance creates the object once. If the first open throws, the constructor
 * deletes the database file, pauses, and opens it again with a fresh helper. A fresh open creates
 * the table anew, so earlier rows are lost.
 */
package com.tellaren.rndradio.database.handlers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SuggestedDbSingleton {
    private FavouritesDbHelper favouritesDbHelper;
    private static final String DATABASE_NAME = "Suggested.db";
    private static final int DATABASE_VERSION = 1;
    private SQLiteDatabase db;
    private static SuggestedDbSingleton instance = null;

    public static SuggestedDbSingleton getInstance(Context context) {
        if (instance == null) {
            instance = new SuggestedDbSingleton(context);
        }

        return instance;
    }

    private SuggestedDbSingleton(Context context) {
        try {
            favouritesDbHelper = new FavouritesDbHelper(context);
            db = favouritesDbHelper.getWritableDatabase();
        } catch (Exception e) {
            // The database could not be opened: drop it and create it again
            context.deleteDatabase(DATABASE_NAME);
            // This waits 500 ms before reopening. An interruption during the wait is ignored and
            // the reopen goes ahead.
            try {
                Thread.sleep(500);
            } catch (Exception ex) {
            }

            // If this second open throws, the exception leaves getInstance and instance stays
            // null. The next call then starts over from the first attempt.
            favouritesDbHelper = new FavouritesDbHelper(context);
            db = favouritesDbHelper.getWritableDatabase();
        }
    }

    public SQLiteDatabase getDatabase() {
        return db;
    }

    public void close() {
        db.close();
        favouritesDbHelper.close();
    }

    private class FavouritesDbHelper extends SQLiteOpenHelper {

        /**
         * URL is the primary key, so a second row with the same URL conflicts.
         */
        private static final String CREATE_SONG_TABLE = "CREATE TABLE IF NOT EXISTS `SONG` ( `ARTIST`	TEXT, `SONG`	TEXT, `SOCIAL_TITLE`	TEXT, `SOCIAL_USER`	TEXT, `LINKS`	TEXT, " +
                "`IMAGE_URL`	TEXT, `STREAM_URL`	TEXT, `URL`	TEXT, PRIMARY KEY(`URL`) )";

        private FavouritesDbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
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
