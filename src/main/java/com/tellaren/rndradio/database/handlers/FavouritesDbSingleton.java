/*
 * Opens one shared writable SQLite database with a SONG table keyed by LINK, plus ARTIST, SONG and
 * IMAGE_URL text columns. The first getInstance call runs the constructor, which chooses a file
 * location, builds the inner helper from that location and opens the database; the table is
 * created on the first open. If any step throws, the constructor retries with the bare file name.
 * A second failure propagates, leaving instance null so that a later call tries again.
 */
package com.tellaren.rndradio.database.handlers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.tellaren.rndradio.R;
import com.tellaren.rndradio.common.utilities.CommonVariables;

public class FavouritesDbSingleton {
    private FavouritesDbHelper favouritesDbHelper;
    private static final String DATABASE_NAME = "Favourites.db";
    private static final int DATABASE_VERSION = 1;
    private SQLiteDatabase db;
    /**
     * Set by the first successful getInstance call and kept from then on, even after close.
     */
    private static FavouritesDbSingleton instance = null;
    private String databaseFileLocation;

    public static FavouritesDbSingleton getInstance(Context context) {
        if (instance == null) {
            instance = new FavouritesDbSingleton(context);
        }

        return instance;
    }

    private FavouritesDbSingleton(Context context) {
        try {
            // With external storage available, this is the external root, the app_name string and
            // Favourites.db joined by slashes; otherwise it is just Favourites.db. It must be
            // assigned before the helper is built, because the helper's constructor reads it.
            databaseFileLocation = CommonVariables.isExternalStorageAvailable() ? Environment.getExternalStorageDirectory().toString() + "/" + context.getString(R.string.app_name) + "/" + DATABASE_NAME : DATABASE_NAME;
            favouritesDbHelper = new FavouritesDbHelper(context);
            db = favouritesDbHelper.getWritableDatabase();
        } catch (Exception ex) {
            // Fall back to the app's private database directory
            databaseFileLocation = DATABASE_NAME;
            favouritesDbHelper = new FavouritesDbHelper(context);
            db = favouritesDbHelper.getWritableDatabase();
        }
    }

    public SQLiteDatabase getDatabase() {
        return db;
    }

    public void close() {
        db.close();
        // The database is closed before its helper; instance is not reset, so getInstance
        // afterwards returns this same object.
        favouritesDbHelper.close();
    }

    private class FavouritesDbHelper extends SQLiteOpenHelper {

        private static final String CREATE_SONG_TABLE = "CREATE TABLE IF NOT EXISTS `SONG` ( `LINK`	TEXT, `ARTIST`	TEXT, `SONG`	TEXT, `IMAGE_URL`	TEXT, PRIMARY KEY(`LINK`) )";

        private FavouritesDbHelper(Context context) {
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
