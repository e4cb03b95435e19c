/*
 * Sets an audio file as the device's default ringtone through MediaStore and RingtoneManager,
 * reporting the result with a toast. On Android 6.0 and later the app first needs permission to
 * write system settings; without it the method only shows a dialog that leads to the settings
 * screen, and the caller has to invoke it again once the user grants it. The MediaStore work runs
 * on a background thread, and toasts are posted back to the UI thread.
 */
package com.tellaren.rndradio.common.utilities;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.MainActivity;

import java.io.File;

public class RingtoneSetter {

    public static void setSongAsRingtone(final String songPath, final String artist, final String song, final MainActivity mainActivity){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(mainActivity.getApplicationContext())) {

            final AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);

            builder.setTitle(mainActivity.getString(R.string.warning));
            builder.setMessage(mainActivity.getString(R.string.systemSettingsPermission));

            builder.setPositiveButton(mainActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + mainActivity.getPackageName()));
                    // The result of this screen comes back to mainActivity's onActivityResult with
                    // request code 200.
                    mainActivity.startActivityForResult(intent, 200);
                }

            });

            builder.show();

            return;

        }

        Thread t = new Thread(new Runnable(){

            public void run() {
                try {

                    File k = new File(songPath);

                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DATA, k.getAbsolutePath());
                    values.put(MediaStore.MediaColumns.TITLE, artist+" - "+song);
                    values.put(MediaStore.MediaColumns.SIZE, k.length());
                    // The row is always stored as audio/mp3, whatever the file's format, and
                    // flagged for ringtone, notification and alarm use but not as music.
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
                    values.put(MediaStore.Audio.Media.ARTIST, artist);
                    values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                    values.put(MediaStore.Audio.Media.IS_ALARM, true);
                    values.put(MediaStore.Audio.Media.IS_MUSIC, false);

                    Uri uri = MediaStore.Audio.Media.getContentUriForPath(k.getAbsolutePath());

                    // Deleting any row with the same file path first keeps repeated calls from
                    // piling up duplicate entries before the insert.
                    mainActivity.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{k.getAbsolutePath()});

                    uri = mainActivity.getContentResolver().insert(uri, values);

                    // The inserted row's uri becomes the default ringtone, which needs the
                    // write-settings permission checked above.
                    RingtoneManager.setActualDefaultRingtoneUri(mainActivity, RingtoneManager.TYPE_RINGTONE, uri);

                    // #songName# in the string resource is replaced with the same "artist - song"
                    // text used as the title.
                    final String txt = mainActivity.getString(R.string.ringtoneSet).replace("#songName#", artist+" - "+song);

                    mainActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(mainActivity.getApplicationContext(), txt, Toast.LENGTH_LONG).show();
                        }
                    });


                } catch (Exception e) {

                    // Any exception in the steps above shows the generic error toast instead of
                    // the success one.
                    mainActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            final String txt = mainActivity.getString(R.string.ringtoneError);
                            Toast.makeText(mainActivity.getApplicationContext(),txt,Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });

        t.start();
    }
}
