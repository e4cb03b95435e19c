/*
 * Draws the home-screen player widget: each update rebuilds a RemoteViews layout with the current
 * song, cover image, theme colours and play and next buttons, then pushes it to every widget
 * instance. MainActivity triggers updates through updateWidget, which stores the activity in a
 * static field and broadcasts an update intent carrying the play state; onReceive reads that flag
 * and calls onUpdate for all widget ids of this provider. The song comes from the running activity
 * when one is registered, otherwise from the last saved song. Play and next taps go as actions to
 * NotificationActionService.
 */
package com.tellaren.rndradio.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.AppWidgetTarget;
import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.activities.services.NotificationActionService;
import com.tellaren.rndradio.beans.SongInfo;
import com.tellaren.rndradio.handlers.preferences.LatestSongsHandler;
import com.tellaren.rndradio.handlers.preferences.ThemeHandler;
import com.tellaren.rndradio.singletons.CrossApplicationReferencesSingleton;

/**
 * Implementation of App Widget functionality.
 */
public class PlayerWidget extends AppWidgetProvider {

    /**
     * Set from the broadcast extra in onReceive just before onUpdate reads it, choosing the pause
     * or play icon.
     */
    private boolean isSongPlaying = false;
    private final static int BUTTON_DISABLED_ALPHA = 70;
    /**
     * Cover URL last drawn; the image is reloaded only when the song's URL differs from it.
     */
    private String oldImageUrl = "";

    /**
     * Static so the activity passed to updateWidget is seen by whichever receiver instance handles
     * the broadcast; it is null until updateWidget is first called.
     */
    private static MainActivity mainActivity;


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // There may be multiple widgets active, so update all of them
        final int N = appWidgetIds.length;
        // Perform this loop procedure for each App Widget that belongs to this provider
        boolean isNextButtonEnabled = true;
        // Both buttons default to enabled when no activity is stored; otherwise the activity's
        // button states apply.
        boolean isPlayButtonEnabled = true;

        if (mainActivity != null) {
            isNextButtonEnabled = mainActivity.isNextSongButtonEnabled();
            isPlayButtonEnabled = mainActivity.isPlayButtonEnabled();
        }

        for (int i = 0; i < N; i++) {

            int appWidgetId = appWidgetIds[i];


            SongInfo songInfo = null;

            // The running activity's first song is shown; with no activity, the last song saved in
            // preferences is used, and either may be null.
            if (CrossApplicationReferencesSingleton.getInstance().getMainActivity() != null) {
                songInfo = CrossApplicationReferencesSingleton.getInstance().getMainActivity().getFirstSong();
            } else {
                songInfo = LatestSongsHandler.getLastSong(context);
            }

            // Get the layout for the App Widget and attach an on-click listener
            // to the button
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.player_widget);
            views.setInt(R.id.footer, "setBackgroundColor", ThemeHandler.getPrimaryColor(context));
            views.setInt(R.id.buttonarea, "setBackgroundColor", ThemeHandler.getPrimaryDarkerColor(context));


            if (songInfo != null) {
                views.setTextViewText(R.id.widget_track_name, songInfo.getSong());
                views.setTextViewText(R.id.widget_artist_name, songInfo.getArtist());

                AppWidgetTarget appWidgetTarget = new AppWidgetTarget(context, R.id.imageView, views, appWidgetId);
                // A null stored URL also forces a load; an in-memory bitmap is drawn directly,
                // otherwise Glide loads the URL into the widget image asynchronously, showing the
                // microphone drawable until it arrives.
                if (oldImageUrl == null || !oldImageUrl.equals(songInfo.getImageUrl())) {
                    oldImageUrl = songInfo.getImageUrl();
                    if (songInfo.getBitmapImage() != null) {
                        views.setImageViewBitmap(R.id.imageView, songInfo.getBitmapImage());
                    } else {
                        Glide.with(context.getApplicationContext())
                                .asBitmap()
                                .load(songInfo.getImageUrl())
                                .apply(new RequestOptions().placeholder(R.drawable.microphone))
                                .into(appWidgetTarget);
                    }
                }
            } else {
                // With no song, the texts are cleared, the placeholder cover is shown and both
                // buttons are greyed with a black filter of alpha 70 out of 255.
                views.setTextViewText(R.id.widget_track_name, "");
                views.setTextViewText(R.id.widget_artist_name, "");

                views.setImageViewResource(R.id.imageView, R.drawable.microphone);

                views.setBoolean(R.id.status_bar_next, "setEnabled", false);
                views.setInt(R.id.status_bar_next, "setColorFilter", Color.argb(BUTTON_DISABLED_ALPHA, 0, 0, 0));

                views.setBoolean(R.id.status_bar_play, "setEnabled", false);
                views.setInt(R.id.status_bar_play, "setColorFilter", Color.argb(BUTTON_DISABLED_ALPHA, 0, 0, 0));
            }

