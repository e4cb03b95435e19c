package com.tellaren.rndradio.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.tellaren.rndradio.Device;
import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.activities.services.NotificationActionService;
import com.tellaren.rndradio.enums.SearchType;
import com.tellaren.rndradio.singletons.CrossApplicationReferencesSingleton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerWidgetTest {

    /**
     * The widget shows the playing song, its artist and its cover; next and play/pause act on the player through
     * NotificationActionService; with the app gone it shows the last song, and its play button starts the app, which
     * resumes that song.
     */
    @Test
    public void widgetShowsTheSongAndItsButtonsActOnThePlayer() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widget = widgets.createWidget(PlayerWidget.class, R.layout.player_widget);
        MainActivity activity = Device.launch();
        // a first start fills "latest" with songs of the server's playlists; after that the searched song is the last
        Device.settleUntil(30000, () -> {
            RecyclerView latestPlaylists = activity.findViewById(R.id.playlist_recycler_view);
            return latestPlaylists != null && latestPlaylists.getAdapter() != null && latestPlaylists.getAdapter().getItemCount() > 0;
        });
        activity.searchSong("Marla Quinn@@@Paper Heart", SearchType.SONG);
        Device.settleUntil(30000, () -> activity.isSongPlaying() && activity.isNextSongButtonEnabled());
        Device.settleUntil(10000, () -> showsTheServedImage(widgets.getViewFor(widget)));
        assertEquals(List.of("Paper Heart", "Marla Quinn"), Device.texts(widgets.getViewFor(widget)));

        press(widgets.getViewFor(widget), R.id.status_bar_next);
        Device.settleUntil(20000, () -> !activity.getFirstSong().getSong().equals("Paper Heart") && activity.isSongPlaying());
        Device.settleUntil(5000, () -> Device.texts(widgets.getViewFor(widget)).contains(activity.getFirstSong().getSong()));
        press(widgets.getViewFor(widget), R.id.status_bar_play);
        Device.settleUntil(5000, () -> !activity.isSongPlaying());
        Device.settleUntil(5000, () -> playIcon(widgets.getViewFor(widget)) == R.drawable.ic_play_arrow_white_24dp);

        // the app is closed and its process gone, its background work with it (a test can't run the System.exit that ends onDestroy)
        Device.newProcess();
        MainActivity.isRunning = false;
        CrossApplicationReferencesSingleton.getInstance().setMainActivity(null);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, PlayerWidget.class));
        Device.settleUntil(5000, () -> widgets.getViewFor(widget).findViewById(R.id.status_bar_next).getVisibility() == View.GONE);
        assertEquals(List.of("Paper Heart", "Marla Quinn"), Device.texts(widgets.getViewFor(widget)));
        press(widgets.getViewFor(widget), R.id.status_bar_play);
        Intent start = shadowOf(app).getNextStartedActivity();
        MainActivity started = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        Device.settleUntil(30000, started::isSongPlaying);
        assertEquals("Paper Heart", started.getFirstSong().getSong());
    }

    /** The cover has the colour of the one image the replacement server serves, 0x8a94a6 (give or take its resizing). */
    private static boolean showsTheServedImage(View widget) {
        int pixel = ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.imageView)).getDrawable()).getBitmap().getPixel(0, 0);
        return Math.abs(Color.red(pixel) - 0x8a) + Math.abs(Color.green(pixel) - 0x94) + Math.abs(Color.blue(pixel) - 0xa6) < 12;
    }

    private static int playIcon(View widget) {
        return shadowOf(((ImageView) widget.findViewById(R.id.status_bar_play)).getDrawable()).getCreatedFromResId();
    }

    /** Taps the widget's button and runs the service its intent starts, as the launcher and the system do. */
    private static void press(View widget, int button) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearStartedServices();
        widget.findViewById(button).performClick();
        Robolectric.buildService(NotificationActionService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }
}
