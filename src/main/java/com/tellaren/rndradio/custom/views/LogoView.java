/*
 * Image view that drives its image alpha frame by frame from onDraw, measuring wall-clock time
 * since the previous frame and calling invalidate to request the next one. Modes are checked in
 * priority order: a timed linear fade started by startAlphaAnimation, then a 500 ms smooth restore
 * started by setCustomAlpha with smoothlyRestore, then a 300 ms logo transition driven by
 * transitionDelta and direction. A field holding -1 marks its mode as inactive. Alpha is always
 * written through setMyAlpha, which uses the image alpha on Jelly Bean and later.
 */
package com.tellaren.rndradio.custom.views;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view that animates its alpha
 */

public class LogoView extends AppCompatImageView {

    /**
     * Remaining milliseconds of the linear fade; -1 means no fade is running.
     */
    private int animationDuration = -1;

    private float currentAlpha = 1f;

    /**
     * Alpha change per millisecond, signed toward toAlpha.
     */
    private float alphaAnimationStep = -1;

    private float toAlpha = -1;

    private float minAlpha = -1;

    private float maxAlpha = -1;

    /**
     * Time of the previous frame; elapsed time in each mode is now minus this.
     */
    private long prevTime = -1;

    /**
     * 1 while the transition raises alpha, -1 while it lowers it.
     */
    private int direction = 1;

    private int currentTime = 0;

    private boolean restoringNormalColor = false;

    private static final int RESTORING_TIME_MS = 500;

    private static final int TRANSITION_LOGO_TIME = 300;

    private int restoringTime = 0;

    /**
     * Alpha at the start of a smooth restore; meanwhile currentAlpha already holds the target.
     */
    private float fromAlpha = 0f;

    private int transitionDelta = -1;

    public LogoView(Context context) {
        super(context);
    }

    public LogoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LogoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCustomAlpha(float theAlpha, boolean smoothlyRestore) {
        // Clamps to 0..1 so the later multiplication by 255 stays a valid alpha.
        theAlpha = Math.min(Math.max(theAlpha, 0f), 1f);

        if(smoothlyRestore) {
            restoringNormalColor = true;
            fromAlpha = currentAlpha;
            // currentAlpha jumps to the target at once, while the drawn alpha reaches it over
            // RESTORING_TIME_MS in updateRestoring.
            currentAlpha = theAlpha;
            // prevTime is reset here, so the first restoring frame measures time from this call.
            prevTime = System.currentTimeMillis();
            restoringTime = 0;
        } else {
            currentAlpha = theAlpha;
            setMyAlpha((int) (255 * currentAlpha));
        }

        invalidate();
    }

    public void startAlphaAnimation(int theAnimationDuration, float theToAlpha) {
        minAlpha = -1;
        maxAlpha = -1;
        // Applies the current alpha immediately, so the fade starts from what is on screen.
        setCustomAlpha(currentAlpha, false);
        // Rate is the total change divided by the duration; fading from 1.0 to 0.2 over 400 ms
        // gives 0.8 / 400 * -1 = -0.002 per ms.
        alphaAnimationStep = Math.abs(currentAlpha - theToAlpha) / theAnimationDuration * Math.signum(theToAlpha - currentAlpha);
        animationDuration = theAnimationDuration;
        toAlpha = theToAlpha;
        prevTime = System.currentTimeMillis();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A running fade takes precedence over a restore, and a restore over the logo transition.
        if(animationDuration != -1 || minAlpha != -1 || maxAlpha != -1) {
            updateAlpha();
        } else {
            if(restoringNormalColor) {
                updateRestoring();
            } else {
                if(transitionDelta != -1){
                    int deltaTime = (int)(System.currentTimeMillis() - prevTime);

                    if(direction == -1) {
                        // Counting down maps 300 ms to full alpha and 0 to none, so 150 ms gives
                        // 127; at 0 the direction flips to fade back in.
                        transitionDelta = Math.max(0, transitionDelta - deltaTime);

                        if(transitionDelta == 0) {
                            direction = 1;
                        }

                        setMyAlpha((int) (255 * (transitionDelta / (float) TRANSITION_LOGO_TIME)));
                        invalidate();
                    } else {
                        // Counting up; on reaching 300 the transition ends by resetting
                        // transitionDelta to -1 and stops requesting frames.
                        transitionDelta = Math.min(TRANSITION_LOGO_TIME, transitionDelta + deltaTime);
                        setMyAlpha((int) (255 * (transitionDelta / (float) TRANSITION_LOGO_TIME)));

                        if(transitionDelta == TRANSITION_LOGO_TIME) {
                            transitionDelta = -1;
                        } else {
                            invalidate();
                        }
                    }
                }
            }
        }

        super.onDraw(canvas);
    }

    private void updateAlpha() {
        long deltaTime = System.currentTimeMillis() - prevTime;

        if(animationDuration != -1) {
            // A 16 ms frame at -0.002 per ms lowers alpha by 0.032.
            currentAlpha += alphaAnimationStep * deltaTime;
            setMyAlpha((int) (currentAlpha * 255));
            animationDuration -= deltaTime;

            if(animationDuration <= 0) {
                // Snaps to the exact target, so the last frame's step cannot leave alpha short of
                // it or past it.
                currentAlpha = toAlpha;
                setMyAlpha((int) (currentAlpha * 255));
                animationDuration = -1;
                alphaAnimationStep = -1;
                toAlpha = -1;
            }

            invalidate();
        } else if(minAlpha != -1 && maxAlpha != -1){
            currentTime += (int)deltaTime * direction;

            float fractionIn = currentTime / (float)0;
            fractionIn = Math.max(fractionIn, 0f);
            fractionIn = Math.min(fractionIn, 1f);
            float fractionOut = -fractionIn * (fractionIn - 2);

            if(direction == -1) {
                fractionOut = fractionIn * fractionIn;
            }

            currentAlpha = minAlpha + (maxAlpha - minAlpha) * fractionOut;

            setMyAlpha((int) (currentAlpha * 255));

            if (currentTime <= 0f || currentTime >= 0) {
                direction = -direction;
                currentTime = Math.min(Math.max(currentTime, 0), 0);
            }

            invalidate();
        }

        // Resets the frame clock after either branch, so the next frame measures only its own
        // interval.
        prevTime = System.currentTimeMillis();
    }

    private void updateRestoring() {
        long deltaTime = System.currentTimeMillis() - prevTime;
        restoringTime += deltaTime;

        // Clamping makes the final frame land exactly on the target and ends the restore.
        if(restoringTime >= RESTORING_TIME_MS) {
            restoringTime = RESTORING_TIME_MS;
            restoringNormalColor = false;
        }

        // Linear interpolation; from 0.2 toward 1.0, at 250 ms this gives 250 / 500 * 0.8 = 0.4,
        // so the new alpha is 0.6.
        float alphaDelta = restoringTime / (float)RESTORING_TIME_MS * (currentAlpha - fromAlpha);
        float newAlpha = fromAlpha + alphaDelta;

        setMyAlpha((int) (newAlpha * 255));

        invalidate();

        prevTime = System.currentTimeMillis();
    }

    /**
     * Takes 0..255; on older versions it is converted to the view's 0..1 alpha.
     */
    private void setMyAlpha(int value) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setImageAlpha(value);
        } else {
            setAlpha(value / 255f);
        }
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        //Update alpha when image update
        setMyAlpha((int) (currentAlpha * 255));
    }
}
