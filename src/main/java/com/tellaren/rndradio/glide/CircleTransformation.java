/*
 * Glide transformation that crops the largest centered square from the source bitmap and scales it
 * into a new ARGB_8888 bitmap of the requested size, masked to an ellipse that fills the target.
 * It paints an opaque rounded rectangle with radii of half of each side, then draws the bitmap
 * with SRC_IN, so pixels outside the ellipse stay transparent.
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

public class CircleTransformation extends BitmapTransformation {

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {

    }

    @Override
    protected Bitmap transform(BitmapPool bitmapPool, Bitmap bitmap, int width, int height) {

        int color = 0xff424242;
        // Half of each side turns the rounded rectangle into an ellipse. A 200x200 target gives
        // radius 100, which is a circle; 200x100 gives an oval.
        final int cornerRadiusX = width/2;
        final int cornerRadiusY = height/2;
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        // A 300x500 source gives a square side of 300, left 0 and top 100, so the crop takes the
        // vertical middle.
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
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);

        canvas.drawRoundRect(dstF, cornerRadiusX, cornerRadiusY, paint);

        // SRC_IN keeps source pixels only where the ellipse already put alpha, so this must follow
        // drawRoundRect.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        paint.setFilterBitmap(true);

        canvas.drawBitmap(bitmap, src, dst, paint);
        return output;
    }
}
