/*
 * Tests the Local tab's song menu, editing a song and deleting a song, against the list, the files
 * on storage and the index's LOCAL_SONG table. The table is read directly by index(). Before each
 * test the index's singleton is cleared, so the first getInstance opens the database again for
 * this test. The launch, tab, menu and dialog helpers come from LocalSongsHandlerTest.
 */
package com.tellaren.rndradio.adapters;

import static com.tellaren.rndradio.handlers.LocalSongsHandlerTest.dialog;
import static com.tellaren.rndradio.handlers.LocalSongsHandlerTest.launchWithSongs;
import static com.tellaren.rndradio.handlers.LocalSongsHandlerTest.localTab;
import static com.tellaren.rndradio.handlers.LocalSongsHandlerTest.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Environment;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.mpatric.mp3agic.Mp3File;
import com.tellaren.rndradio.Device;
import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.database.handlers.LocalSongsDbSingleton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalSongsAdapterTest {

    /** A new process: the app's index is opened again, on this device's storage. */
    @Before
    public void newProcess() {
        // Clearing the private static field by reflection keeps an index opened by an earlier test
        // from being reused here.
        ReflectionHelpers.setStaticField(LocalSongsDbSingleton.class, "instance", null);
    }

    /** "Edit song details" renames a song in the app's index, which then fills it in from Last.fm; the file stays as it was. */
    @Test
    public void anEditedSongIsRenamedAndFilledIn() throws Exception {
        // The file is put on storage before launch, with "Track 01" as its tag title.
        File file = Device.putSong("Music/Unsorted/Track 01.mp3", 20, "Track 01", null, null);
        MainActivity activity = launchWithSongs();
        RecyclerView list = localTab(activity);
        // The edit waits until the row is marked processed, so later checks see the edit's result
        // and not the first pass over the file.
        Device.settleUntil(10000, () -> index(activity).contains("|Track 01|Y|"));

        menu(list, "Track 01", "Edit song details");
        Dialog edit = dialog();
        ((EditText) edit.findViewById(R.id.songEditText)).setText("Smoke Rings");
        ((EditText) edit.findViewById(R.id.artistEditText)).setText("oskar vey");
        // This button submits the dialog with both fields already set.
        edit.findViewById(R.id.button).performClick();

        // The artist was typed in lower case and is expected back as "Oskar Vey" in the list.
        Device.settleUntil(10000, () -> Device.texts(list).contains("Smoke Rings") && Device.texts(list).contains("Oskar Vey"));
        // The trailing Y shows that the renamed row was processed again.
        Device.settleUntil(10000, () -> index(activity).contains("Oskar Vey|Smoke Rings|Y|"));
        assertFalse(index(activity).contains("Track 01"));
        // Mp3File reads the tag from disk, and the unchanged title shows that only the index was
        // edited.
        assertEquals("Track 01", new Mp3File(file).getId3v2Tag().getTitle());
    }

    /** "Delete song", once confirmed, deletes the file and takes it off the list and the index; cancelled, it keeps it. */
    @Test
    public void aDeletedSongLeavesTheStorageTheListAndTheIndex() throws Exception {
        MainActivity activity = launchWithSongs();
        RecyclerView list = localTab(activity);
        // The file exists at the start, and the check after cancelling relies on that.
        File file = new File(Environment.getExternalStorageDirectory(), "Music/Marla Quinn/Paper Heart.mp3");

        menu(list, "Paper Heart", "Delete song");
        AlertDialog confirm = (AlertDialog) dialog();
        // The confirmation names the song as "artist - title".
        assertTrue(Device.texts(confirm.getWindow().getDecorView()).contains("Delete Marla Quinn - Paper Heart?"));
        // Cancelling comes first, and 500 ms passes before the file is checked for being kept.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.settle(500);
        assertTrue(file.exists());

        // The menu is opened again because the first dialog was dismissed.
        menu(list, "Paper Heart", "Delete song");
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The toast marks the point where the deletion has finished.
        Device.settleUntil(5000, () -> "Song deleted".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(file.exists());
        assertFalse(Device.texts(list).contains("Paper Heart"));
        // The index is polled on its own because its update can come after the list's.
        Device.settleUntil(10000, () -> !index(activity).contains("Paper Heart"));
        // A remaining song shows that only one row was removed, not the whole table.
        assertTrue(index(activity).contains("Window Seat"));
    }

    /** The app's index (NewLocalSongs_v2.db), a row a line: ARTIST|SONG|IS_PROCESSED|. */
    static String index(MainActivity activity) {
        List<String> rows = new ArrayList<>();
        // Try-with-resources closes the cursor even if a read throws.
        try (Cursor cursor = LocalSongsDbSingleton.getInstance(activity).getDatabase().rawQuery("SELECT ARTIST, SONG, IS_PROCESSED FROM LOCAL_SONG", null)) {
            while (cursor.moveToNext()) {
                // A row of Oskar Vey, Smoke Rings, Y becomes "Oskar Vey|Smoke Rings|Y|". The bars
                // let callers match whole fields, so "|Track 01|Y|" cannot match inside a longer
                // title.
                rows.add(cursor.getString(0) + "|" + cursor.getString(1) + "|" + cursor.getString(2) + "|");
            }
        }
        // An empty table gives an empty string, which contains no song.
        return String.join("\n", rows);
    }
}
