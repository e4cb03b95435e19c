package com.tellaren.rndradio;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nineoldandroids.animation.ValueAnimator;
import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.stubs.ReplacementServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's part, and no more, for the start and the tests: the replacement server and the setting that points
 * the app at it, mounted storage and the storage permission a user allows, media info for each stream from what it really serves
 * (fetched through the app's own LocalServer), and the main looper.
 */
public final class Device {

    public static ReplacementServer server;

    private Device() {
    }

    /** Starts the replacement server, grants storage as a tap on "Allow" would, and launches the app. */
    public static MainActivity launch() {
        awaitPreviousRun();
        // a new process has no animation running (the last run's stopped mid-frame with its looper and would hold back new ones)
        ValueAnimator.clearAllAnimations();
        if (server == null) {
            server = ReplacementServer.start();
            System.loadLibrary("device-gpu");
        }
        System.setProperty("rndradio.server", server.address());
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(Device::mediaInfo);
        // a spinner tells its listener of a new selection after layout, not within setSelection
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // a screen draws at most one frame per vsync
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                application.getPackageManager().getLaunchIntentForPackage(application.getPackageName()));
        controller.setup();
        return controller.get();
    }

    /** A launch after another is a new process on a device: the background work of the run before ends first. */
    private static void awaitPreviousRun() {
        long end = System.currentTimeMillis() + 20000;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread != Thread.currentThread() && thread.getName().startsWith("Thread-")) {
                try {
                    thread.join(Math.max(1, end - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** Runs the main looper for about this much real time, five times as fast on its own clock. */
    public static void settle(long realMillis) {
        long end = System.currentTimeMillis() + realMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Runs the main looper until the condition holds, or fails after the given real time. */
    public static void settleUntil(long realMillis, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + realMillis;
        while (!condition.getAsBoolean()) {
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
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    private static final int[] MP3_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};

    /** A stream plays only when the app's local server really serves it; its length comes from its MP3 bytes. */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource dataSource) {
        try (InputStream in = new URL(ReflectionHelpers.<String>getField(dataSource, "dataSource")).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            byte[] mp3 = out.toByteArray();
            int frame = 0;
            if (mp3[0] == 'I' && mp3[1] == 'D' && mp3[2] == '3') {
                frame = 10 + ((mp3[6] & 0x7f) << 21 | (mp3[7] & 0x7f) << 14 | (mp3[8] & 0x7f) << 7 | (mp3[9] & 0x7f));
            }
            int kbps = MP3_KBPS[(mp3[frame + 2] & 0xf0) >> 4];
            return new ShadowMediaPlayer.MediaInfo((int) (8L * (mp3.length - frame) / kbps), 0);
        } catch (Exception e) {
            return null;
        }
    }
}
