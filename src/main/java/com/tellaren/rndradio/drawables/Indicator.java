/*
 * A subclass supplies its animators through onCreateAnimators and paints in draw(Canvas, Paint).
 * start() builds the animator list on its first call and reuses it afterwards, stop() ends every
 * animator, and isRunning() is true while any one is started. Alpha and colour filter set on the
 * drawable go to the shared Paint passed to the subclass, so subclasses honour them without
 * handling them.
 */
package com.tellaren.rndradio.drawables;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

import com.nineoldandroids.animation.ValueAnimator;
import com.tellaren.rndradio.singletons.ColorSingleton;

import java.util.List;

/**
 * Animated loading drawable: subclasses create their animators once and draw from the values
 * those animators update. Painted in the primary theme colour held by ColorSingleton when built.
 */
public abstract class Indicator extends Drawable implements Animatable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Null until the first start(); stop() and isRunning() treat null as nothing running.
     */
    private List<ValueAnimator> animators;

    public Indicator() {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ColorSingleton.getInstance().getPrimaryColor());
    }

    protected abstract List<ValueAnimator> onCreateAnimators();

    protected abstract void draw(Canvas canvas, Paint paint);

    /**
     * Added by subclasses to their animators so that each frame is redrawn.
     */
    protected final ValueAnimator.AnimatorUpdateListener redraw = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            invalidateSelf();
        }
    };

    @Override
    public void start() {
        if (animators == null) {
            // Built once, so later starts do not add the update listeners again.
            animators = onCreateAnimators();
        }
        // If any animator is already started, none is started again.
        if (!isRunning()) {
            for (ValueAnimator animator : animators) {
                animator.start();
            }
        }
    }

    @Override
    public void stop() {
        if (animators != null) {
            for (ValueAnimator animator : animators) {
                // end() rather than cancel() moves each animator to its end value before it stops.
                animator.end();
            }
        }
    }

    @Override
    public boolean isRunning() {
        if (animators != null) {
            for (ValueAnimator animator : animators) {
                if (animator.isStarted()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void draw(Canvas canvas) {
        draw(canvas, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reported translucent whatever alpha the paint has.
        return PixelFormat.TRANSLUCENT;
    }
}
