/*
 * Loads ten equalizer frames once and hands them out as an array so they can be shown in step with
 * the player. The constructor opens each id of EQUALIZER_RESOURCE_IDS in order, sized resizeFactor
 * by resizeFactor, so bitmaps[i] matches the i-th id. Only the resizeFactor and Context of the
 * first getInstance call take effect; later arguments are ignored, and the same array object is
 * returned each time, so any change a caller makes to it is seen by every other caller.
 */
package com.tellaren.rndradio.singletons.images;

import android.content.Context;
import android.graphics.Bitmap;

import com.tellaren.rndradio.R;
import com.tellaren.rndradio.common.utilities.BitmapUtilities;

/**
 * Class used to store the equalizer images that have been
 * created to show them synchronously with the player
 *
 */
public class EqualizerImagesSingleton {

    private static EqualizerImagesSingleton instance;

    private static final int[] EQUALIZER_RESOURCE_IDS = {
            R.drawable.equ0, R.drawable.equ4, R.drawable.equ8,
            R.drawable.equ12, R.drawable.equ16, R.drawable.equ20,
            R.drawable.equ24, R.drawable.equ28, R.drawable.equ32,
            R.drawable.equ36
    };

    private final Bitmap[] bitmaps;

    public static EqualizerImagesSingleton getInstance(int resizeFactor, Context ctx) {
        if(instance == null) {
            instance = new EqualizerImagesSingleton(resizeFactor, ctx);
        }

        return instance;
    }

    private EqualizerImagesSingleton(int resizeFactor, Context ctx) {
        bitmaps = new Bitmap[EQUALIZER_RESOURCE_IDS.length];

        for(int i = 0; i < bitmaps.length; i++) {
            bitmaps[i] = BitmapUtilities.openResizeBitmap(EQUALIZER_RESOURCE_IDS[i], resizeFactor, resizeFactor, ctx, true);
        }
    }

    public Bitmap[] getBitmaps() {
        return bitmaps;
    }
}