            // When the app is not running, the play button is re-enabled in white even after the
            // no-song branch disabled it, the next button is hidden and the cover is disabled.
            if (!MainActivity.isRunning) {
                views.setImageViewResource(R.id.status_bar_play, R.drawable.ic_play_arrow_white_24dp);
                views.setViewVisibility(R.id.status_bar_next, View.GONE);

                views.setBoolean(R.id.imageView, "setEnabled", false);

                views.setBoolean(R.id.status_bar_play, "setEnabled", true);
                views.setInt(R.id.status_bar_play, "setColorFilter", Color.WHITE);
            } else {
                // Only while the app is running does tapping the cover open MainActivity;
                // FLAG_UPDATE_CURRENT reuses one pending intent and refreshes its extras.
                Intent openIntent = new Intent(context, MainActivity.class);
                PendingIntent pendingOpenIntent = PendingIntent.getActivity(context, 0,
                        openIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.imageView, pendingOpenIntent);
                views.setBoolean(R.id.imageView, "setEnabled", true);


                if (isSongPlaying) {
                    views.setImageViewResource(R.id.status_bar_play, R.drawable.ic_pause_white_24dp);
                } else {
                    views.setImageViewResource(R.id.status_bar_play, R.drawable.ic_play_arrow_white_24dp);
                }

                views.setViewVisibility(R.id.status_bar_next, View.VISIBLE);

                // These settings override the no-song branch's greying whenever the app is
                // running: enabled buttons get a white filter, disabled ones the alpha 70 black
                // filter.
                if (!isNextButtonEnabled) {
                    views.setBoolean(R.id.status_bar_next, "setEnabled", false);
                    views.setInt(R.id.status_bar_next, "setColorFilter", Color.argb(BUTTON_DISABLED_ALPHA, 0, 0, 0));
                } else {
                    views.setBoolean(R.id.status_bar_next, "setEnabled", true);
                    views.setInt(R.id.status_bar_next, "setColorFilter", Color.WHITE);
                }
                if (!isPlayButtonEnabled) {
                    views.setBoolean(R.id.status_bar_play, "setEnabled", false);
                    views.setInt(R.id.status_bar_play, "setColorFilter", Color.argb(BUTTON_DISABLED_ALPHA, 0, 0, 0));
                } else {
                    views.setBoolean(R.id.status_bar_play, "setEnabled", true);
                    views.setInt(R.id.status_bar_play, "setColorFilter", Color.WHITE);
                }
            }

            try {
                // The button backgrounds use the darker primary colour from the stored activity's
                // context; with no stored activity this throws, the exception is caught, and the
                // buttons keep their layout background.
                views.setInt(R.id.status_bar_play, "setBackgroundColor", ThemeHandler.getPrimaryDarkerColor(mainActivity.getApplicationContext()));
                views.setInt(R.id.status_bar_next, "setBackgroundColor", ThemeHandler.getPrimaryDarkerColor(mainActivity.getApplicationContext()));
            } catch (Exception e) {
            }

            // Play/pause and next differ by intent action, so both pending intents can share
            // request code 0 and still stay distinct.
            Intent intent = new Intent(context, NotificationActionService.class);
            intent.setAction("playAndPauseAction");

            views.setOnClickPendingIntent(R.id.status_bar_play, PendingIntent.getService(context, 0,
                    intent, 0));

            Intent intent2 = new Intent(context, NotificationActionService.class);
            intent2.setAction("nextAction");

            views.setOnClickPendingIntent(R.id.status_bar_next, PendingIntent.getService(context, 0,
                    intent2, 0));


            try {
                // A failure pushing views to the widget host is swallowed, so the loop still
                // updates the remaining widgets.
                appWidgetManager.updateAppWidget(appWidgetId, views);
            } catch (Exception e) {
            }


        }
    }

    /**
     * Every broadcast this provider receives, whatever its action, redraws all instances; super is
     * not called, so the base class's own dispatch does not run.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        final AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        final ComponentName cn = new ComponentName(context, PlayerWidget.class);
        int[] appWidgetIds = mgr.getAppWidgetIds(cn);

        // A missing extra counts as playing, so an update without the flag shows the pause icon
        // while the app runs.
        isSongPlaying = intent.getBooleanExtra("isPlaying", true);
        onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds);
    }


    /**
     * The activity is stored before sending, so the update that follows can read its button
     * states; the intent is addressed explicitly to this provider class.
     */
    public static void updateWidget(MainActivity activity, boolean isPlaying) {
        mainActivity = activity;

        Intent widgetUpdate = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        widgetUpdate.setClass(activity, PlayerWidget.class);
        widgetUpdate.putExtra("isPlaying", isPlaying);
        activity.sendBroadcast(widgetUpdate);
    }
}
