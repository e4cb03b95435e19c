/*
 * Creates two notification channels, one for media controls and one for import/export, and
 * registers itself in CrossApplicationReferencesSingleton. It posts the now-playing notification
 * under id 1000 with repeat-one, play/pause and next actions. It also posts a separate
 * indeterminate progress notification under id 321, whose builder is reused across calls.
 * NotificationChannel exists only from API 26 on, so this class can only be constructed there.
 */
package com.tellaren.rndradio.notifications;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;

import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.activities.services.NotificationActionService;
import com.tellaren.rndradio.singletons.CrossApplicationReferencesSingleton;

public class NotificationHelper extends ContextWrapper {

    public static final String CHANNEL_ONE_ID = "com.tellaren.rndradio.notification.songs";
    private static final String CHANNEL_ONE_NAME = "Media Controls";

    /**
     * Ids are the keys the system stores channels under. Notifications built with CHANNEL_ONE_ID,
     * including those posted by MiddleNotificationManager, use the media channel.
     */
    public static final String CHANNEL_TWO_ID = "com.tellaren.rndradio.notification.importExport"; //The id of the channel.
    private static final String CHANNEL_TWO_NAME = "Import/Export Notifications";

    /**
     * Fetched lazily by getManager and cached.
     */
    private NotificationManager notifManager;

    /**
     * Kept across calls, so later showExportNotification calls change only the title and icon. The
     * progress bar and color come from the first call, and hideExportNotification does not reset
     * them.
     */
    private NotificationCompat.Builder exportBuilder = null;

    @SuppressLint("NewApi")
    public NotificationHelper(Context base) {
        super(base);

        // Media controls use default importance, while import/export uses low importance. Both
        // turn off lights, vibration and badges, and show publicly on the lock screen.
        NotificationChannel chan1 = new NotificationChannel(CHANNEL_ONE_ID, CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_DEFAULT);
        chan1.enableLights(false);
        chan1.enableVibration(false);
        chan1.setShowBadge(false);
        chan1.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        getManager().createNotificationChannel(chan1);

        NotificationChannel chan2 = new NotificationChannel(CHANNEL_TWO_ID, CHANNEL_TWO_NAME, NotificationManager.IMPORTANCE_LOW);
        chan2.enableLights(false);
        chan2.enableVibration(false);
        chan2.setShowBadge(false);
        chan2.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        getManager().createNotificationChannel(chan2);

        // Registered only after both channels exist, so users of the singleton can post at once.
        CrossApplicationReferencesSingleton.getInstance().setNotificationHelper(this);
    }

    private NotificationManager getManager() {
        if (notifManager == null) {
            notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notifManager;
    }

    @SuppressLint("NewApi")
    public void displayNotification(String artist, String song, Bitmap icon, boolean isPlaying, MainActivity mainActivity) {
        int playAndPauseIcon;

        if (isPlaying) {
            playAndPauseIcon = R.drawable.baseline_pause_white_36;
        } else {
            playAndPauseIcon = R.drawable.baseline_play_arrow_white_36;
        }

        String ticker = artist + " - " + song;

        Intent myIntent = new Intent(getApplicationContext(), MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent playAndPauseIntent = new Intent(getApplicationContext(), NotificationActionService.class);
        playAndPauseIntent.setAction("playAndPauseAction");
        // Request code 0 is shared, but the distinct action strings keep these pending intents
        // separate.
        PendingIntent pendingPlay = PendingIntent.getService(mainActivity, 0, playAndPauseIntent, 0);

        Intent nextIntent = new Intent(mainActivity, NotificationActionService.class);
        nextIntent.setAction("nextAction");
        PendingIntent pendingNext = PendingIntent.getService(mainActivity, 0, nextIntent, 0);

        Intent exitIntent = new Intent(mainActivity, NotificationActionService.class);
        exitIntent.setAction("exitAction");
        PendingIntent pendingExit = PendingIntent.getService(mainActivity, 0, exitIntent, 0);

        Intent repeatOneIntent = new Intent(mainActivity, NotificationActionService.class);
        repeatOneIntent.setAction("repeatOneAction");
        PendingIntent pendingRepeatOne = PendingIntent.getService(mainActivity, 0, repeatOneIntent, 0);

        // setOngoing(isPlaying) allows swiping away only while paused. setOnlyAlertOnce keeps
        // re-posts under the same id from alerting again.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ONE_ID)
                        .setContentTitle(song)
                        .setTicker(ticker)
                        .setContentText(artist)
                        .setContentIntent(pendingIntent)
                        .setOngoing(isPlaying)
                        .setShowWhen(false)
                        .setOnlyAlertOnce(true)
                        .setLargeIcon(icon)
                        .setSmallIcon(R.drawable.for_notification)
                        .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                                .setShowActionsInCompactView(0, 1, 2))
                        .setColor(NotificationWrapper.NOTIFICATION_COLOR)
                        .setColorized(true)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // Swiping away a paused notification sends exitAction to the service.
        if (!isPlaying) {
            mBuilder.setDeleteIntent(pendingExit);
        }

        int repeatIconResId;
        // A filled icon shows that repeat-one is on; an empty icon shows that it is off.
        if (mainActivity.isRepeatCurrentSong()) {
            repeatIconResId = R.drawable.baseline_repeat_one_white_36;
        } else {
            repeatIconResId = R.drawable.baseline_repeat_one_white_24_empty;
        }

        // Added order is repeat (0), play/pause (1), next (2), so all three appear in the compact
        // view.
        mBuilder.addAction(new NotificationCompat.Action.Builder(repeatIconResId, null,
                pendingRepeatOne).build());

        mBuilder.addAction(new NotificationCompat.Action.Builder(playAndPauseIcon, null,
                pendingPlay).build());
        mBuilder.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_skip_next_white_24dp,
                null, pendingNext).build());

        // Id 1000 equals NotificationWrapper.NOTIFICATION_ID, so each call replaces the previous
        // now-playing notification.
        NotificationManager mNotifyMgr =
                (NotificationManager) getManager();
        // Builds the notification and issues it.
        mNotifyMgr.notify(1000, mBuilder.build());
    }

    /**
     * The first call builds the notification; later calls only update the title and icon.
     */
    public void showExportNotification(int primaryColor, String title, int icon) {

        if (exportBuilder == null) {

            exportBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), CHANNEL_TWO_ID)
                            .setContentTitle(title)
                            .setSmallIcon(icon)
                            .setProgress(0, 0, true)
                            .setColor(primaryColor)
                            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);


        } else {
            exportBuilder.setContentTitle(title);
            exportBuilder.setSmallIcon(icon);
        }

        // Id 321 keeps the export notification apart from the player notification, so it can be
        // cancelled on its own.
        NotificationManager mNotifyMgr =
                (NotificationManager) getManager();
        // Builds the notification and issues it.
        mNotifyMgr.notify(321, exportBuilder.build());

    }

    public void hideExportNotification() {
        NotificationManager mNotifyMgr =
                (NotificationManager) getManager();

        mNotifyMgr.cancel(321);
    }


}
