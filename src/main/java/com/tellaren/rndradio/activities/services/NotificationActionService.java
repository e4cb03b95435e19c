/*
 * Receives the actions started from notification controls. When MainActivity is running, it relays
 * each known action as a NotificationActionReceiver broadcast with a methodToCall extra. Otherwise
 * it launches MainActivity instead. The service keeps no state, cannot be bound, and asks to be
 * restarted (START_STICKY) if the system kills it.
 */
package com.tellaren.rndradio.activities.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.tellaren.rndradio.activities.MainActivity;

public class NotificationActionService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY the system can restart the service with a null intent, so both the
        // intent and its action are checked before use.
        if((intent != null) && (intent.getAction() != null)) {
            // Actions that match none of the four constants fall through the switch, and nothing
            // is sent.
            if(MainActivity.isRunning) {
                switch (intent.getAction()) {
                    case NEXT_ACTION: {
                        Intent intentI = new Intent("com.tellaren.rndradio.activities.services.NotificationActionReceiver");
                        intentI.putExtra("methodToCall", "nextSong");
                        sendBroadcast(intentI);
                        break;
                    }
                    case PLAY_PAUSE_ACTION: {
                        Intent intentI = new Intent("com.tellaren.rndradio.activities.services.NotificationActionReceiver");
                        intentI.putExtra("methodToCall", "pauseOrResumeSong");
                        sendBroadcast(intentI);
                        break;
                    }
                    case EXIT_ACTION: {
                        Intent intentI = new Intent("com.tellaren.rndradio.activities.services.NotificationActionReceiver");
                        intentI.putExtra("methodToCall", "closeApp");
                        sendBroadcast(intentI);
                        break;
                    }
                    case REPEAT_ONE_ACTION: {
                        Intent intentI = new Intent("com.tellaren.rndradio.activities.services.NotificationActionReceiver");
                        intentI.putExtra("methodToCall", "switchRepeatOneValue");
                        sendBroadcast(intentI);
                        break;
                    }
                }
            } else {
                // When the main activity is not running, any non-null action simply opens
                // MainActivity with startedFromWidget set to true. The requested action itself is
                // not forwarded.
                Intent i = new Intent(this, MainActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Service context.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("startedFromWidget", true);
                startActivity(i);
            }
        }

        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start the service, not bind to it.
        return null;
    }

    // actions for notifications
    public static final String NEXT_ACTION = "nextAction";
    /**
     * These are compile-time constants so they can serve as case labels in onStartCommand's
     * switch.
     */
    public static final String PLAY_PAUSE_ACTION = "playAndPauseAction";
    public static final String EXIT_ACTION = "exitAction";
    public static final String REPEAT_ONE_ACTION = "repeatOneAction";
}
