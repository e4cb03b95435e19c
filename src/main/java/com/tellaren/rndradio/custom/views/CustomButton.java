/*
 * Draws a round button with a translucent black disc, a white ring and an icon, and switches
 * between two icons with a transition. The icons are either plain bitmaps from setDrawables, which
 * cross-fade over 400 ms, or animated vectors from setVectors, which run their own animation. Both
 * sizes come from the current view width, which is 0 before layout. changeDrawable picks the icon
 * by resource id, onDraw keeps invalidating while a fade or vector animation runs, and touch
 * handling shrinks and dims the button while pressed.
 */
package com.tellaren.rndradio.custom.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.tellaren.rndradio.common.utilities.BitmapUtilities;
import com.tellaren.rndradio.common.utilities.CommonVariables;

public class CustomButton extends View {

    private static final int BACKGROUND_ALPHA = 120;
    private static final int CIRCLE_SIZE_DP = 2;
    private static final int PRESSED_ALPHA = 100;
    private static final float DRAWABLE_SIZE_FACTOR = 0.5f;
    private static final float PRESSED_BUTTON_RESIZE_FACTOR = 25f;

    private static final int TRANSITION_ANIMATION_TIME = 400;

    private int strokeWidth;
    /**
     * Slot 0 is filled from the first argument of setDrawables or setVectors and slot 1 from the
     * second; resIds keeps each slot's id so changeDrawable can find it.
     */
    private final Bitmap[] bitmaps = new Bitmap[2];
    private final AnimatedVectorDrawableCompat[] vectors = new AnimatedVectorDrawableCompat[2];
    private final int[] resIds = new int[2];
    private int bitmapIndex = 0;
    /**
     * Slot drawn fading out during a bitmap cross-fade.
     */
    private int oldBitmapIndex = 0;
    private final Paint paint = new Paint();
    private final Context context;
    private boolean isPressed = false;
    /**
     * Chooses which of the two arrays onDraw uses; set by whichever of setDrawables and setVectors
     * ran last.
     */
    private boolean isUsingDrawables = true;

    /**
     * Milliseconds left of the bitmap cross-fade; it is also set in vector mode, where onDraw goes
     * by the vector's own running state instead.
     */
    private int animationDelta = 0;

    private long prevTime = 0;

    public CustomButton(final Context context) {
        super(context);
        this.context = context;
    }

    public CustomButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public CustomButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public CustomButton(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
    }

    public void setDrawables(final Integer resPlayPause, final Integer resNext) {
        final Integer[] resIds = new Integer[]{resPlayPause, resNext};
        // The icon side is half the view width; a null id leaves that slot as it was.
        final int size = (int) (getWidth() * DRAWABLE_SIZE_FACTOR);
        for (int i = 0; i < 2; i++)
            if (resIds[i] != null) {
                bitmaps[i] = BitmapUtilities.openResizeBitmap(resIds[i], size, size, context, true);
                this.resIds[i] = resIds[i];
            }
        isUsingDrawables = true;
        strokeWidth = CommonVariables.dpToPx(CIRCLE_SIZE_DP, context);
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
    }

    public void setVectors(final Integer resPlayPause, final Integer resNext) {
        final Integer[] resIds = new Integer[]{resPlayPause, resNext};
        final int size = (int) (getWidth() * DRAWABLE_SIZE_FACTOR);
        final int startPoint_x = (getWidth() - size) / 2;
        final int startPoint_y = (getHeight() - size) / 2;
        for (int i = 0; i < 2; i++)
            if (resIds[i] != null) {
                vectors[i] = AnimatedVectorDrawableCompat.create(getContext(), resIds[i]);
                // Centres the vector in the view: for a 100x100 view, size is 50 and the bounds
                // run from 25 to 75.
                vectors[i].setBounds(startPoint_x, startPoint_y, startPoint_x + size, startPoint_y + size);
                this.resIds[i] = resIds[i];
            }
        isUsingDrawables = false;
        strokeWidth = CommonVariables.dpToPx(CIRCLE_SIZE_DP, context);
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
    }

