/*
 * Builds two versions of the note icon once, from a single bitmap opened at dim by dim pixels with
 * dim from dpToPx(150, ctx). drawableWithoutCorners wraps that bitmap as opened, and drawable
 * wraps the copy returned by createRoundedBordersBitmap. The instance is created on the first
 * getInstance call and reused afterwards, so later Context arguments are ignored.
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
 * Class used to store the default icon for a note.
 *
 */
public class NoteDefaultBitmapSingleton {

    private static NoteDefaultBitmapSingleton instance;

    private final Drawable drawable;

    private final Drawable drawableWithoutCorners;

    private NoteDefaultBitmapSingleton(Context ctx) {
        int dim = CommonVariables.dpToPx(150, ctx);
        Bitmap bitmap = BitmapUtilities.openResizeBitmap(R.drawable.note, dim, dim, ctx, true);
        // Wrapped before the rounding step so this drawable keeps the square corners of the bitmap
        // as it was opened.
        drawableWithoutCorners = new BitmapDrawable(ctx.getResources(), bitmap);
        Bitmap roundedBordersBitmap = BitmapUtilities.createRoundedBordersBitmap(bitmap, dim, dim);
        drawable = new BitmapDrawable(ctx.getResources(), roundedBordersBitmap);
    }

    public static NoteDefaultBitmapSingleton getInstance(Context ctx) {
        if(instance == null) {
            instance = new NoteDefaultBitmapSingleton(ctx);
        }

        return instance;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public Drawable getDrawableWithoutCorners() {
        return drawableWithoutCorners;
    }
}
