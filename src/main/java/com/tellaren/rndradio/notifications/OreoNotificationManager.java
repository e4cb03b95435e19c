/*
 * Forwards notification display to a NotificationHelper built from the main activity's application
 * context. The helper is created in initialize, or lazily on the first displayNotification call
 * when initialize was never run, so either call order works.
 */
package com.tellaren.rndradio.notifications;

import android.graphics.Bitmap;

import com.tellaren.rndradio.activities.MainActivity;

public class OreoNotificationManager implements NotificationInterface {
    private NotificationHelper notificationHelper;

    OreoNotificationManager(){}

    public void initialize(MainActivity mainActivity) {
        notificationHelper = new NotificationHelper(mainActivity.getApplicationContext());
    }

    @Override
    public void displayNotification(String song, String link, Bitmap bitmap, boolean askToSelectSong, MainActivity mainActivity) {
        if(notificationHelper == null){
            notificationHelper = new NotificationHelper(mainActivity.getApplicationContext());
        }
        notificationHelper.displayNotification(song, link, bitmap,askToSelectSong,mainActivity);
    }

}
