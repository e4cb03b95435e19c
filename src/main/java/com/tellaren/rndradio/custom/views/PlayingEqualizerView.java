/*
 * Draws a round badge: a translucent black disc with a white ring, with one frame of an equalizer
 * animation centered on it. Frames come from EqualizerImagesSingleton, requested with half of 70
 * dp in pixels as the size. Each onDraw reposts a runnable 100 ms later that may advance the frame
 * and then invalidates. Drawing and scheduling thus drive each other in a loop that stops once the
 * view is not visible.
 */
package com.tellaren.rndradio.custom.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.common.utilities.CommonVariables;
import com.tellaren.rndradio.singletons.images.EqualizerImagesSingleton;

public class PlayingEqualizerView extends View {

    private static final int CIRCLE_SIZE_DP = 1;

    private static final long EQUALIZER_REFRESH_TIME = 100;

    private static final int WIDTH_DP = 70;

    private static final int BACKGROUND_ALPHA = 120;

    private static final float EQUALIZER_SIZE_FACTOR = 2f;

    private final Paint paint = new Paint();

    private Bitmap[] bitmaps = null;

    private int strokeWidth;

    private int bitmapIndex = 0;

    private MainActivity mainActivity;

    private final Handler handler = new Handler();

    /**
     * With no MainActivity set, frames always advance; with one set, they advance only while it
     * reports a song playing, but the view still redraws so the loop keeps going.
     */
    private final Runnable notification = new Runnable() {
        @Override
        public void run() {
            if (getVisibility() == View.VISIBLE) {
                if (PlayingEqualizerView.this.mainActivity == null || PlayingEqualizerView.this.mainActivity.isSongPlaying()) {
                    // Wraps around, so with 8 frames index 7 goes back to 0.
                    bitmapIndex = (bitmapIndex + 1) % bitmaps.length;
                }

                invalidate();
            }
        }
    };

    public PlayingEqualizerView(Context context) {
        super(context);
        initialize(context);
    }

    public PlayingEqualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public PlayingEqualizerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    private void initialize(Context context) {
        strokeWidth = CommonVariables.dpToPx(CIRCLE_SIZE_DP, context);

        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);

        initializeBitmaps();
    }

    private void initializeBitmaps() {
        // At 2 px per dp, 70 dp is 140 px, and 70 is passed as the size.
        bitmaps = EqualizerImagesSingleton.getInstance((int) (CommonVariables.dpToPx(WIDTH_DP, getContext()) / EQUALIZER_SIZE_FACTOR), getContext()).getBitmaps();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Taken from the width alone, so the circle fits a view that is at least as tall as it is
        // wide.
        float radius = getWidth() / 2f;

        //Background
        paint.setColor(Color.BLACK);
        // Set after setColor, because setColor also replaces the alpha with that of the color.
        paint.setAlpha(BACKGROUND_ALPHA);
        paint.setStyle(Paint.Style.FILL);
        // Shrinking by the stroke width keeps the ring, whose stroke is centered on this circle,
        // inside the view bounds.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius - strokeWidth, paint);

        //Border
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(strokeWidth);
        // Restores full opacity after the translucent fill.
        paint.setAlpha(255);
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius - strokeWidth, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(255);
        // Centers the bitmap using integer halves of the leftover space.
        canvas.drawBitmap(bitmaps[bitmapIndex], (getWidth() - bitmaps[bitmapIndex].getWidth()) / 2, (getHeight() - bitmaps[bitmapIndex].getHeight()) / 2, paint);

        tryUpdateView();
    }

    private void tryUpdateView() {
        // Removing before posting keeps at most one pending tick, however often onDraw runs.
        handler.removeCallbacks(notification);
        handler.postDelayed(notification, EQUALIZER_REFRESH_TIME);
    }

    public void setMainActivity(MainActivity theMainActivity) {
        mainActivity = theMainActivity;
    }
}
