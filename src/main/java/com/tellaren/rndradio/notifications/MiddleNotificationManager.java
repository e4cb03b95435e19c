/*
 * Posts the media-style now-playing notification when the SDK is below Oreo, as chosen by
 * NotificationWrapper. Tapping it opens MainActivity. Its exit, play/pause and next buttons send
 * action strings to NotificationActionService. Any exception while building or posting is
 * swallowed, so the notification is then simply not shown.
 */
package com.tellaren.rndradio.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.activities.services.NotificationActionService;

public class MiddleNotificationManager implements NotificationInterface {

    @Override
    public void displayNotification(String artist, String song, Bitmap icon, boolean isPlaying, MainActivity mainActivity) {
        int playAndPauseIcon;

        // The button shows the action available next: pause while playing, play otherwise.
        if (isPlaying) {
            playAndPauseIcon = R.drawable.ic_pause_white_24dp;
        } else {
            playAndPauseIcon = R.drawable.ic_play_arrow_white_24dp;
        }

        try {

            String ticker = artist + " - " + song;

            Intent myIntent = new Intent(mainActivity.getApplicationContext(), MainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(mainActivity.getApplicationContext(), 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent playAndPauseIntent = new Intent(mainActivity, NotificationActionService.class);
            playAndPauseIntent.setAction("playAndPauseAction");
            // All three service intents use request code 0, but their action strings differ.
            // Intent.filterEquals therefore treats them as distinct, so they do not replace each
            // other.
            PendingIntent pendingPlay = PendingIntent.getService(mainActivity, 0, playAndPauseIntent, 0);

            Intent nextIntent = new Intent(mainActivity, NotificationActionService.class);
            nextIntent.setAction("nextAction");
            PendingIntent pendingNext = PendingIntent.getService(mainActivity, 0, nextIntent, 0);

            Intent exitIntent = new Intent(mainActivity, NotificationActionService.class);
            exitIntent.setAction("exitAction");
            PendingIntent pendingExit = PendingIntent.getService(mainActivity, 0, exitIntent, 0);

            // setShowActionsInCompactView(0, 1, 2) refers to the actions in the order they are
            // added below: exit, play/pause, next.
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(mainActivity.getApplicationContext(), NotificationHelper.CHANNEL_ONE_ID)
                            .setSmallIcon(R.drawable.for_notification)
                            .setContentTitle(song)
                            .setTicker(ticker)
                            .setContentText(artist)
                            .setContentIntent(pendingIntent)
                            .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                                    .setShowActionsInCompactView(0, 1, 2))
                            .setOngoing(true)
                            .setShowWhen(false);

            // NOTIFICATION_COLOR is filled in by NotificationWrapper before it calls here. If it
            // were null, unboxing would throw and the catch would drop the notification.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mBuilder.setColor(NotificationWrapper.NOTIFICATION_COLOR);
            }

            mBuilder.setLargeIcon(icon);
            mBuilder.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_clear_white_24dp,
                    null, pendingExit).build());
            mBuilder.addAction(new NotificationCompat.Action.Builder(playAndPauseIcon, null,
                    pendingPlay).build());
            mBuilder.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_skip_next_white_24dp,
                    null, pendingNext).build());

            // Posting under id 1000, the same as NotificationWrapper.NOTIFICATION_ID, lets
            // clearNotifications cancel this notification.
            NotificationManager mNotifyMgr =
                    (NotificationManager) mainActivity.getSystemService(Context.NOTIFICATION_SERVICE);
            // Builds the notification and issues it.
            mNotifyMgr.notify(1000, mBuilder.build());
        } catch (Exception ignored) {
        }

    }
}
