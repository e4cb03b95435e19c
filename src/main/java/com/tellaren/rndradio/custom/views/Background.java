/*
 * Draws a picture that fills the view over a solid colour, and cross-fades to each new picture
 * over 500 ms. Pictures sit in a two-slot ring. setImage moves to the other slot once the current
 * one is filled, crops the new picture to the view's shape, and recomputes the source and
 * destination rectangles that onDraw uses. onDraw paints the steady picture; during a fade it
 * paints the old picture opaque under the new one at rising alpha, invalidating itself each frame
 * until the time runs out.
 */
package com.tellaren.rndradio.custom.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.tellaren.rndradio.R;
import com.tellaren.rndradio.common.utilities.BitmapUtilities;
import com.tellaren.rndradio.singletons.images.BitmapInformationSingleton;

public class Background extends View {

    private static final int TRANSITION_TIME = 500;
    /**
     * Milliseconds left in the current cross-fade; -1 at start and 0 after a fade both select
     * onDraw's steady path.
     */
    private int transitionDelta = -1;
    private long prevTime = System.currentTimeMillis();

    /**
     * imageIndex is the slot shown now; (imageIndex + 1) % 2 holds the picture fading out.
     */
    private final Bitmap[] images = new Bitmap[2];
    private Bitmap defaultImage;
    private int imageIndex = 0;
    private int backgroundColor = 0xFF000000;

    /**
     * When false, landscape pictures are used uncropped and drawn into a square centred in the
     * view; a change only applies at the next setImage, size change or resource load.
     */
    private boolean expandeImageHorizontal = true;

    private int MAX_SIZE = 512;

    /**
     * Shared by both slots, so during a fade the outgoing picture is drawn with the rectangles
     * computed for the new one.
     */
    private Rect src, dest;

    private final Paint paint = new Paint();

    public Background(final Context context) {
        super(context);

        setPaint();
    }

    public Background(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        setPaint();
    }

    public Background(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        setPaint();
    }

    private void setPaint() {

        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        paint.setDither(true);

        MAX_SIZE = Math.min(MAX_SIZE, BitmapInformationSingleton.getInstance().getMaxSize());
    }

    @SuppressWarnings("unused")
    public void setImage(final Context context, final int resId) {
        images[imageIndex] = loadBitmapFromResources(resId, context);
    }

    @SuppressWarnings("SuspiciousNameCombination")
    public void setImage(final Context context, final Bitmap art) {
        if (defaultImage == null)
            if (BitmapInformationSingleton.getInstance().getBackgroundDefaultBitmap() == null) {
                defaultImage = loadBitmapFromResources(R.drawable.album, context);
                BitmapInformationSingleton.getInstance().setBackgroundDefaultBitmap(defaultImage);
            } else
                defaultImage = BitmapInformationSingleton.getInstance().getBackgroundDefaultBitmap();

        // The first picture fills the empty slot without a fade; later ones move to the other slot
        // so the old picture remains for the cross-fade.
        if (images[imageIndex] != null) {
            imageIndex++;
            imageIndex %= images.length;

            transitionDelta = TRANSITION_TIME;
            prevTime = System.currentTimeMillis();
        }

        if (art == null) {
            images[imageIndex] = defaultImage;
            backgroundColor = 0xFF000000;
        } else {
            backgroundColor = BitmapUtilities.getDominantColor(art);

            // "viewHeight > viewWidth" below tests for a portrait view.
            final int viewWidth = getWidth();
            final int viewHeight = getHeight();
            if (viewHeight > viewWidth) {
                // Takes a centred vertical band with the view's aspect ratio: for a 1080x1920 view
                // and a 1000x1000 picture, cropWidth is min(1000, 562) = 562 and xOffset is 219,
                // and scale stays 1 because 1000 is not above 1920.
                final int cropWidth = (int) Math.min(art.getWidth(), (float) viewWidth / (float) viewHeight * (float) art.getHeight());
                final int xOffset = (art.getWidth() - cropWidth) / 2;
                final Matrix matrix = new Matrix();
                final float scale = art.getHeight() > viewHeight ? (float) viewWidth / (float) cropWidth : 1.f;
                matrix.setScale(scale, scale);
                images[imageIndex] = Bitmap.createBitmap(art, xOffset, 0, cropWidth, art.getHeight(), matrix, true);
            } else if (expandeImageHorizontal) {
                // Before layout both sizes are 0, so the portrait test fails and 0f/0f is NaN,
                // which casts to 0 and leaves cropHeight at 0.
                final int cropHeight = Math.min(art.getHeight(), (int) ((float) viewHeight / (float) viewWidth * (float) art.getWidth()));
                final int yOffset = (art.getHeight() - cropHeight) / 2;
                final Matrix matrix = new Matrix();
                final float scale = (art.getWidth() > viewWidth ? (float) viewHeight / (float) cropHeight : 1.f);
                matrix.setScale(scale, scale);
                // A zero size would make createBitmap throw, so 10 replaces it; if creation still
                // fails, the slot keeps whatever it held.
                final int safeCropHeight = cropHeight <= 0 ? 10 : cropHeight;
                final int safeArtWidth = art.getWidth() == 0 ? 10 : art.getWidth();
                try {
                    images[imageIndex] = Bitmap.createBitmap(art, 0, yOffset, safeArtWidth, safeCropHeight, matrix, true);
                } catch (final Exception ignored) {

                }
            } else
                images[imageIndex] = art;
        }

        try {
            src = new Rect(0, 0, images[imageIndex].getWidth(), images[imageIndex].getHeight());
            // In a 1920x1080 view with expansion off, x is 420 and dest is the square from 420 to
            // 1500.
            if (!expandeImageHorizontal && (getWidth() > getHeight())) {
                final int x = (getWidth() - getHeight()) / 2;
                dest = new Rect(x, 0, getHeight() + x, getHeight());
            } else
                dest = new Rect(0, 0, getWidth(), getHeight());
        } catch (final Exception ignored) {

        }
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!expandeImageHorizontal && (w > h)) {
            final int x = (w - h) / 2;
            dest = new Rect(x, 0, h + x, h);
        } else
            dest = new Rect(0, 0, w, h);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        if (images[imageIndex] == null)
            return;
        canvas.drawColor(backgroundColor);

