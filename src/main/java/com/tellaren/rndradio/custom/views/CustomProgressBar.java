/*
 * Draws playback progress as a row of rounded vertical bars that are lit up to the current
 * position, and lets the user drag across them to seek. initialize must run after layout params
 * are set and before any drawing or progress update, because it sizes the per-bar arrays.
 * setProgress colours bars while idle. startLoading switches to a back-and-forth sweep whose lit
 * bars fade out and grow taller. stopLoading lets those fades finish before returning to idle.
 * draw advances every animation by the time since the previous frame (prevTime) and keeps calling
 * invalidate while anything is still moving.
 */
package com.tellaren.rndradio.custom.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.common.utilities.CommonVariables;
import com.tellaren.rndradio.handlers.preferences.ThemeHandler;

public class CustomProgressBar extends View {

    private static final int BAR_WIDTH_DP = 6;
    private static final int BAR_PADDING_DP = 1;
    /**
     * Resting bar height as a fraction of the view height; the remaining tenth is headroom that
     * fading bars grow into.
     */
    private static final float BAR_NORMAL_FACTOR = 0.9f;
    /**
     * Time in ms for a freshly lit bar to fade back to the disabled colour and normal height.
     */
    private static final int LOADING_DECAY_MS = 500;
    /**
     * One full sweep, forward and back, takes this many ms.
     */
    private static final int LOADING_CICLE_DURATION_MS = 2000;
    /**
     * Time in ms for the seeking label to fade fully in or out.
     */
    private static final int SEEKING_APPEAR_TIME_MS = 200;
    private static final int DISABLED_BAR_COLOR = Color.parseColor("#494949");
    private static final int LIGHTER_COLOR_DISTANCE = 50;
    /**
     * Replaced by the theme's primary colour in initialize.
     */
    private int ACTIVE_BAR_COLOR = Color.WHITE;
    private final Paint paint = new Paint();
    private Status status = Status.NORMAL;
    /**
     * Timestamp of the end of the previous draw or of startLoading; every per-frame delta is
     * measured from it.
     */
    private long prevTime;
    private int width;
    private int totalHeight;
    private int barWidth;
    private int barPadding;
    private int numberOfBars;
    private int barNormalHeight;
    private float percentageOnBars;
    /**
     * Remaining fade time per bar in ms, from 0 to LOADING_DECAY_MS; it sets both the bar's extra
     * height and its blend towards the active colour.
     */
    private int[] barDuration;
    private int[] barColors;
    /**
     * Bar the sweep reached on the previous frame.
     */
    private int loadingIndex = 0;
    /**
     * Elapsed time within the current sweep cycle, kept below LOADING_CICLE_DURATION_MS.
     */
    private long loadingTime;
    private final Context context;
    private MainActivity mainActivity;
    private SeekingView seekingView;
    private boolean isSeeking = false;
    private int seekingPos = 0;
    /**
     * Fade-in progress of the seeking label in ms, from 0 to SEEKING_APPEAR_TIME_MS; it is used as
     * the label's alpha.
     */
    private int seekingDelta = 0;

    public CustomProgressBar(Context context) {
        super(context);
        this.context = context;
    }

    public CustomProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public CustomProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public CustomProgressBar(Context context, AttributeSet attrs, int defStyleAttr,
                             int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
    }

    private enum Status {
        NORMAL,
        LOADING,
        RESTORING
    }

