/*
 * Drives the loading spinner of the main activity's SwipeRefreshLayout. configure must run first:
 * it looks up the layout, disables pull-to-refresh and sets the theme colours. It also stores the
 * primary, darker and lighter colours in ColorSingleton and swaps the spinner image for a custom
 * animated indicator. showLoading and hideLoading then toggle the refresh state and start or stop
 * that indicator. Both post to the layout's message queue, so they may be called from a background
 * thread.
 */
package com.tellaren.rndradio.handlers;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.drawables.Indicator;
import com.tellaren.rndradio.drawables.LineScalePulseOutRapidIndicator;
import com.tellaren.rndradio.handlers.preferences.ThemeHandler;
import com.tellaren.rndradio.singletons.ColorSingleton;

import java.lang.reflect.Field;

public class SwipeRefreshHandler {
    /**
     * Set by configure; showLoading and hideLoading need it set first.
     */
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Stays null below API 14, and the toggles check for that.
     */
    private Drawable indicator = null;

    public void configure(MainActivity activity) {
        this.swipeRefreshLayout = activity.findViewById(R.id.swipe_refresh_layout);

        // Disabled so a user swipe cannot start a refresh; the spinner appears only through
        // showLoading.
        this.swipeRefreshLayout.setEnabled(false);

        this.swipeRefreshLayout.setColorSchemeColors(ThemeHandler.getPrimaryLighterColor(activity.getApplicationContext()),
                ThemeHandler.getPrimaryDarkerColor(activity.getApplicationContext()));

        final int primaryDark = ThemeHandler.getPrimaryDarkerColor(activity.getApplicationContext());
        // Despite its name, primaryDarker holds the lighter colour, and it is stored as the
        // lighter colour below.
        final int primaryDarker = ThemeHandler.getPrimaryLighterColor(activity.getApplicationContext());
        final int primary = ThemeHandler.getPrimaryColor(activity.getApplicationContext());
        ColorSingleton.getInstance().setPrimaryColor(primary);
        ColorSingleton.getInstance().setPrimaryDarkerColor(primaryDark);
        ColorSingleton.getInstance().setPrimaryLighterColor(primaryDarker);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            indicator = new LineScalePulseOutRapidIndicator();
            try {
                // replace the layout's private spinner view drawable with the custom indicator
                Field field = swipeRefreshLayout.getClass().getDeclaredField("mCircleView");
                // The field is private, so access must be forced. If the field is not found, the
                // exception is caught and the default spinner stays.
                field.setAccessible(true);
                final ImageView img = (ImageView) field.get(swipeRefreshLayout);

                swipeRefreshLayout.post(new Runnable() {
                    @Override public void run() {
                        img.setImageDrawable(indicator);
                    }
                });
            } catch (Exception e) {
            }
        }
    }

    public void showLoading() {
        swipeRefreshLayout.post(new Runnable() {
            @Override public void run() {
                swipeRefreshLayout.setRefreshing(true);
                // instanceof is already false for null, so only an Indicator is started or
                // stopped.
                if (indicator != null && indicator instanceof Indicator) {
                    ((Indicator) indicator).start();
                }
            }
        });
    }

    public void hideLoading() {
        swipeRefreshLayout.post(new Runnable() {
            @Override public void run() {
                swipeRefreshLayout.setRefreshing(false);
                if (indicator != null && indicator instanceof Indicator) {
                    ((Indicator) indicator).stop();
                }
            }
        });
    }


}
