/*
 * Stores favourite songs as rows of the SQLite table SONG, using the database handle from
 * FavouritesDbSingleton, with each row keyed by the first space-separated token of a song's links.
 * The other methods read, delete, count and export these rows, and each opens and closes its own
 * cursor. checkValidityFavouriteSongs starts a background thread that runs at most once per
 * interval, using a timestamp kept in shared preferences. That thread sends the saved songs to
 * SongChecker in chunks, deletes rows reported invalid and refreshes image URLs for the valid
 * ones.
 */
package com.tellaren.rndradio.handlers.preferences;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tellaren.rndradio.beans.SongInfo;
import com.tellaren.rndradio.database.handlers.FavouritesDbSingleton;
import com.tellaren.rndradio.song.SongChecker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class SongUtilites {

    private static final String FAVOURITE_FILE_NAME = "favouriteFile";
    /**
     * Fourteen days in milliseconds, 1,209,600,000; the trailing l makes the last multiplication a
     * long one.
     */
    private static final long FAVOURITE_IMAGE_UPDATE_INTERVAL = 1000 * 60 * 60 * 24 * 14l; //TWO WEEKS
    /**
     * Number of songs sent to SongChecker in one call.
     */
    private static final int IMAGE_CHUNCK_SIZE = 10;

    /**
     * Saving the same link twice leaves one row, because of the duplicate check by link. Any
     * exception, including a null links string, is swallowed, so the caller gets no signal that
     * the save failed.
     */
    public static void saveSong(SongInfo songInfo, Context context) {
        try{
            SQLiteDatabase database = FavouritesDbSingleton.getInstance(context).getDatabase();
            ContentValues contentValues = new ContentValues();
            // Only the first token is stored as LINK; for example, links "a b" becomes "a".
            String link = songInfo.getLinks().split(" ")[0];
            if(!isSongAlreadySaved(link,context)){
                contentValues.put("LINK",link);
                contentValues.put("ARTIST",songInfo.getArtist());
                contentValues.put("SONG",songInfo.getSong());
                contentValues.put("IMAGE_URL",songInfo.getImageUrl());
                database.insert("SONG",null,contentValues);
            }
        }catch(Exception e){
            //Ignore it
        }
    }

    /**
     * Returns rows sorted case-insensitively by song title, then by artist, and returns an empty
     * list when the table is empty. The stored LINK goes back into the links field, so the
     * returned songs carry a single token there.
     */
    public static List<SongInfo> getSavedSongs(Context context){
        SQLiteDatabase database = FavouritesDbSingleton.getInstance(context).getDatabase();
        Cursor cursor = database.query("SONG",new String[]{"LINK","ARTIST","SONG","IMAGE_URL"},null,null,null,null,"LOWER(SONG), LOWER(ARTIST)");
        List<SongInfo> songInfoList = new ArrayList<SongInfo>();
        while(cursor.moveToNext()){
            SongInfo songInfo = new SongInfo();
            songInfo.setLinks(cursor.getString(cursor.getColumnIndexOrThrow("LINK")));
            songInfo.setArtist(cursor.getString(cursor.getColumnIndexOrThrow("ARTIST")));
            songInfo.setSong(cursor.getString(cursor.getColumnIndexOrThrow("SONG")));
            songInfo.setImageUrl(cursor.getString(cursor.getColumnIndexOrThrow("IMAGE_URL")));
            songInfoList.add(songInfo);
        }
        cursor.close();
        return songInfoList;
    }

    public static void removeSong(Context context, String link){
        SQLiteDatabase database = FavouritesDbSingleton.getInstance(context).getDatabase();
        try{
            database.delete("SONG","LINK = ?", new String[]{link});
        }catch(Exception e){
            //Ignore it.
        }
    }

    /**
     * True when at least one row matches both artist and song exactly; only the first row is read
     * before the cursor is closed.
     */
    public static boolean isSongAlreadySaved(String artist, String song, Context context){
        SQLiteDatabase database = FavouritesDbSingleton.getInstance(context).getDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM SONG WHERE ARTIST=? AND SONG=?",new String[]{artist,song});
        boolean isSongSaved = cursor.moveToNext();
        cursor.close();
        return isSongSaved;
    }

    /**
     * Checks by the stored LINK value, which is the key that saveSong uses to avoid duplicates.
     */
    public static boolean isSongAlreadySaved(String link, Context context){
        SQLiteDatabase database = FavouritesDbSingleton.getInstance(context).getDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM SONG WHERE LINK=?",new String[]{link});
        boolean isSongSaved = cursor.moveToNext();
        cursor.close();
        return isSongSaved;
    }

    /**
     * Reads at most one row, only to learn whether the table is empty.
     */
    public static boolean areSongsPresent(Context context){
        SQLiteDatabase database = FavouritesDbSingleton.getInstance(context).getDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM SONG",new String[]{});
        boolean songsPresent = cursor.moveToNext();
        cursor.close();
        return songsPresent;
    }

    public static int getTotalSongNumber(Context context){
        SQLiteDatabase database = FavouritesDbSingleton.getInstance(context).getDatabase();
        // COUNT(*) always yields one row, so an empty table gives 0 rather than no row.
        Cursor cursor = database.rawQuery("SELECT COUNT(*) AS TOTAL FROM SONG",null);
        int total=0;
        if(cursor.moveToNext()){
            total = cursor.getInt(cursor.getColumnIndexOrThrow("TOTAL"));
        }
        cursor.close();
        return total;
    }

    public static List<String> getSongListForScrobbling(Context context) {
        SQLiteDatabase database = FavouritesDbSingleton.getInstance(context).getDatabase();
        Cursor cursor = database.query("SONG",new String[]{"ARTIST","SONG"},null,null,null,null,"LOWER(SONG), LOWER(ARTIST)");
        List<String> songInfoList = new ArrayList<String>();
        while(cursor.moveToNext()){
            String artist = cursor.getString(cursor.getColumnIndexOrThrow("ARTIST"));
            String song = cursor.getString(cursor.getColumnIndexOrThrow("SONG"));
            songInfoList.add(artist+"@@@@@"+song);
        }
        cursor.close();
        return songInfoList;
    }

    // In the background, at most every two weeks, drops invalid favourites and refreshes their images
    public static void checkValidityFavouriteSongs(final Context context){
        // The method returns at once; the database and network work runs on this new thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase database = FavouritesDbSingleton.getInstance(context).getDatabase();
                SharedPreferences sharedPreferences = context.getSharedPreferences(FAVOURITE_FILE_NAME, Context.MODE_PRIVATE);
                long lastCheckTimeStamp = sharedPreferences.getLong("lastUpdateTime", 0);
                // A stored value of 0 means the check has never run.
                if(lastCheckTimeStamp == 0 || System.currentTimeMillis() - lastCheckTimeStamp > FAVOURITE_IMAGE_UPDATE_INTERVAL){
                    List<SongInfo> songInfoList = SongUtilites.getSavedSongs(context);
                    // Walks the list in steps of 10; for example, 23 songs give the sublists
                    // [0,10), [10,20) and [20,23).
                    for(int i = 0; i < songInfoList.size(); i = i + IMAGE_CHUNCK_SIZE){
                        try {
                            // A failure anywhere in a chunk, whether from the call or from reading
                            // its JSON, abandons the rest of that chunk only, and the loop goes on
                            // with the next one.
                            JSONArray validitySongArray = SongChecker.checkSongsValidityAndImages(songInfoList.subList(i, Math.min(i + IMAGE_CHUNCK_SIZE, songInfoList.size())),true);
                            for(int k = 0; k < validitySongArray.length(); k++){
                                boolean isSongValid = validitySongArray.getJSONObject(k).getBoolean("valid");
                                String songUrl = validitySongArray.getJSONObject(k).getString("songUrl");
                                // Rows are matched by songUrl against LINK; an invalid song is
                                // deleted, and a valid one has its image updated.
                                if(!isSongValid) {
                                    database.execSQL("DELETE FROM SONG WHERE LINK = ?", new String[]{songUrl});
                                }else{
                                    String imageUrl = validitySongArray.getJSONObject(k).getString("imageUrl");
                                    // An empty image value or the text "null" keeps the stored
                                    // image URL.
                                    if(imageUrl != null && !imageUrl.equals("") && !imageUrl.equals("null")) {
                                        database.execSQL("UPDATE SONG SET IMAGE_URL = ? WHERE LINK = ?", new String[]{imageUrl, songUrl});
                                    }
                                }
                            }
                        } catch (Exception e) {
                            //Ignore it
                        }
                    }
                    // The timestamp is written even when chunks failed, so the next full check
                    // waits another interval.
                    SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                    sharedPreferencesEditor.putLong("lastUpdateTime", System.currentTimeMillis());
                    sharedPreferencesEditor.apply();
                }
            }
        });
        thread.start();
    }
}