    public void initialize(MainActivity mainActivity, SeekingView seekingView) {
        this.mainActivity = mainActivity;
        this.seekingView = seekingView;
        this.barWidth = CommonVariables.dpToPx(BAR_WIDTH_DP, context);
        this.barPadding = CommonVariables.dpToPx(BAR_PADDING_DP, context);
        // A non-positive layout width (match or wrap) falls back to the measured width.
        this.width = (getLayoutParams().width <= 0) ? this.getWidth() : getLayoutParams().width;
        this.totalHeight = getLayoutParams().height;
        this.barNormalHeight = (int) (this.getLayoutParams().height * BAR_NORMAL_FACTOR);
        // Integer division already truncates, so for example a 300 px width with 18 px bars and 3
        // px gaps gives 300 / 21 = 14 bars.
        this.numberOfBars = (int) Math.floor(width / (barWidth + barPadding));
        ACTIVE_BAR_COLOR = ThemeHandler.getPrimaryColor(mainActivity.getApplicationContext());
        this.barDuration = new int[numberOfBars];
        this.barColors = new int[numberOfBars];
        // Every bar starts dark, so nothing is lit until setProgress or a seek.
        for (int i = 0; i < numberOfBars; i++) {
            barColors[i] = DISABLED_BAR_COLOR;
        }
        seekingView.calculateTextSize(barNormalHeight);
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (status.equals(Status.LOADING)) {
            updateBarForLoading();
        } else if (status.equals(Status.RESTORING)) {
            updateForRestoring();
        }
        // The animation state is updated before painting so this frame shows it, and prevTime is
        // stamped only after painting so the next frame's delta covers the whole interval.
        updateSeekingTime();
        for (int i = 0; i < numberOfBars; i++) {
            // The vertical gradient runs from a lightened shade at the top to the bar's own colour
            // at barNormalHeight and mirrors beyond that.
            Shader shader = new LinearGradient(0, 0, 0, barNormalHeight,
                    getLighterColor(barColors[i], LIGHTER_COLOR_DISTANCE), barColors[i],
                    Shader.TileMode.MIRROR);
            paint.setShader(shader);
            int startX = i * (barWidth + barPadding);
            RectF rect;
            if (barDuration[i] > 0) {
                // Height grows linearly with the remaining fade: with totalHeight 100,
                // barNormalHeight 90 and 250 ms left, 90 + 10 * 0.5 = 95.
                int height = (int) (barNormalHeight + (totalHeight - barNormalHeight) *
                        (barDuration[i] / (float) LOADING_DECAY_MS ));
                rect = new RectF(startX, (totalHeight - height) / 2,
                        startX + barWidth, height);
            } else {
                rect = new RectF(startX, (totalHeight - barNormalHeight) / 2,
                        startX + barWidth, barNormalHeight);
            }
            // A corner radius of half the bar width rounds each end into a pill.
            canvas.drawRoundRect(rect, barWidth / 2, barWidth / 2, paint);
        }
        if (seekingDelta > 0) {
            seekingView.setCustomAlpha((float) seekingDelta / (float) SEEKING_APPEAR_TIME_MS);
            seekingView.invalidate();
        }
        prevTime = System.currentTimeMillis();
        // A new frame is requested only while loading, restoring, or the seeking label is still
        // visible, so an idle bar stops redrawing.
        if (status.equals(Status.LOADING) || status.equals(Status.RESTORING) ||
                seekingDelta > 0) {
            invalidate();
        }
    }

    public void startLoading() {
        // Calling this while already loading is ignored, so the sweep is not restarted.
        if (!status.equals(Status.LOADING)) {
            status = Status.LOADING;
            loadingIndex = 0;
            for (int i = 0; i < numberOfBars; i++) {
                // Fully lit bars start their fade from the top; any other bar, including a partly
                // blended one, is reset to dark.
                if (barColors[i] == ACTIVE_BAR_COLOR) {
                    barDuration[i] = LOADING_DECAY_MS;
                } else {
                    barColors[i] = DISABLED_BAR_COLOR;
                    barDuration[i] = 0;
                }
            }
            loadingTime = 0;
            // Resetting prevTime keeps an old timestamp from producing a huge first delta.
            prevTime = System.currentTimeMillis();
        }
    }

    /**
     * The switch to NORMAL happens later in updateForRestoring, once every fade has ended.
     */
    public void stopLoading() {
        status = Status.RESTORING;
    }