        if (transitionDelta <= 0) {
            try {
                paint.setAlpha(0xFF);
                if (images[imageIndex] != null && !images[imageIndex].isRecycled())
                    canvas.drawBitmap(images[imageIndex], src, dest, paint);
            } catch (final Exception ignored) {

            }
        } else {

            final long currentTime = System.currentTimeMillis();
            final long timePassed = currentTime - prevTime;

            // Clamping at 0 makes the last frame draw the new picture at full alpha, after which
            // onDraw takes the steady path.
            transitionDelta -= timePassed;
            transitionDelta = Math.max(transitionDelta, 0);

            paint.setAlpha(0xFF);
            paint.setColor(backgroundColor);
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
            if (images[(imageIndex + 1) % images.length] != null) {
                if (!images[(imageIndex + 1) % images.length].isRecycled())
                    canvas.drawBitmap(images[(imageIndex + 1) % images.length], src, dest, paint);
            }

            // Alpha rises linearly with elapsed time: with 250 of 500 ms left it is 0.5 * 255 =
            // 127.
            paint.setAlpha((int) (((float) (TRANSITION_TIME - transitionDelta) / TRANSITION_TIME) * 0xFF));
            if (images[imageIndex] != null && !images[imageIndex].isRecycled())
                canvas.drawBitmap(images[imageIndex], src, dest, paint);

            if (transitionDelta == 0 && isFineForRecycle())
                images[(imageIndex + 1) % images.length] = null;

            prevTime = System.currentTimeMillis();
            invalidate();
        }
    }

    private boolean isFineForRecycle() {
        // True only when the outgoing slot holds a picture other than the shared default and the
        // current slot is filled.
        return ((images[(imageIndex + 1) % images.length] != null) && images[(imageIndex + 1) % images.length] != defaultImage) && images[imageIndex] != null;
    }

    private Bitmap loadBitmapFromResources(final int resId, final Context context) {
        // The target is half the view size, while owidth and oheight keep the full size for the
        // aspect ratio and destination, falling back to layout params before measurement.
        int width = getWidth() / 2;
        int height = getHeight() / 2;
        int owidth, oheight;
        owidth = getWidth();
        oheight = getHeight();
        if ((oheight == 0) || (owidth == 0)) {
            owidth = getLayoutParams().width;
            oheight = getLayoutParams().height;
        }

        if ((width == 0) || (height == 0)) {
            final DisplayMetrics displayMetrics = new DisplayMetrics();
            final WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            final Display display = wm.getDefaultDisplay();
            display.getMetrics(displayMetrics);
            width = displayMetrics.widthPixels;
            height = displayMetrics.heightPixels;
        }

        if (!expandeImageHorizontal) {
            width = height;
        }
        // The longer side is capped and the other follows the view's aspect: a 1080x1920 view with
        // MAX_SIZE 512 gives 540x960, then height 512 and width 1080*512/1920 = 288.
        if ((width > MAX_SIZE) || (height > MAX_SIZE)) {
            if (width > height) {
                width = MAX_SIZE;
                height = (oheight * width) / owidth;
            } else {
                height = MAX_SIZE;
                width = (owidth * height) / oheight;
            }
        }
        Bitmap bitmap = BitmapUtilities.openResizeBitmap(resId, width, height, context, true);
        // Centre-crops to the target with offsets clamped at 0; if the crop throws, the uncropped
        // bitmap is returned.
        int x = (bitmap.getWidth() - width) / 2;
        if (x < 0)
            x = 0;
        int y = (bitmap.getHeight() - height) / 2;
        if (y < 0)
            y = 0;
        try {
            bitmap = Bitmap.createBitmap(bitmap, x, y, width, height);
            src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            dest = new Rect(0, 0, owidth, oheight);
        } catch (final Exception ignored) {

        }
        return bitmap;
    }

    public void setExpandeImageHorizontal(final boolean expandeImageHorizontal) {
        this.expandeImageHorizontal = expandeImageHorizontal;
    }
}
