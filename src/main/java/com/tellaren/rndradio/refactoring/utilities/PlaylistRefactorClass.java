package com.tellaren.rndradio.refactoring.utilities;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tellaren.rndradio.database.handlers.OldPlaylistDbSingleton;
import com.tellaren.rndradio.database.handlers.PlaylistDbSingleton;

/**
 * Copies playlists from the old playlist database into the new one, keyed on ID, so rows already
 * present in the new database are kept as they are.
 */
class PlaylistRefactorClass
{
    public void startRefactoring(Context context)
    {
        try
        {
            SQLiteDatabase database = OldPlaylistDbSingleton.getInstance(context).getDatabase();
            SQLiteDatabase newDatabase = PlaylistDbSingleton.getInstance(context).getDatabase();
            // Reads every row of the old PLAYLIST table; the new table names the visibility column
            // VSB_TYP instead of VISIBILITY_TYPE.
            Cursor cursor = database.query("PLAYLIST",new String[] {"ID", "NAME", "TYPE", "VISIBILITY_TYPE", "SONG_JSON", "CREATION_DATE"},  null, new String[] {}, null, null, null);

            while(cursor.moveToNext())
            {
                String playlistId;
                try
                {
                    // Rows whose ID already exists in the new table are skipped, so running this
                    // again never inserts a duplicate.
                    playlistId = cursor.getString(cursor.getColumnIndexOrThrow("ID"));

                    if(!isPlaylistPresent(newDatabase, playlistId))
                    {
                        newDatabase.execSQL("INSERT INTO PLAYLIST (ID, NAME, TYPE, VSB_TYP, CREATION_DATE, SONG_JSON) VALUES (?, ?, ?, ?, ?, ?)",
                                new Object[] { playlistId,
                                        cursor.getString(cursor.getColumnIndexOrThrow("NAME")),
                                        cursor.getString(cursor.getColumnIndexOrThrow("TYPE")),
                                        cursor.getString(cursor.getColumnIndexOrThrow("VISIBILITY_TYPE")),
                                        cursor.getString(cursor.getColumnIndexOrThrow("CREATION_DATE")),
                                        cursor.getString(cursor.getColumnIndexOrThrow("SONG_JSON"))});

                    }
                }
                catch (Exception e)
                {
                    // A row that fails to read or insert is skipped so the other playlists are
                    // still copied.
                    continue;
                }
            }

            cursor.close();
            // The old database handle is closed only after a pass with no outer exception.
            OldPlaylistDbSingleton.getInstance(context).close();
        }
        catch(Exception e)
        {

        }
    }

    /**
     * True when the new database already holds at least one playlist with this ID.
     */
    private boolean isPlaylistPresent(SQLiteDatabase database, String playlistId)
    {
        Cursor cursor = database.rawQuery("SELECT * FROM PLAYLIST WHERE ID=?", new String[]{playlistId});
        boolean result = cursor.moveToNext();
        cursor.close();
        return result;
    }
}
