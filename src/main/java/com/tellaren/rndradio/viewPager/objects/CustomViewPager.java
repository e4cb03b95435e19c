/*
 * A ViewPager whose page-change animation runs through a fixed-duration scroller installed by
 * reflection at construction, and whose touch handling can be switched off with setActive. While
 * inactive, both touch hooks return false, so the pager neither consumes nor intercepts gestures;
 * exceptions thrown by the base handlers are also turned into false.
 */
package com.tellaren.rndradio.viewPager.objects;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

public class CustomViewPager extends ViewPager {

    private boolean active = true;

    public CustomViewPager(Context context) {
        super(context);
        postInitViewPager();
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        postInitViewPager();
    }

    private void postInitViewPager() {
        // Change scrolling speed
        try {

            // Reads the pager's private scroller field and its static interpolator by name; if
            // either is missing, the exception is swallowed and the default scroller stays.
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);

            Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);

            ScrollerCustomDuration scrollerCustomDuration = new ScrollerCustomDuration(
                    getContext(),
                    (Interpolator) interpolator.get(null)
            );

            // The replacement keeps the pager's own interpolator, so only the duration changes.
            scroller.set(this, scrollerCustomDuration);
        } catch (Exception ignored) {}

    }



    public void setActive(boolean active) {
        this.active = active;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {

        boolean response = false;

        try {
            if (this.active) {
                // handle event as normal
                response = super.onTouchEvent(event);
            }
        } catch (Exception ignored) {}
        return response;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        boolean response = false;

        try {
            if (this.active) {
                response = super.onInterceptTouchEvent(event);
            }
        } catch (Exception ignored) {}
        return response;
    }

}
