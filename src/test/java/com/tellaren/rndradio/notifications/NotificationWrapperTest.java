/*
 * Drives MainActivity through a played song and inspects the notification that NotificationWrapper
 * posts under NOTIFICATION_ID, read through Robolectric's notification manager shadow. The first
 * test presses the notification's actions by index, sending each PendingIntent and then running by
 * hand the NotificationActionService it starts. The second holds the image server to see the cover
 * change between songs, and the third starts the service itself and calls onTaskRemoved. Every
 * test begins with playing(), and the helpers below read the notification afresh on each call, so
 * each wait sees the one posted at that moment.
 */
package com.tellaren.rndradio.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.tellaren.rndradio.Device;
import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.activities.services.NotificationActionService;
import com.tellaren.rndradio.enums.SearchType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationWrapperTest {

    /**
     * While a song plays its notification shows it; repeat-one, next and play/pause reach the player through
     * NotificationActionService and NotificationActionReceiver, and swiping the paused notification away exits.
     */
    @Test
    public void notificationShowsTheSongAndItsButtonsReachThePlayer() throws Exception {
        MainActivity activity = playing();
        Notification shown = notification();
        assertEquals("Paper Heart", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Marla Quinn", shown.extras.getString(Notification.EXTRA_TEXT));
        // The ongoing flag is checked while playing; after pause it must clear, which lets the
        // notification be swiped away and its deleteIntent sent.
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // Actions are taken by position: index 0 is the repeat button, 2 is next and 1 is
        // play/pause, as the checks after each press show.
        press(shown.actions[0].actionIntent);
        Device.settleUntil(5000, activity::isRepeatCurrentSong);
        // notification() is called inside the condition rather than reusing shown, so it reads
        // whatever notification is posted at that moment.
        Device.settleUntil(5000, () -> notification().actions[0].getIcon().getResId() == R.drawable.baseline_repeat_one_white_36);
        press(notification().actions[2].actionIntent);
        // Next must move off the first song and start the new one playing; the line after then
        // checks that the notification caught up with it.
        Device.settleUntil(20000, () -> !activity.getFirstSong().getSong().equals("Paper Heart") && activity.isSongPlaying());
        Device.settleUntil(5000, () -> activity.getFirstSong().getSong().equals(notification().extras.getString(Notification.EXTRA_TITLE)));
        press(notification().actions[1].actionIntent);
        Device.settleUntil(5000, () -> !activity.isSongPlaying());
        Device.settleUntil(5000, () -> (notification().flags & Notification.FLAG_ONGOING_EVENT) == 0);

        press(notification().deleteIntent);
        Device.settleUntil(5000, activity::isFinishing);
    }

    /** A new song's notification does not keep the previous song's art while its own is on the way. */
    @Test
    public void aNewSongsNotificationDropsThePreviousArt() throws InterruptedException {
        MainActivity activity = playing();
        Device.settleUntil(10000, () -> activity.getFirstSong().getBitmapImage() != null && notification().getLargeIcon() != null
                && centre(art(notification())) == centre(activity.getFirstSong().getBitmapImage()));
        // One pixel from the middle of the cover is compared rather than the whole bitmap.
        int previousArt = centre(art(notification()));
        // the new song's cover comes from the server, not from an earlier test's disk cache
        Thread clearCache = new Thread(() -> Glide.get(activity).clearDiskCache());
        clearCache.start();
        clearCache.join();
        // Image responses are held from here until the returned runnable runs in finally, so the
        // new song's notification is checked while its own cover has not arrived.
        Runnable images = Device.server.holdImages();
        try {
            activity.searchSong("Velvet Comet@@@Comet Tail", SearchType.SONG);
            Device.settleUntil(30000, () -> "Comet Tail".equals(notification().extras.getString(Notification.EXTRA_TITLE)));
            assertNotEquals(previousArt, centre(art(notification())));
        } finally {
            images.run();
        }
        // Once images flow again, the new song must still reach playing.
        Device.settleUntil(30000, () -> activity.isSongPlaying() && activity.getFirstSong().getSong().equals("Comet Tail"));
    }

    /** Swiping the app away from Recents reaches the NotificationWrapper service it started, which closes it. */
    @Test
    public void swipingTheAppFromRecentsClosesIt() {
        MainActivity activity = playing();
        // Services started before NotificationWrapper's intent are taken off the started list one
        // by one until its intent comes up.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!started.getComponent().getClassName().equals(NotificationWrapper.class.getName())) {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        // The service is built from the very intent the app used, then created and given a start
        // command before the task is removed.
        NotificationWrapper service = Robolectric.buildService(NotificationWrapper.class, started).create().startCommand(0, 1).get();
        service.onTaskRemoved(activity.getIntent());
        assertNull(notificationManager().getNotification(NotificationWrapper.NOTIFICATION_ID));
        assertTrue(activity.isFinishing());
    }

    private static MainActivity playing() {
        MainActivity activity = Device.launch();
        Device.settle(1000);
        activity.searchSong("Marla Quinn@@@Paper Heart", SearchType.SONG);
        Device.settleUntil(30000, () -> activity.isSongPlaying() && activity.isNextSongButtonEnabled());
        Device.settleUntil(5000, () -> notification() != null);
        return activity;
    }

    private static ShadowNotificationManager notificationManager() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
    }

    private static Notification notification() {
        return notificationManager().getNotification(NotificationWrapper.NOTIFICATION_ID);
    }

    private static Bitmap art(Notification notification) {
        return ReflectionHelpers.callInstanceMethod(notification.getLargeIcon(), "getBitmap");
    }

    private static int centre(Bitmap image) {
        return image.getPixel(image.getWidth() / 2, image.getHeight() / 2);
    }

    /** Sends the button's intent as the system does and runs the service it starts. */
    private static void press(PendingIntent button) throws PendingIntent.CanceledException {
        Application app = RuntimeEnvironment.getApplication();
        // Clearing first means the next started service is the one this button sends, not an
        // earlier one.
        shadowOf(app).clearStartedServices();
        button.send();
        Robolectric.buildService(NotificationActionService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }
}