    private void updateBarForLoading() {
        long currTime = System.currentTimeMillis();
        long loadingDelta = currTime - prevTime;
        loadingTime += loadingDelta;
        // The lit position sweeps forward during the first half of the cycle and back during the second
        double barsDouble;
        if (loadingTime <= (LOADING_CICLE_DURATION_MS / 2)) {
            // Example with 14 bars: at 500 ms this gives ceil(0.5 * 14) = 7, and at 1500 ms the
            // second branch gives ceil((1 - 0.5) * 14) = 7 on the way back.
            barsDouble = Math.ceil(((double) loadingTime / ((double) LOADING_CICLE_DURATION_MS / 2)) * numberOfBars );
        } else {
            barsDouble = Math.ceil(
                    (1.0 - ((double) (loadingTime - (LOADING_CICLE_DURATION_MS / 2)) /
                            ((double) LOADING_CICLE_DURATION_MS / 2))) * numberOfBars);
        }
        int bars = (int) barsDouble;
        if (bars != loadingIndex) {
            // At the turning point the value reaches numberOfBars (14 at 1000 ms), so it is
            // clamped to the last index.
            bars = Math.min(Math.max(bars, 0), numberOfBars - 1);
            // Lights every bar between the previous and the new position, so a slow frame that
            // jumps several bars leaves no gaps.
            for (int i = Math.min(loadingIndex, bars); i <= Math.max(loadingIndex, bars); i++) {
                try {
                    barColors[i] = ACTIVE_BAR_COLOR;
                    barDuration[i] = LOADING_DECAY_MS;
                } catch (Exception e) {
                    continue;
                }
            }
            loadingIndex = bars;
        }
        if (loadingTime >= LOADING_CICLE_DURATION_MS) {
            // Subtracting the cycle length keeps the overshoot, so the sweep phase does not drift.
            loadingTime -= LOADING_CICLE_DURATION_MS;
        }
        // Newly lit bars are faded by this frame's delta too, so they start just below full
        // brightness.
        decreaseBarColor(loadingDelta);
    }

    private void updateForRestoring() {
        long currTime = System.currentTimeMillis();
        boolean isDecreasing = decreaseBarColor(currTime - prevTime);
        // decreaseBarColor reports true if any bar still had fade time at the start of the call,
        // so NORMAL is reached one frame after the last bar hits zero.
        if (!isDecreasing) {
            status = Status.NORMAL;
            percentageOnBars = 0;
            seekingView.bringToFront();
            int[] location = new int[2];
            getLocationOnScreen(location);
            // The seeking label is placed at this bar's on-screen Y, measured below the activity
            // header.
            seekingView.setYPos(location[1] - mainActivity.getHeaderHeight());
        }
    }

    /**
     * Shortens each active fade by timeDelta, clamped at zero, and recolours the bar by linear
     * interpolation; with 250 ms left, each channel lies halfway between the disabled and active
     * values.
     */
    private boolean decreaseBarColor(float timeDelta) {
        boolean isDecreasing = false;
        for (int i = 0; i < numberOfBars; i++) {
            if (barDuration[i] > 0) {
                isDecreasing = true;
                barDuration[i] -= timeDelta;
                if (barDuration[i] < 0) {
                    barDuration[i] = 0;
                }
                float percentage = barDuration[i] / (float) LOADING_DECAY_MS;
                barColors[i] = Color.rgb(
                        (int) (Color.red(DISABLED_BAR_COLOR) + (Color.red(ACTIVE_BAR_COLOR) -
                                Color.red(DISABLED_BAR_COLOR)) * percentage),
                        (int) (Color.green(DISABLED_BAR_COLOR) + (Color.green(ACTIVE_BAR_COLOR) -
                                Color.green(DISABLED_BAR_COLOR)) * percentage),
                        (int) (Color.blue(DISABLED_BAR_COLOR) + (Color.blue(ACTIVE_BAR_COLOR) -
                                Color.blue(DISABLED_BAR_COLOR)) * percentage));
            }
        }
        return isDecreasing;
    }

    /**
     * Adds distance to each RGB channel and caps it at 255; Color.rgb returns an opaque colour.
     */
    private int getLighterColor(int color, int distance) {
        return Color.rgb(Math.min(Color.red(color) + distance, 255),
                Math.min(Color.green(color) + distance, 255),
                Math.min(Color.blue(color) + distance, 255));
    }

