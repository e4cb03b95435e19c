/*
 * Gives a view quick press feedback by shrinking it to 96% of its size and restoring full scale
 * after 100 ms.
 */
package com.tellaren.rndradio.animations;

import android.os.Handler;
import android.view.View;

public class ClickScaleAnimator {

    public static final int ANIMATION_TIME = 100;
    private static final float SCALE_FACTOR = 0.96f;

    /**
     * Adds animation on click
     *
     * @param view
     */
    public static void addAnimation(final View view) {
        view.setScaleX(SCALE_FACTOR);
        view.setScaleY(SCALE_FACTOR);

        // new Handler() binds to the calling thread's Looper, so this must run on a looper thread
        // such as the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    view.setScaleX(1f);
                    view.setScaleY(1f);
                } catch (Exception e) {
                }
            }
        }, ANIMATION_TIME);
    }

}
