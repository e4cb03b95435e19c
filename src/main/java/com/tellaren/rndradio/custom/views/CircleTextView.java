/*
 * Draws a translucent pill holding a yellow-tinted note icon followed by white text, centred as
 * one group. setText stores the text and posts the sizing to run after layout, where the text
 * size, icon and view width are derived from the view height. onDraw draws nothing until both the
 * text and the icon exist.
 */
package com.tellaren.rndradio.custom.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.tellaren.rndradio.R;
import com.tellaren.rndradio.common.utilities.BitmapUtilities;
import com.tellaren.rndradio.singletons.TypefaceSingleton;

public class CircleTextView extends View {

    /**
     * Sample used only to measure glyph height while sizing.
     */
    private static final String DEFAULT_STRING = "999";
    private static final float TEXT_SIZE_FRACTION = 0.55f;
    private static final int BACKGROUND_ALPHA = 120;

    private Bitmap noteBitmap;
    private String text = null;
    private int textSize = 0;
    private final Paint paint = new Paint();
    private final Rect bounds = new Rect();
    private final RectF bgRect = new RectF();

    private ColorFilter filter = null;

    public CircleTextView(Context context) {
        super(context);
        initialize();
    }

    public CircleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public CircleTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    private void initialize() {
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setTypeface(TypefaceSingleton.getInstance(getContext().getAssets()).getTypeface());
    }

    public void setText(String string) {
        text = string;
        post(new Runnable() {
            @Override
            public void run() {
                // The target glyph height is 55% of the view height, or of the layout height if
                // the view is not measured yet; if neither is positive, only the redraw happens.
                final int minTheoricalSize = (int) (getHeight() * TEXT_SIZE_FRACTION);
                int height = minTheoricalSize;
                if (height == 0)
                    height = (int) (getLayoutParams().height * TEXT_SIZE_FRACTION);
                if (height > 0) {
                    int currentRealSize = 0;
                    textSize = 0;
                    // Grow the text size until the sample text reaches the target height
                    while (currentRealSize < height) {
                        paint.setTextSize(++textSize);
                        Rect rect = new Rect();
                        paint.getTextBounds(DEFAULT_STRING, 0, 3, rect);
                        currentRealSize = rect.height();
                    }
                    // Steps back one size so the text stays under the target; for a 100 px view
                    // the target is 55, and the final size is the one just before the sample
                    // reached 55.
                    textSize--;
                    if (noteBitmap == null)
                        noteBitmap = BitmapUtilities.openResizeBitmap(R.drawable.small_note, height, height, getContext(), false);

                    ViewGroup.LayoutParams layoutParams = getLayoutParams();
                    // Widens the view to its height plus the target height, e.g. 100 + 55 = 155
                    // for a 100 px layout height.
                    layoutParams.width = layoutParams.height + height;
                    setLayoutParams(layoutParams);

                    filter = new PorterDuffColorFilter(0xFFFFFF00, PorterDuff.Mode.SRC_IN);
                }

                invalidate();
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (text == null || noteBitmap == null)
            return;

        // The icon's tint filter stays on the paint from the previous frame, so it is cleared
        // before the background and text are drawn.
        paint.setColorFilter(null);
        paint.setColor(0xFF000000);
        paint.setAlpha(BACKGROUND_ALPHA);
        paint.setStyle(Paint.Style.FILL);
        bgRect.set(0, 0, getWidth(), getHeight());
        // A corner radius of half the height rounds the ends into semicircles.
        canvas.drawRoundRect(bgRect, getHeight()/2f, getHeight()/2f, paint);
        paint.setColor(0xFFFFFFFF);
        paint.setAlpha(0xFF);
        paint.setTextSize(textSize);
        paint.setFakeBoldText(true);
        paint.getTextBounds(text, 0, text.length(), bounds);
        float width = paint.measureText(text) + noteBitmap.getWidth();
        // The group width is text plus icon, with the icon first and the text after it; adding the
        // bounds height to the view height before halving centres the glyphs vertically.
        canvas.drawText(text, (getWidth()-width)/2 + noteBitmap.getWidth(), (getHeight() + bounds.height()) / 2, paint);

        paint.setColorFilter(filter);
        canvas.drawBitmap(noteBitmap, (getWidth()-width)/2, (getHeight()-noteBitmap.getHeight()) / 2, paint);
    }
}