    public void changeDrawable(final int resId) {
        for (int i = 0; i < resIds.length; i++)
            if (resIds[i] == resId) {
                if (isUsingDrawables) {
                    // Remembers the outgoing slot so onDraw can fade it out under the new one.
                    oldBitmapIndex = bitmapIndex;
                    bitmapIndex = i;
                    invalidate();
                    animationDelta = TRANSITION_ANIMATION_TIME;
                    prevTime = System.currentTimeMillis();
                } else {
                    bitmapIndex = i;
                    vectors[i].start();
                    invalidate();
                    animationDelta = TRANSITION_ANIMATION_TIME;
                    prevTime = System.currentTimeMillis();
                }
                break;
            }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        if ((bitmaps[bitmapIndex] == null) && (vectors[bitmapIndex] == null))
            return;
        float radius;

        // Pressed and enabled shrinks the radius by a 25th: a 100 px wide view gives 50 - 2 = 48.
        if (isPressed && isEnabled())
            radius = getWidth() / 2.f - (getWidth() / 2.f) / PRESSED_BUTTON_RESIZE_FACTOR;
        else
            radius = getWidth() / 2.f;

        paint.setColor(0xFF000000);
        paint.setAlpha(BACKGROUND_ALPHA);
        paint.setStyle(Paint.Style.FILL);
        // Drawn at radius minus stroke width, so the ring, which is centred on that radius, stays
        // inside the view.
        canvas.drawCircle(getWidth()/2, getHeight()/2, radius - strokeWidth, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFFFFFFFF);
        paint.setStrokeWidth(strokeWidth);
        paint.setAlpha(!isPressed && isEnabled() ? 0xFF : PRESSED_ALPHA);
        canvas.drawCircle(getWidth()/2, getHeight()/2, radius - strokeWidth, paint);

        paint.setStyle(Paint.Style.FILL);
        if (isUsingDrawables) {
            if (animationDelta > 0) {
                final int timeDelta = (int) (System.currentTimeMillis() - prevTime);
                animationDelta = Math.max(0, animationDelta - timeDelta);
                // The old icon's alpha falls with the time left: 100 ms into the 400 ms fade, 300
                // remain and alpha is 300/400 * 255 = 191.
                final int alpha = (int) ((float) (animationDelta) / TRANSITION_ANIMATION_TIME * 0xFF);
                paint.setAlpha(alpha);
                canvas.drawBitmap(bitmaps[oldBitmapIndex], (getWidth() - bitmaps[oldBitmapIndex].getWidth()) / 2, (getHeight() - bitmaps[oldBitmapIndex].getHeight()) / 2, paint);
                paint.setAlpha(0xFF - alpha);
            }
            // The new icon is drawn at its normal alpha, not faded in, so the transition only
            // fades the old icon out beneath it.
            paint.setAlpha(!isPressed && isEnabled() ? 0xFF : PRESSED_ALPHA);
            canvas.drawBitmap(bitmaps[bitmapIndex], (getWidth() - bitmaps[bitmapIndex].getWidth()) / 2, (getHeight() - bitmaps[bitmapIndex].getHeight()) / 2, paint);
            if (animationDelta > 0) {
                prevTime = System.currentTimeMillis();
                invalidate();
            }
        } else {
            final int alpha = !isPressed && isEnabled() ? 0xFF : PRESSED_ALPHA;
            paint.setAlpha(alpha);
            vectors[bitmapIndex].setAlpha(alpha);
            vectors[bitmapIndex].draw(canvas);
            // Redraws continue only while the vector reports that it is running.
            if (vectors[bitmapIndex].isRunning()) {
                prevTime = System.currentTimeMillis();
                invalidate();
            }
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Returns true for every event so the gesture stream keeps arriving. A click fires on
        // ACTION_UP only if the button is enabled and the finger is still inside the view, and a
        // cancelled gesture leaves the button drawn as pressed.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            isPressed = true;
            invalidate();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            isPressed = false;
            if (isEnabled() && event.getX() >= 0 && event.getX() < getWidth()
                    && event.getY() >= 0 && event.getY() < getHeight())
                performClick();
            invalidate();
        }
        return true;
    }

}
