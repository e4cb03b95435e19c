package com.tellaren.rndradio.custom.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

public class SeekingView extends View {

    private static final int SEEKING_ALPHA = 128;

    /**
     * 0..1 factor that scales shade opacity, text opacity, text size and the rise.
     */
    private float alpha;

    private RectF seekingShadowRect;

    private final Paint seekPaint = new Paint();

    private String textToShow;

    private int yPos;

    private int textHeight;

    private int textSize;

    private final Rect bounds = new Rect();

    private static final String DEFAULT_STRING = "0:00 - 0:00";

    private final Context context;

    public SeekingView(Context context) {
        super(context);
        this.context = context;
    }

    public SeekingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public SeekingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public SeekingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
    }

    public void initialize() {
        //Get the screen size
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

        // Extends half a screen beyond the top-left and to twice the screen size, so the shade
        // covers the display wherever the view sits.
        seekingShadowRect = new RectF(-metrics.widthPixels / 2, -metrics.heightPixels / 2, metrics.widthPixels * 2, metrics.heightPixels * 2);

        //Text font
        final Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/Lekton-Bold.ttf");

        seekPaint.setFilterBitmap(true);
        seekPaint.setAntiAlias(true);
        seekPaint.setDither(true);
        seekPaint.setTypeface(tf);
    }

    /**
     * Raises textSize one step at a time from its current value until the sample string's bounds
     * reach the requested height; the size is kept in textSize for onDraw.
     */
    public void calculateTextSize(int height) {
        textHeight = height;
        int boundsHeight = 0;

        //Grow the text size until the text is as high as requested
        while (boundsHeight < height) {
            seekPaint.setTextSize(++textSize);

            Rect bounds = new Rect();
            seekPaint.getTextBounds(DEFAULT_STRING, 0, DEFAULT_STRING.length(), bounds);
            boundsHeight = bounds.height();
        }
    }

    public void setCustomAlpha(float theAlpha) {
        this.alpha = theAlpha;

        //Set invisible if alpha is 0
        if(alpha == 0f) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
        }
    }

    public void setSeekingText(String seekingText) {
        this.textToShow = seekingText;
    }

    public void setYPos(int yPos) {
        this.yPos = yPos;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Shade opacity is at most 128 of 255, scaled by alpha.
        seekPaint.setARGB((int)(SEEKING_ALPHA * alpha), 0, 0, 0);
        seekPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(seekingShadowRect, seekPaint);

        //Draw text
        int xPos = (getWidth() / 2);

        // The baseline rises by up to twice the text height; with yPos 500, textHeight 30 and
        // alpha 0.5 it becomes 470.
        int yPos2 = yPos - (int) (textHeight * 2f * alpha);

        seekPaint.setARGB((int)(255 * alpha), 255, 255,255);
        // Text grows from nothing at alpha 0 to the size from calculateTextSize at alpha 1.
        seekPaint.setTextSize((int)(textSize * alpha));
        seekPaint.setFakeBoldText(true);

        // Measured after the size is set, so the width used to center the text matches what is
        // drawn.
        seekPaint.getTextBounds(textToShow, 0, textToShow.length(), bounds);
        canvas.drawText(textToShow, xPos - bounds.width() / 2, yPos2, seekPaint);
    }
}
