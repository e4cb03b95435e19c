/*
 * Turns media-button broadcasts into app-internal broadcasts. Next, previous and play/pause
 * key-down events each become a broadcast carrying a methodToCall extra that names the player
 * action to run.
 */
package com.tellaren.rndradio.activities.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

public class LockScreenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any action other than a media button is ignored.
        if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (null == event) {
                return;
            }

            int action = event.getAction();
            int keyCode = event.getKeyCode();

            // only key-down events are handled
            if(action == 0 && keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
                // All three branches send the same action string; only the methodToCall value
                // differs. Previous maps to returnToSongInit, which is a restart-song action
                // rather than a previous-song action.
                Intent intentI = new Intent("com.tellaren.rndradio.activities.services.NotificationActionReceiver");
                intentI.putExtra("methodToCall", "nextSong");
                context.sendBroadcast(intentI);
            } else if(action == 0 && keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                Intent intentI = new Intent("com.tellaren.rndradio.activities.services.NotificationActionReceiver");
                intentI.putExtra("methodToCall", "returnToSongInit");
                context.sendBroadcast(intentI);
            } else if(action == 0 && keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                Intent intentI = new Intent("com.tellaren.rndradio.activities.services.NotificationActionReceiver");
                intentI.putExtra("methodToCall", "pauseOrResumeSong");
                context.sendBroadcast(intentI);
            }
        }
    }
}
