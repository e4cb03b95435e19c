/*
 * Prepares two default drawables once: a rounded microphone image and an optional rounded
 * old-microphone image. Both are opened at dim by dim pixels, with dim from dpToPx(150, ctx), and
 * given rounded borders. The first is built outside any try, so a failure there propagates out of
 * getInstance. If building the second fails, the field stays null and getOldMicrophoneDrawable
 * falls back to the first.
 */
package com.tellaren.rndradio.singletons.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.tellaren.rndradio.R;
import com.tellaren.rndradio.common.utilities.BitmapUtilities;
import com.tellaren.rndradio.common.utilities.CommonVariables;

/**
 * Class used to store the default bitmap to show when
 * no other bitmap is available.
 *
 */
public class ItemDefaultBitmapSingleton {

    private static ItemDefaultBitmapSingleton instance;

    private final Drawable drawable;
    private Drawable oldMicrophoneDrawable;

    public Drawable getDrawable() {
        return drawable;
    }

    /**
     * A null oldMicrophoneDrawable means the optional image could not be built, so the plain
     * microphone drawable is returned instead.
     */
    public Drawable getOldMicrophoneDrawable() {
        if(oldMicrophoneDrawable == null){
            return drawable;
        }
        return oldMicrophoneDrawable;
    }

    private ItemDefaultBitmapSingleton(Context ctx) {
        int dim = CommonVariables.dpToPx(150, ctx);
        Bitmap bitmap = BitmapUtilities.openResizeBitmap(R.drawable.microphone, dim, dim, ctx, true);
        Bitmap roundedBordersBitmap = BitmapUtilities.createRoundedBordersBitmap(bitmap, dim, dim);
        drawable = new BitmapDrawable(ctx.getResources(), roundedBordersBitmap);

        try {
            bitmap = BitmapUtilities.openResizeBitmap(R.drawable.old_microfone, dim, dim, ctx, true);
            roundedBordersBitmap = BitmapUtilities.createRoundedBordersBitmap(bitmap, dim, dim);
            oldMicrophoneDrawable = new BitmapDrawable(ctx.getResources(), roundedBordersBitmap);
        }catch(Exception e){
            oldMicrophoneDrawable = null; //Just to be sure
        }
    }

    public static ItemDefaultBitmapSingleton getInstance(Context ctx) {
        if(instance == null) {
            instance = new ItemDefaultBitmapSingleton(ctx);
        }

        return instance;
    }
}
