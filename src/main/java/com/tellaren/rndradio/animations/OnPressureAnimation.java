/*
 * Makes a LogoView act as a link: a press brightens it to full alpha, and a release opens the url
 * in whatever app handles ACTION_VIEW and then dims it back to half alpha.
 */
package com.tellaren.rndradio.animations;

import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.common.utilities.CommonVariables;
import com.tellaren.rndradio.custom.views.LogoView;

public class OnPressureAnimation {

    /**
     * Links a url to a logo and adds a pressure animation on click
     *
     * @param view
     * @param url
     */
    public static void addPressureAnimation(final View view, final String url, final MainActivity mainActivity) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Non-clickable views ignore the touch but still consume it through the true
                // return below; the casts require view to be a LogoView.
                if (view.isClickable()) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // PRESSED
                        ((LogoView) view).setCustomAlpha(1.0f, false);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        // RELEASED
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // The view intent starts only when isIntentValid approves it; the alpha
                        // goes back to 0.5 whether or not it started.
                        if (CommonVariables.isIntentValid(intent, mainActivity.getApplicationContext())) {
                            try {
                                mainActivity.startActivity(intent);
                            } catch (Exception e) {
                            }
                        }
                        ((LogoView) view).setCustomAlpha(0.5f, false);
                    }
                }
                // Returning true consumes every event, so the view's own touch handling, including
                // any OnClickListener, does not run.
                return true;
            }
        });
    }

}
