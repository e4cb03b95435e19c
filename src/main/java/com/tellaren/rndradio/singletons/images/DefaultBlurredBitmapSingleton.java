package com.tellaren.rndradio.singletons.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tellaren.rndradio.R;

/**
 * Class used to store the default blurred
 * bitmap that should be show when no
 * other value is there to be show
 *
 */
public class DefaultBlurredBitmapSingleton {

    private static DefaultBlurredBitmapSingleton instance = null;

    private final Bitmap bitmap;

    private DefaultBlurredBitmapSingleton(Context ctx) {
        // Decoded once with the first caller's context; later contexts passed to getInstance are
        // ignored.
        bitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.dark_bkg);
    }

    /**
     * The context only matters on the first call, when the bitmap is decoded.
     */
    public static DefaultBlurredBitmapSingleton getInstance(Context ctx) {
        if(instance == null) {
            instance = new DefaultBlurredBitmapSingleton(ctx);
        }

        return instance;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
