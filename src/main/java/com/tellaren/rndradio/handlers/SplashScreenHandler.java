/*
 * Keeps the splash image current. A delayed background check asks the backend for the current
 * image id. It runs when more than three days have passed since the last successful check, or at
 * any time for a user flagged as root. It downloads the image only when that id differs from the
 * one kept in shared preferences. The bitmap is written as a JPEG to a fixed path under external
 * storage. setSplashImage reads that same path and falls back to the bundled splash drawable when
 * the file is absent or cannot be decoded.
 */
package com.tellaren.rndradio.handlers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;

import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.common.utilities.BitmapUtilities;
import com.tellaren.rndradio.common.utilities.InternetUtilityClass;
import com.tellaren.rndradio.common.utilities.SecretBuilder;
import com.tellaren.rndradio.custom.views.Background;
import com.tellaren.rndradio.singletons.RootUserSingleton;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

public class SplashScreenHandler {
    private static final String FILE_NAME = "splashScreenPreferenceFile";

    private static final String NEW_IMAGE_CHECK_URL = "https://backend.example/splashImages/id?secret=@secret@";
    private static final String IMAGE_DOWNLOAD_URL = "https://backend.example/splashImages/@id@/image?secret=@secret@";

    /**
     * Size limit handed to the bitmap download helper.
     */
    private static final int SPLASH_IAMGE_MAX_SIZE = 1024;

    /**
     * Milliseconds to wait before the check starts, so 5000 is five seconds.
     */
    private static final int DELAY_TIME = 5000;

    /**
     * Three days in milliseconds: 3 × 86,400,000 = 259,200,000.
     */
    private static final long REFRESH_TIME = TimeUnit.DAYS.toMillis(3);

    public static void checkNewSplashImageAvailable(final Context context) {

        final SharedPreferences prefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        long lastRefreshTime = prefs.getLong("lastRefreshTime", 0);

        // A stored time of 0 means no check has succeeded yet, so the difference always exceeds
        // REFRESH_TIME on the first run. Root users skip the interval entirely.
        if(RootUserSingleton.getInstance().isRoot() || System.currentTimeMillis() - lastRefreshTime > REFRESH_TIME) {

            // new Handler() binds to the calling thread's Looper, so the caller must be on a
            // looper thread such as the main thread. The network work then moves to its own thread
            // because Android forbids network calls on the main thread.
            new Handler().postDelayed(new Runnable() {
                        public void run() {
                            new Thread(new Runnable() {
                                public void run() {

                                    String URL = NEW_IMAGE_CHECK_URL.replace("@secret@", SecretBuilder.build());

                                    if(RootUserSingleton.getInstance().isRoot()) {
                                        URL += "&root=true";
                                    }

                                    String ret = InternetUtilityClass.getPageContent(URL);

                                    // An empty or missing reply leaves lastRefreshTime unchanged,
                                    // so the next call tries again.
                                    if (ret == null || ret.equals("")) return;

                                    // The timestamp is saved before the ids are compared, so an
                                    // unchanged image still restarts the three-day wait.
                                    editor.putLong("lastRefreshTime", System.currentTimeMillis());
                                    editor.apply();

                                    String currentImage = prefs.getString("splashImageId", null);

                                    if (currentImage != null && currentImage.equals(ret)) return;

                                    // The id is stored before the download runs. A later reply
                                    // with this same id therefore returns at the comparison above,
                                    // whatever this download's outcome.
                                    editor.putString("splashImageId", ret);
                                    editor.apply();

                                    try {
                                        // Both placeholders are filled, and the returned id
                                        // becomes part of the download path.
                                        String url = IMAGE_DOWNLOAD_URL.replace("@secret@", SecretBuilder.build()).replace("@id@", ret);
                                        Bitmap downloadedBitmap = BitmapUtilities.downloadBitmap(InternetUtilityClass.refactorUrl(url), SPLASH_IAMGE_MAX_SIZE);
                                        saveBitmapToFile(downloadedBitmap, context);
                                    } catch (Exception e) {

                                    }

                                }
                            }).start();
                        }
                    }
                    , DELAY_TIME);
        }

    }

    private static final String STORE_FILE_NAME = "splash";
    /**
     * Writes the bitmap as a quality-100 JPEG to <external storage>/<app_name>/splash, a name with
     * no extension. The directory is created first if it is missing.
     */
    private static void saveBitmapToFile(Bitmap bitmap, Context ctx) {
        File direct = new File(Environment.getExternalStorageDirectory(), ctx.getString(R.string.app_name));

        if (!direct.exists()) {
            direct.mkdirs();
        }

        // This path must match the one built in setSplashImage, which reads the file back.
        String path = Environment.getExternalStorageDirectory().toString() + "/" + ctx.getString(R.string.app_name) + "/" + STORE_FILE_NAME;

        try{
            FileOutputStream out = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }catch(Exception e){

        }
    }

    /**
     * Shows the stored splash image in the view R.id.splashImage, or the bundled R.drawable.splash
     * when no usable file exists.
     */
    public static void setSplashImage(MainActivity context) {

        Background background = context.findViewById(R.id.splashImage);

        try {
            String path = Environment.getExternalStorageDirectory().toString() + "/" + context.getApplicationContext().getString(R.string.app_name) + "/" + STORE_FILE_NAME;

            File f = new File(path);

            if(!f.exists()) {
                background.setImage(context.getApplicationContext(),R.drawable.splash);
                return;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at 32 bits per pixel, with full alpha and colour.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            Bitmap downloadedBitmap = BitmapFactory.decodeFile(path,options);

            // decodeFile returns null for a file it cannot decode, for example a partial write, so
            // that case also uses the bundled image.
            if (downloadedBitmap != null) {
                background.setImage(context.getApplicationContext(),downloadedBitmap);
            } else {
                background.setImage(context.getApplicationContext(),R.drawable.splash);
            }
        } catch(Exception e) {
            // The fallback is wrapped a second time, so a failure here leaves the view unchanged
            // rather than throwing.
            try {
                background.setImage(context.getApplicationContext(),R.drawable.splash);
            } catch (Exception e2) {

            }
        }
    }

}
