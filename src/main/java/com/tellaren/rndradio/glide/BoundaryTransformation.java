/*
 * Glide transformation that crops the largest centered square from the source bitmap and scales it
 * into a new ARGB_8888 bitmap of the requested size. The result is masked to a rounded rectangle
 * whose corner radii are one sixth of each target side. An opaque rounded rectangle is drawn
 * first, and the bitmap is then drawn over it with SRC_IN, so only pixels inside that shape
 * survive.
 */
package com.tellaren.rndradio.glide;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

public class BoundaryTransformation extends BitmapTransformation {

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {

    }

    @Override
    protected Bitmap transform(BitmapPool bitmapPool, Bitmap bitmap, int width, int height) {

        int color = 0xff424242;
        // Integer division, so a 300x180 target gives radii of 50 and 30, and sides under 6 pixels
        // give a radius of 0.
        final int cornerRadiusX = width / 6;
        final int cornerRadiusY = height / 6;
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        // For a 400x300 source the square side is 300, left is 50 and top is 0, so the crop is
        // centered horizontally and scaled to fill dst.
        final int shortedSquareSize = Math.min(bitmap.getWidth(), bitmap.getHeight());
        final int left = (bitmap.getWidth() - shortedSquareSize)/2;
        final int top = (bitmap.getHeight() - shortedSquareSize)/2;
        final Rect src = new Rect(left, top, left + shortedSquareSize, top + shortedSquareSize);
        final Rect dst = new Rect(0, 0, width, height);
        final RectF dstF = new RectF(dst);

        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        // Clearing to fully transparent means the corners outside the rounded rectangle have zero
        // alpha for the SRC_IN step.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);

        canvas.drawRoundRect(dstF, cornerRadiusX, cornerRadiusY, paint);

        // SRC_IN keeps the bitmap only where the rounded rectangle already put alpha, so this mode
        // must be set after that shape is drawn.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        paint.setFilterBitmap(true);

        canvas.drawBitmap(bitmap, src, dst, paint);
        return output;
    }
}
