/*
 * Builds one Drawable from the disco resource on the first getInstance call. The resource is
 * opened through openResizeBitmap at dim by dim pixels, with dim from dpToPx(150, ctx), passed
 * through createRoundedBordersBitmap and wrapped in a BitmapDrawable. Later calls return the same
 * instance and ignore their Context, so the size and resources come from the first caller's
 * context.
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
 * Class used to store the default image of a disco
 * when we have no image available
 *
 */
public class DiscoDefaultBitmapSingleton {

    private final Drawable drawable;

    private static DiscoDefaultBitmapSingleton instance;

    private DiscoDefaultBitmapSingleton(Context ctx) {
        int dim = CommonVariables.dpToPx(150, ctx);
        Bitmap bitmap = BitmapUtilities.openResizeBitmap(R.drawable.disco, dim, dim, ctx, true);
        Bitmap roundedBordersBitmap = BitmapUtilities.createRoundedBordersBitmap(bitmap, dim, dim);
        drawable = new BitmapDrawable(ctx.getResources(), roundedBordersBitmap);
    }

    public static DiscoDefaultBitmapSingleton getInstance(Context ctx) {
        if(instance == null) {
            instance = new DiscoDefaultBitmapSingleton(ctx);
        }

        return instance;
    }

    public Drawable getDrawable() {
        return drawable;
    }
}
