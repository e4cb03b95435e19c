/*
 * Opens one shared writable SQLite database, TemporaryInfo.db, in the app's private database
 * directory. It holds a SONG table keyed by URL with ARTIST and SONG text columns. getInstance
 * builds the object on first use and returns it afterwards. Unlike the other handlers, there is no
 * fallback location and no retry.
 */
package com.tellaren.rndradio.database.handlers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TemporaryInfoDbSingleton {
    private final FavouritesDbHelper favouritesDbHelper;
    private static final String DATABASE_NAME = "TemporaryInfo.db";
    private static final int DATABASE_VERSION = 1;
    private final SQLiteDatabase db;
    private static TemporaryInfoDbSingleton instance = null;

    public static TemporaryInfoDbSingleton getInstance(Context context) {
        if (instance == null) {
            instance = new TemporaryInfoDbSingleton(context);
        }

        return instance;
    }

    /**
     * Nothing is caught here, so an open failure reaches the getInstance caller and instance stays
     * null. The next call tries again.
     */
    private TemporaryInfoDbSingleton(Context context) {
            favouritesDbHelper = new FavouritesDbHelper(context);
            db = favouritesDbHelper.getWritableDatabase();
    }

    public SQLiteDatabase getDatabase() {
        return db;
    }

    public void close() {
        // The database is closed before its helper. instance is kept, so a later getInstance
        // returns this object with its closed database.
        db.close();
        favouritesDbHelper.close();
    }

    private class FavouritesDbHelper extends SQLiteOpenHelper {

        /**
         * Because URL is the primary key, each URL can be stored in only one row.
         */
        private static final String CREATE_SONG_TABLE = "CREATE TABLE IF NOT EXISTS `SONG` ( `URL`	TEXT, `ARTIST`	TEXT, `SONG`	TEXT, PRIMARY KEY(`URL`) )";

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
