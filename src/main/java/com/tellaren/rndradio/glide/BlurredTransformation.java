/*
 * Glide bitmap transformation that ignores the pool and target size and returns whatever
 * BitmapUtilities.darkBitmap makes of the incoming bitmap; nothing is added to its disk cache key.
 */
package com.tellaren.rndradio.glide;

import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.tellaren.rndradio.common.utilities.BitmapUtilities;

import java.security.MessageDigest;

public class BlurredTransformation extends BitmapTransformation {

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {}

    @Override
    protected Bitmap transform(BitmapPool bitmapPool, Bitmap bitmap, int i, int i1) {
        return BitmapUtilities.darkBitmap(bitmap);
    }
}
