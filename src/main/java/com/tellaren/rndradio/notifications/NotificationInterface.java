package com.tellaren.rndradio.notifications;

import android.graphics.Bitmap;

import com.tellaren.rndradio.activities.MainActivity;

interface NotificationInterface {
    //implementations are separated by API level: api 26+ uses Notification Channels
    void displayNotification(String artist, String song, Bitmap icon, boolean isPlaying, MainActivity mainActivity);
}
