/*
 * Checks "Set as ringtone" in both permission states. While writing system settings is denied, the
 * menu entry shows an explanation, its positive button starts the system settings screen for a
 * result, and no ringtone is written. Once allowed, the same entry sets the ringtone. The test
 * then follows the ringtone setting's URI to its media store row and checks the row's path, title
 * and ringtone flag.
 */
package com.tellaren.rndradio.common.utilities;

import static com.tellaren.rndradio.handlers.LocalSongsHandlerTest.dialog;
import static com.tellaren.rndradio.handlers.LocalSongsHandlerTest.launchWithSongs;
import static com.tellaren.rndradio.handlers.LocalSongsHandlerTest.localTab;
import static com.tellaren.rndradio.handlers.LocalSongsHandlerTest.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.tellaren.rndradio.Device;
import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.database.handlers.LocalSongsDbSingleton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RingtoneSetterTest {

    /**
     * "Set as ringtone" first asks for the system settings permission and opens its screen; once the user allowed
     * it, the song's file is entered in the media store as a ringtone and becomes the phone's ringtone.
     */
    @Test
    public void aSongBecomesTheRingtoneOnceSystemSettingsAreAllowed() throws Exception {
        // The index singleton is cleared so this test's launch opens its own database.
        ReflectionHelpers.setStaticField(LocalSongsDbSingleton.class, "instance", null);
        // The permission starts denied, so the first attempt has to go through the explanation
        // dialog.
        Device.allowSystemSettings(false);
        MainActivity activity = launchWithSongs();
        RecyclerView list = localTab(activity);

        menu(list, "Glass Tide", "Set as ringtone");
        AlertDialog ask = (AlertDialog) dialog();
        assertTrue(Device.texts(ask.getWindow().getDecorView()).contains("To set a ringtone, allow this app to modify the system settings."));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // This waits until an activity has been started for a result, which the positive button
        // triggers.
        Device.settleUntil(5000, () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The data URI names this app's package, so the settings screen opens on this app.
        assertEquals("package:com.tellaren.rndradio", settings.intent.getDataString());
        // The test pins request code 200 for the settings screen.
        assertEquals(200, settings.requestCode);
        // While denied, nothing is written to the ringtone setting.
        assertNull(Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE));

        // No result from the settings screen is simulated; the permission is granted and the menu
        // entry is chosen again.
        Device.allowSystemSettings(true);
        menu(list, "Glass Tide", "Set as ringtone");
        Device.settleUntil(5000, () -> "Night Harbor - Glass Tide is now your ringtone".equals(ShadowToast.getTextOfLatestToast()));
        // The setting holds a media store URI, and its last path segment is the row id used in the
        // query below.
        Uri ringtone = Uri.parse(Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE));
        try (Cursor cursor = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_data", "title", "is_ringtone"},
                "_id = ?", new String[]{ringtone.getLastPathSegment()}, null)) {
            assertTrue(cursor.moveToNext());
            // _data holds the absolute path of the song's file on external storage.
            assertEquals(new File(Environment.getExternalStorageDirectory(), "Music/Night Harbor/Glass Tide.mp3").getPath(), cursor.getString(0));
            assertEquals("Night Harbor - Glass Tide", cursor.getString(1));
            // An is_ringtone of 1 marks the entry as a ringtone.
            assertEquals(1, cursor.getInt(2));
        }
    }
}
