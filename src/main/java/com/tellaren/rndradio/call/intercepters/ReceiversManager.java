/*
 * Wires MainActivity to playback-control broadcasts. registerReceivers creates and registers the
 * notification receiver and, below API 21, a media-button receiver through AudioManager.
 * unregisterAll undoes both, using the objects stored in the two fields, so it must come after
 * registerReceivers on the same instance.
 */
package com.tellaren.rndradio.call.intercepters;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;

import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.activities.services.LockScreenReceiver;
import com.tellaren.rndradio.activities.services.NotificationActionReceiver;

public class ReceiversManager {
    private ComponentName lockScreenButtonsComponents;
    private NotificationActionReceiver notificationActionReceiver;

    public void registerReceivers(MainActivity mainActivity) {
        this.notificationActionReceiver = new NotificationActionReceiver();
        this.notificationActionReceiver.setMainActivity(mainActivity);
        // The filter's action string must match the action that notification buttons broadcast, or
        // their taps never arrive here.
        mainActivity.registerReceiver(this.notificationActionReceiver, new IntentFilter("com.tellaren.rndradio.activities.services.NotificationActionReceiver"));
        try {
            // The media-button registration runs only below API 21, and any failure in it is
            // ignored, so notification handling still works.
            if (Build.VERSION.SDK_INT < 21) {
                this.lockScreenButtonsComponents = new ComponentName(mainActivity, LockScreenReceiver.class);
                ((AudioManager) mainActivity.getSystemService("audio")).registerMediaButtonEventReceiver(this.lockScreenButtonsComponents);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reuses the receiver and component name kept by registerReceivers; calling this first passes
     * them as null.
     */
    public void unregisterAll(MainActivity mainActivity) {
        mainActivity.unregisterReceiver(this.notificationActionReceiver);
        try {
            if (Build.VERSION.SDK_INT < 21) {
                ((AudioManager) mainActivity.getSystemService("audio")).unregisterMediaButtonEventReceiver(this.lockScreenButtonsComponents);
            }
        } catch (Exception e) {
        }
    }
}
