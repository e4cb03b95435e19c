/*
 * Scroller that ignores any requested duration and runs every scroll for 1000 ms, so the pager
 * changes pages at one fixed speed.
 */
package com.tellaren.rndradio.viewPager.objects;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

class ScrollerCustomDuration extends Scroller {

    private final int mDuration = 1000;

    ScrollerCustomDuration(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The caller's duration is dropped in favour of the fixed one.
        super.startScroll(startX, startY, dx, dy, mDuration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, mDuration);
    }
}
