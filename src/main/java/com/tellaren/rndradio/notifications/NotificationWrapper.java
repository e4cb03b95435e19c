/*
 * Runs as a Service that picks the notification implementation by API level:
 * MiddleNotificationManager below Oreo and OreoNotificationManager from Oreo on. onStartCommand
 * fetches MainActivity from CrossApplicationReferencesSingleton. getLargeIcon and
 * displayNotification need that activity, so the service must start before they are called.
 * displayNotification sets the shared color, prepares the large icon, and forwards only when the
 * song matches the activity's first song. Removing the task cancels the notification and closes
 * the app.
 */
package com.tellaren.rndradio.notifications;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.IBinder;

import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.beans.SongInfo;
import com.tellaren.rndradio.common.utilities.BitmapUtilities;
import com.tellaren.rndradio.handlers.preferences.ThemeHandler;
import com.tellaren.rndradio.singletons.CrossApplicationReferencesSingleton;

public class NotificationWrapper extends Service {

    /**
     * Filled lazily from the theme on the first displayNotification, then read by both
     * notification managers.
     */
    public static Integer NOTIFICATION_COLOR = null;

    /**
     * Matches the id both managers post under, so clearNotifications can cancel it.
     */
    public static final int NOTIFICATION_ID = 1000;

    private Bitmap defaultNotificationImage = null;
    private MainActivity mainActivity;
    /**
     * The last prepared large icon, reused when keepPreviousIcon is set.
     */
    private Bitmap prevBitmap = null;
    private final NotificationInterface notificationInterface;

    public NotificationWrapper() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notificationInterface = new MiddleNotificationManager();
        } else {
            notificationInterface = new OreoNotificationManager();
        }
    }

    /**
     * Only the Oreo implementation needs the activity at setup time.
     */
    public void initialize(MainActivity mainActivity) {
        if(notificationInterface instanceof OreoNotificationManager) {
            ((OreoNotificationManager)notificationInterface).initialize(mainActivity);
        }
    }

    public void setMainActivity(MainActivity m) {
        this.mainActivity = m;
    }

    public void clearNotifications() {
        if (mainActivity != null) {
            try {
                NotificationManager mNotifyMgr =
                        (NotificationManager) mainActivity.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotifyMgr.cancel(NOTIFICATION_ID);
            } catch (Exception ignored) {
            }
        }
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (Build.VERSION.SDK_INT >= 14) {
            super.onTaskRemoved(rootIntent);
        }
        clearNotifications();
        if (mainActivity != null) {
            mainActivity.closeApp();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        setMainActivity(CrossApplicationReferencesSingleton.getInstance().getMainActivity());
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The icon is a square whose side is the smaller of the platform's large-icon height and
     * width. A null icon uses the microphone image, cached after the first build and rounded below
     * Oreo. Any other icon is rounded below Oreo or scaled from Oreo on. If that fails, the
     * default image is returned, which is still null if it has never been built.
     */
    private Bitmap getLargeIcon(Bitmap icon) {
        Bitmap largeIcon;
        int width = Math.min(mainActivity.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height), mainActivity.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width));
        if (icon == null) {
            if (defaultNotificationImage == null) {
                defaultNotificationImage = BitmapUtilities.openResizeBitmap(R.drawable.microphone, width, width, mainActivity.getApplicationContext(), true);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    defaultNotificationImage = BitmapUtilities.createRoundedBordersBitmap(defaultNotificationImage, width, width);
                }
            }
            largeIcon = defaultNotificationImage;
        } else {
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    icon = BitmapUtilities.createRoundedBordersBitmap(icon, width, width);
                } else {
                    icon = Bitmap.createScaledBitmap(icon, width, width, false);
                }
                largeIcon = icon;
            } catch (Exception e) {
                largeIcon = defaultNotificationImage;
            }
        }
        return largeIcon;
    }

    /**
     * The icon is recomputed from the bitmap unless keepPreviousIcon is set, which reuses the
     * previous icon.
     */
    public void displayNotification(String artist, String song, Bitmap icon, boolean isPlaying, boolean keepPreviousIcon) {
        if (NotificationWrapper.NOTIFICATION_COLOR == null) {
            NotificationWrapper.NOTIFICATION_COLOR = ThemeHandler.getPrimaryDarkerColor(mainActivity.getApplicationContext());
        }

        if (!keepPreviousIcon) {
            prevBitmap = getLargeIcon(icon);
        }

        //only show the notification if the song is still the first one in the list
        SongInfo firstSong = mainActivity.getFirstSong();

        // Drops a call whose artist and song differ from the first song, for example when the song
        // changed while this call was queued. prevBitmap has already been updated by then.
        if (firstSong != null && firstSong.getArtist().equals(artist) && firstSong.getSong().equals(song)) {
            notificationInterface.displayNotification(artist, song, prevBitmap, isPlaying, mainActivity);
        }

    }

}
