package com.tellaren.rndradio.activities.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tellaren.rndradio.activities.MainActivity;

import java.lang.reflect.Method;

/**
 * Registered by ReceiversManager while MainActivity runs. Notification, widget, lock-screen and
 * media-session buttons all reach the activity here: the "methodToCall" extra names a public no-arg
 * MainActivity method, which is invoked by reflection.
 */
public class NotificationActionReceiver extends BroadcastReceiver {

    /**
     * Null until setMainActivity is called; a broadcast arriving before that ends in the catch
     * below and does nothing.
     */
    private MainActivity mainActivity;

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // An unknown or missing method name is swallowed, so such a broadcast does nothing.
        try {
            // getMethod finds only public methods, inherited ones included, and here only those
            // taking no arguments; the name must match exactly, case included.
            Method method = mainActivity.getClass().getMethod(intent.getStringExtra("methodToCall"));
            method.invoke(mainActivity);
        } catch (Exception e) {
        }
    }
}
