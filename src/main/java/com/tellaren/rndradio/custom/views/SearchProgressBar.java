/*
 * Indeterminate progress strip that, over a repeating 700 ms cycle, draws a translucent white
 * background and two white rounded bars mirrored about the center. initializate should run before
 * showing it, to set up the paint and the frame clock. onDraw advances the cycle by the elapsed
 * time and calls invalidate for the next frame while the view is visible. It stops after 50
 * consecutive frames drawn at zero alpha, and setVisibility resets that count so the loop can run
 * again.
 */
package com.tellaren.rndradio.custom.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.nineoldandroids.view.ViewHelper;

public class SearchProgressBar extends View {

    private static final int TRANSITION_TIME = 700;

    /**
     * Left copy of the bar, then right copy.
     */
    private static final int[] DIRECTIONS = new int[] {-1, 1};

    private final Paint paint = new Paint();

    private long lastTime = 0;

    private long transitionDelta = 0;

    /**
     * Consecutive frames drawn at zero alpha; any visible frame resets it.
     */
    private int alphaZeroTries = 0;

    private static final int MAX_ALPHA_ZERO_TRIES = 50;

    public SearchProgressBar(Context context) {
        super(context);
    }

    public SearchProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void initializate() {
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        lastTime = System.currentTimeMillis();
        transitionDelta = 0;
        alphaZeroTries = 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long deltaTime = System.currentTimeMillis() - lastTime;
        transitionDelta += deltaTime;

        if(transitionDelta > TRANSITION_TIME) {
            // Wraps elapsed time into the cycle, so 750 ms becomes 50.
            transitionDelta = transitionDelta % TRANSITION_TIME;
        }

        int start;
        int end;

        //Shape appearing
        if(transitionDelta > TRANSITION_TIME / 2) {
            // In the second half both ends move outward; with width 400 at 525 ms, start is 200 *
            // 175 / 350 = 100 and end is 200 * 0.75 = 150, so each bar spans 100 to 150 px from
            // the center.
            start = (int)((getWidth() / 2) * ((transitionDelta - (TRANSITION_TIME / 2f)) / (TRANSITION_TIME / 2f)));
            end = (int)((getWidth() / 2) * (transitionDelta / (float)TRANSITION_TIME));
        } else { //Shape growing
            // A start 20 px past the center makes the two mirrored bars overlap into one shape
            // while the bars grow.
            start = (int)(-20);
            end = (int)((getWidth() / 2) * (transitionDelta / (float)TRANSITION_TIME));
        }

        paint.setColor(Color.argb(120, 255, 255,255));
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setColor(Color.WHITE);

        for(int i = 0; i < DIRECTIONS.length; i++) {
            int startPos = getWidth() / 2 + DIRECTIONS[i] * start;
            int endPos = getWidth() / 2 + DIRECTIONS[i] * end;

            // Mirroring flips the order for the left copy, so the ends are swapped to keep the
            // rectangle's left edge first.
            if(endPos < startPos) {
                int aux = endPos;
                endPos = startPos;
                startPos = aux;
            }

            RectF rect = new RectF(startPos, 0, endPos, getHeight());
            // A corner radius of half the height gives fully rounded ends.
            canvas.drawRoundRect(rect, getHeight() / 2, getHeight() / 2, paint);
        }

        lastTime = System.currentTimeMillis();

        float alpha = ViewHelper.getAlpha(this);

        if(alpha != 0) {
            alphaZeroTries = 0;
        } else {
            alphaZeroTries++;
        }

        if(getVisibility() == View.VISIBLE && alphaZeroTries < MAX_ALPHA_ZERO_TRIES) {
            invalidate();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        alphaZeroTries = 0;
    }
}
