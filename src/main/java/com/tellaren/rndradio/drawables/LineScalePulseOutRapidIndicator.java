package com.tellaren.rndradio.drawables;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.List;

/**
 * Equalizer-like indicator: five vertical bars pulse in height, the pulse running from the middle
 * bar out to the edges.
 */
public class LineScalePulseOutRapidIndicator extends Indicator {

    private static final int LINES = 5;
    private static final long DURATION = 900;
    // The middle bar leads, each step outwards starts later.
    private static final long[] DELAYS = {400, 200, 0, 200, 400};

    /**
     * Start at 1 so the bars draw at full height before their animators first run.
     */
    private final float[] scales = {1, 1, 1, 1, 1};
    private final RectF line = new RectF();

    @Override
    protected List<ValueAnimator> onCreateAnimators() {
        List<ValueAnimator> animators = new ArrayList<>();
        for (int i = 0; i < LINES; i++) {
            final int index = i;
            // Each bar shrinks to 40% and back within DURATION, 900 ms.
            ValueAnimator animator = ValueAnimator.ofFloat(1, 0.4f, 1);
            animator.setDuration(DURATION);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            // The delay applies only to the first start; the repeats keep the offset, so the
            // outward ripple lasts as long as the animation runs.
            animator.setStartDelay(DELAYS[i]);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    scales[index] = (float) animation.getAnimatedValue();
                }
            });
            animator.addUpdateListener(redraw);
            animators.add(animator);
        }
        return animators;
    }

    @Override
    protected void draw(Canvas canvas, Paint paint) {
        Rect bounds = getBounds();
        // The bars use the middle half of the bounds: bar and gap widths are equal.
        float size = Math.min(bounds.width(), bounds.height()) / 2f;
        // Five bars and four gaps make nine equal widths. With 90x90 bounds, size is 45 and each
        // bar is 5 wide; the bars span x 22.5 to 67.5, centred on 45.
        float lineWidth = size / (LINES * 2 - 1);
        float left = bounds.exactCenterX() - size / 2;
        for (int i = 0; i < LINES; i++) {
            // Full bar height equals size, 45 in that example, and drops to 18 at scale 0.4.
            float halfHeight = size / 2 * scales[i];
            float x = left + i * lineWidth * 2;
            line.set(x, bounds.exactCenterY() - halfHeight, x + lineWidth, bounds.exactCenterY() + halfHeight);
            canvas.drawRoundRect(line, lineWidth / 2, lineWidth / 2, paint);
        }
    }
}