    /**
     * progress is a 0 to 1 fraction. Example with 14 bars: 0.55 gives 7.7, so bars 0 to 6 are
     * fully lit and bar 7 is blended 70% towards the active colour; 1.0 gives 14 and no partly lit
     * bar.
     */
    public void setProgress(float progress) {
        // Ignored while animating or dragging, so playback updates do not overwrite the sweep or
        // the seek preview.
        if (!status.equals(Status.NORMAL)) {
            return;
        }
        if (isSeeking) {
            return;
        }
        percentageOnBars = progress * numberOfBars;
        for (int i = 0; i < numberOfBars; i++) {
            if (i < Math.floor(percentageOnBars)) {
                barColors[i] = ACTIVE_BAR_COLOR;
            } else {
                barColors[i] = DISABLED_BAR_COLOR;
            }
        }
        if (percentageOnBars < numberOfBars) {
            float leftPercentage = percentageOnBars - ((float) Math.floor(percentageOnBars));
            if ((int) Math.floor(percentageOnBars) < numberOfBars &&
                    Math.floor(percentageOnBars) < barColors.length) {
                try {
                    barColors[(int) Math.floor(percentageOnBars)] = Color.rgb(
                            (int) (Color.red(DISABLED_BAR_COLOR) + (Color.red(ACTIVE_BAR_COLOR) -
                                    Color.red(DISABLED_BAR_COLOR)) * leftPercentage),
                            (int) (Color.green(DISABLED_BAR_COLOR) + (Color.green(ACTIVE_BAR_COLOR) -
                                    Color.green(DISABLED_BAR_COLOR)) * leftPercentage),
                            (int) (Color.blue(DISABLED_BAR_COLOR) + (Color.blue(ACTIVE_BAR_COLOR) -
                                    Color.blue(DISABLED_BAR_COLOR)) * leftPercentage));
                } catch (Exception ignored) {
                }
            }
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches count only when idle and seeking is available. The method always returns true,
        // so the view keeps receiving the rest of the gesture.
        if (status.equals(Status.NORMAL) && mainActivity.isSeekAvailable()) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // The pager is turned off for the duration of the drag and turned back on when the
                // drag ends or is cancelled.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mainActivity.deactivatePager();
                    }
                }).start();
                isSeeking = true;
            }
            if (event.getAction() == MotionEvent.ACTION_DOWN ||
                    event.getAction() == MotionEvent.ACTION_MOVE) {
                // A drag only previews the new position; the song is seeked once, on release.
                seekingPos = (int) event.getX();
                calculateSeekText();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                isSeeking = false;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mainActivity.activatePager();
                        // The seek target is the touch x as a fraction of the view width.
                        mainActivity.seekSongTo((float) seekingPos / (float) width);
                    }
                }).start();
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                isSeeking = false;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mainActivity.activatePager();
                    }
                }).start();
            }
            invalidate();
        }
        return true;
    }

    /**
     * Clamps the touch to the 0 to 1 range, shows "elapsed - total" in m:ss and lights the bars up
     * to that point without a partly lit bar.
     */
    private void calculateSeekText() {
        float progress = Math.min(Math.max((float) seekingPos / (float) width, 0), 1);
        // The song duration is divided by 1000 here, so later values are whole seconds.
        int duration = this.mainActivity.getSongDuration() / 1000;
        int currentTime = (int) (duration * progress);
        // Example: a duration of 245 s at progress 0.5 gives 122 s, so the text is "2:02 - 4:05";
        // the integer division inside floor already drops the fraction.
        String timeString = (int) Math.floor((double) (currentTime / 60)) + ":" +
                String.format("%02d", (int) (currentTime -
                        (Math.floor((double) (currentTime / 60)) * 60))) + " - " +
                (int) Math.floor((double) (duration / 60)) + ":" +
                String.format("%02d", (int) (duration - (Math.floor((double) (duration / 60)) * 60)));
        seekingView.setSeekingText(timeString);
        int bars = (int) (numberOfBars * progress);
        for (int i = 0; i < numberOfBars; i++) {
            if (i < bars) {
                barColors[i] = ACTIVE_BAR_COLOR;
            } else {
                barColors[i] = DISABLED_BAR_COLOR;
            }
        }
    }

    /**
     * Moves seekingDelta towards SEEKING_APPEAR_TIME_MS while a drag is active and back towards
     * zero afterwards; halfway, at 100 ms, draw sets alpha 0.5.
     */
    private void updateSeekingTime() {
        long currTime = System.currentTimeMillis();
        long timeDelta = currTime - prevTime;
        if (isSeeking) {
            if (seekingDelta < SEEKING_APPEAR_TIME_MS) {
                seekingDelta += timeDelta;
                // The clamp also absorbs a large first delta after a long idle gap without frames.
                if (seekingDelta >= SEEKING_APPEAR_TIME_MS) {
                    seekingDelta = SEEKING_APPEAR_TIME_MS;
                }
            }
        } else {
            if (seekingDelta > 0) {
                seekingDelta -= timeDelta;
                if (seekingDelta <= 0) {
                    seekingDelta = 0;
                    // draw only pushes the alpha while seekingDelta is above zero, so the fully
                    // hidden state is set here.
                    seekingView.setCustomAlpha(0.0f);
                    seekingView.invalidate();
                }
            }
        }
    }
}
