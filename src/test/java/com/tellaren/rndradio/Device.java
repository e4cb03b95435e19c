package com.tellaren.rndradio;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;
import com.nineoldandroids.animation.ValueAnimator;
import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.database.handlers.FavouritesDbSingleton;
import com.tellaren.rndradio.database.handlers.LocalSongsDbSingleton;
import com.tellaren.rndradio.database.handlers.OldPlaylistDbSingleton;
import com.tellaren.rndradio.database.handlers.PlaylistDbSingleton;
import com.tellaren.rndradio.database.handlers.SuggestedDbSingleton;
import com.tellaren.rndradio.database.handlers.TemporaryInfoDbSingleton;
import com.tellaren.rndradio.singletons.CommunitySuggestionsSingleton;
import com.tellaren.rndradio.singletons.LocalPlaySettingsSingleton;
import com.tellaren.rndradio.singletons.PlaylistInfoSingleton;
import com.tellaren.rndradio.singletons.SongVotesSingleton;
import com.tellaren.rndradio.stubs.ReplacementServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's part, and no more, for the start and the tests: the replacement server and the setting that points
 * the app at it, mounted storage and the storage permission a user allows, a web browser, media info for each stream from what it really serves
 * (fetched through the app's own LocalServer) or a local file holds, a media store with its scanner and the songs a
 * user put on the device, and the main looper.
 */
public final class Device {

    /**
     * Started by the first launch and kept for every later launch and test in this JVM.
     */
    public static ReplacementServer server;

    private Device() {
    }

    /** A new process opens this device's stores, not those an earlier test or run in this JVM left open, once that run has ended. */
    public static void newProcess() {
        // Waits first, so the earlier run's work has ended before the stores it opened are
        // dropped.
        awaitPreviousRun();
        for (Class<?> singleton : new Class<?>[]{FavouritesDbSingleton.class, PlaylistDbSingleton.class, OldPlaylistDbSingleton.class, SuggestedDbSingleton.class,
                TemporaryInfoDbSingleton.class, LocalSongsDbSingleton.class, SongVotesSingleton.class, LocalPlaySettingsSingleton.class,
                CommunitySuggestionsSingleton.class, PlaylistInfoSingleton.class}) {
            // Each listed class has to hold its instance in a static field named "instance", or
            // ReflectionHelpers throws.
            ReflectionHelpers.setStaticField(singleton, "instance", null);
        }
    }

    /** Starts the replacement server, grants storage as a tap on "Allow" would, and launches the app. */
    public static MainActivity launch() {
        Application application = RuntimeEnvironment.getApplication();
        return launch(application.getPackageManager().getLaunchIntentForPackage(application.getPackageName()));
    }

    /** The same, with the intent the system starts the app with (the launcher's, or a link's). */
    public static MainActivity launch(Intent intent) {
        awaitPreviousRun();
        // The server and the native library are set up once per JVM, and later launches reuse
        // both.
        if (server == null) {
            server = ReplacementServer.start();
            System.loadLibrary("device-gpu");
        }
        // This is set on every launch, before the activity is built, so the app started below gets
        // this server's address.
        System.setProperty("rndradio.server", server.address());
        Application application = RuntimeEnvironment.getApplication();
        // Storage is granted and mounted before setup, as a user's tap on "Allow" would leave it,
        // before the activity starts.
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        installBrowser(application);
        // Every MediaPlayer data source gets its duration from mediaInfo. If that returns null,
        // the source has no media info.
        ShadowMediaPlayer.setMediaInfoProvider(Device::mediaInfo);
        mediaStore();
        // a spinner tells its listener of a new selection after layout, not within setSelection
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // a screen draws at most one frame per vsync
        ShadowChoreographer.setPaused(true);
        // While the choreographer is paused, a frame runs only when the looper clock passes the
        // next 16 ms step.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // Everything above must be in place before setup, which takes the activity through create,
        // start and resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
        controller.setup();
        return controller.get();
    }

    /** A web browser, which opens any http or https page. */
    private static void installBrowser(Application application) {
        ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
        // Matches the VIEW intent of an http or https link with the default and browsable
        // categories.
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addDataScheme("http");
        web.addDataScheme("https");
        // addActivityIfNotPresent keeps repeated launches to one browser activity.
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(browser, web);
    }

    /**
     * A launch after another is a new process on a device: the background work of the run before ends first, no
     * animation of it is left running (nineoldandroids keeps its running animations in statics), and its crash handler,
     * which ends its process, is gone with it.
     */
    private static void awaitPreviousRun() {
        // Clears nineoldandroids' static animation lists, so no animation of the earlier run goes
        // on in this one.
        ValueAnimator.clearAllAnimations();
        // One 20 s deadline covers all the waiting, not 20 s per thread.
        long end = System.currentTimeMillis() + 20000;
        // that work may start more of its own (a radio's search starts the next) while it ends
        boolean waited = true;
        // The wait repeats while a round found any thread, since a joined thread may have started
        // another. It stops at the deadline even if threads remain.
        while (waited && System.currentTimeMillis() < end) {
            waited = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // Only threads with Java's default "Thread-<n>" names are waited for; named
                // threads are left alone.
                if (thread != Thread.currentThread() && thread.getName().startsWith("Thread-")) {
                    waited = true;
                    try {
                        // join(0) would wait forever, so at least 1 ms is passed once the deadline
                        // is near or past.
                        thread.join(Math.max(1, end - System.currentTimeMillis()));
                    } catch (InterruptedException e) {
                        // On interrupt the wait ends early and the earlier crash handler is left
                        // in place.
                        return;
                    }
                }
            }
        }
        // The earlier run's default handler is removed only after its threads have ended, so that
        // handler cannot end this run.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** Runs the main looper for about this much real time, five times as fast on its own clock. */
    public static void settle(long realMillis) {
        // Each 100 ms step on the looper clock takes at least 20 ms of real time, so 15000 ms real
        // gives at most about 75000 ms of looper time.
        long end = System.currentTimeMillis() + realMillis;
        while (System.currentTimeMillis() < end) {
            // Runs every task due within the next 100 ms of looper time and advances the clock by
            // that much.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // The pause gives the app's background threads real time to work between looper
                // steps.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the settling early without an error.
                return;
            }
        }
    }

    /** Runs the main looper until the condition holds, or fails after the given real time. */
    public static void settleUntil(long realMillis, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + realMillis;
        // The condition is checked before any settling, so one that already holds returns at once.
        while (!condition.getAsBoolean()) {
            // Fails only when the condition is still false after the deadline. Each round adds
            // about 100 ms of real time, or 500 ms on the looper.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not get there in " + realMillis + " ms");
            }
            settle(100);
        }
    }

    /** The texts of the shown text views, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not VISIBLE hides its whole subtree, so none of its children are
        // collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out. Any TextView subclass, an EditText for one, counts.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Visiting children in index order, depth first, gives the layout order.
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** The app's switch in the system screen "Modify system settings", as the user sets it. */
    public static void allowSystemSettings(boolean allowed) {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                application.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_DEFAULT);
    }

    /**
     * A song the user copied to the device: a silent MP3 of this many seconds at this path under the external storage,
     * with these ID3 tags (no tag if all are null), entered into the media store by the device's scanner.
     */
    public static File putSong(String path, int seconds, String title, String artist, String album) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The tag is written before the audio frames, so the file starts with "ID3", which
            // mediaInfo skips by the tag's size.
            if (title != null || artist != null || album != null) {
                ID3v24Tag tag = new ID3v24Tag();
                tag.setTitle(title);
                tag.setArtist(artist);
                tag.setAlbum(album);
                out.write(tag.toBytes());
            }
            byte[] frame = new byte[144];   // MPEG-1 Layer III, 32 kbit/s, 32 kHz mono, 1152 samples of silence
            frame[0] = (byte) 0xFF; frame[1] = (byte) 0xFB; frame[2] = (byte) 0x18; frame[3] = (byte) 0xC0;
            // At 32000 / 1152 ≈ 27.8 frames a second, 189 s gives 189 × 32000 / 1152 = 5250 frames
            // of 144 bytes, or 756000 bytes. Integer division drops a partial frame.
            for (int i = 0; i < seconds * 32000 / 1152; i++) out.write(frame);
        }
        // The file enters the media store at once, as the device's scanner would add a new file.
        scan(file);
        return file;
    }

    /**
     * The device's media store (authority "media") in the legacy storage the app asks for, where an app may enter a
     * file by its path (Robolectric's own fake refuses that): its audio table, the media scanner that fills it from a file's
     * tags (the file name and "&lt;unknown&gt;" where a tag is missing), and the scan an app asks for by broadcast.
     */
    private static void mediaStore() {
        // Setup happens only once per process: a later launch finds the MediaProvider already
        // there and registers no second receiver.
        if (!(ShadowContentResolver.getProvider(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI) instanceof MediaProvider)) {
            // Replaces Robolectric's own provider for the "media" authority, which refuses rows
            // entered by path.
            Robolectric.setupContentProvider(MediaProvider.class, "media");
            IntentFilter scanFile = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            // Only file: addresses are scanned, and the address's path is the file that is
            // scanned.
            scanFile.addDataScheme("file");
            RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    scan(new File(intent.getData().getPath()));
                }
            }, scanFile, Context.RECEIVER_EXPORTED);
        }
    }

    private static void scan(File file) {
        // Makes sure the store exists, since putSong may run before any launch.
        mediaStore();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Any earlier row for this path is removed first, so a rescan replaces it and a deleted
        // file just leaves the store.
        resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data = ?", new String[]{file.getPath()});
        if (!file.exists()) {
            return;
        }
        ContentValues values = new ContentValues();
        String name = file.getName();
        values.put("_data", file.getPath());
        values.put("_display_name", name);
        // The fallback title is the name without its extension: "Paper Heart.mp3" gives "Paper
        // Heart".
        values.put("title", name.substring(0, name.lastIndexOf('.')));
        values.put("artist", "<unknown>");
        values.put("album", "<unknown>");
        try {
            ID3v2 tag = new Mp3File(file).getId3v2Tag();
            if (tag != null) {
                // A null or empty tag field keeps the fallback set above.
                for (String[] column : new String[][]{{"title", tag.getTitle()}, {"artist", tag.getArtist()}, {"album", tag.getAlbum()}}) {
                    if (column[1] != null && !column[1].isEmpty()) values.put(column[0], column[1]);
                }
            }
        } catch (Exception e) {
            // A file that mp3agic cannot read as MP3 gets no row at all, and its old row is
            // already deleted.
            return;
        }
        resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** The media store's audio table: the columns the app reads and the scanner or an app writes. */
    public static class MediaProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // create(null) opens an in-memory database, so the table lasts only as long as this
            // provider instance.
            db = SQLiteDatabase.create(null);
            // is_music defaults to 1, so every row the scanner inserts counts as music.
            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT, artist TEXT, album TEXT, "
                    + "mime_type TEXT, _size INTEGER, is_ringtone INTEGER, is_notification INTEGER, is_alarm INTEGER, is_music INTEGER DEFAULT 1)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The address is never used by query, update or delete; only the selection narrows the
            // rows.
            return db.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
        }

        /** The type of the row the address ends with. */
        @Override
        public String getType(Uri uri) {
            // The last path segment is taken as the row's _id, so ".../media/3" reads row 3. If no
            // row matches, the result is null.
            try (Cursor cursor = query(uri, new String[]{"mime_type"}, "_id = ?", new String[]{uri.getLastPathSegment()}, null)) {
                return cursor.moveToNext() ? cursor.getString(0) : null;
            }
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row's id is appended to the address that was passed in.
            return ContentUris.withAppendedId(uri, db.insert("audio", null, values));
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return db.delete("audio", selection, selectionArgs);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return db.update("audio", values, selection, selectionArgs);
        }
    }

    /**
     * Indexed by the high four bits of a frame header's third byte. Index 15 falls outside the
     * table and index 0 divides by zero below; both end in null.
     */
    private static final int[] MP3_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};

    /** A stream plays only when the app's local server really serves it; its length comes from its MP3 bytes. */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource dataSource) {
        // Robolectric's DataSource keeps the path or URL in a private field, which is read here by
        // reflection.
        String source = ReflectionHelpers.getField(dataSource, "dataSource");
        // A path starting with "/" is a local file; anything else is fetched as a URL, so a
        // stream's length comes from what the local server returns.
        try (InputStream in = source.startsWith("/") ? new FileInputStream(source) : new URL(source).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            byte[] mp3 = out.toByteArray();
            int frame = 0;
            // An ID3v2 header is 10 bytes, and its size field holds 7 bits in each of bytes 6 to
            // 9, excluding the header itself. Size bytes 00 00 02 01 give 257, so the first frame
            // is at 267.
            if (mp3[0] == 'I' && mp3[1] == 'D' && mp3[2] == '3') {
                frame = 10 + ((mp3[6] & 0x7f) << 21 | (mp3[7] & 0x7f) << 14 | (mp3[8] & 0x7f) << 7 | (mp3[9] & 0x7f));
            }
            // The bit rate comes from the first frame only, so the whole file is taken as one bit
            // rate.
            int kbps = MP3_KBPS[(mp3[frame + 2] & 0xf0) >> 4];
            // Duration in ms is bits divided by kbit/s: 756000 audio bytes at 32 kbit/s give 8 ×
            // 756000 / 32 = 189000 ms. The 0 means no preparation delay.
            return new ShadowMediaPlayer.MediaInfo((int) (8L * (mp3.length - frame) / kbps), 0);
        } catch (Exception e) {
            // A source that cannot be read, is too short or has an unknown bit rate gives null.
            return null;
        }
    }
}
