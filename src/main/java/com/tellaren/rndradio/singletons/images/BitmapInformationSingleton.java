/*
 * Holds one process-wide instance that keeps a value read once from
 * BitmapUtilities.getMaxTextureSize() and a background bitmap that callers can store and read back
 * later. The instance is built lazily on the first getInstance() call, so maxSize is fixed at that
 * moment and never recomputed. backgroundDefaultBitmap stays null until setBackgroundDefaultBitmap
 * is called, and the getter returns whatever was last stored, including null.
 */
package com.tellaren.rndradio.singletons.images;

import android.graphics.Bitmap;

import com.tellaren.rndradio.common.utilities.BitmapUtilities;

/**
 * Singleton used to store information about bitmaps
 * starting from the information when opening the
 * activity for first time.
 *
 */
public class BitmapInformationSingleton {

    private static BitmapInformationSingleton instance = null;

    //========================================================
    //BACKGROUND
    //========================================================
    private Bitmap backgroundDefaultBitmap = null;
    private final int maxSize;
    //========================================================

    //========================================================
    //METHODS
    //========================================================

    private BitmapInformationSingleton() {
        maxSize = BitmapUtilities.getMaxTextureSize();
    }

    public static BitmapInformationSingleton getInstance() {
        if(instance == null) {
            instance = new BitmapInformationSingleton();
        }

        return instance;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public Bitmap getBackgroundDefaultBitmap() {
        return backgroundDefaultBitmap;
    }

    public void setBackgroundDefaultBitmap(Bitmap backgroundDefaultBitmap) {
        this.backgroundDefaultBitmap = backgroundDefaultBitmap;
    }

    //========================================================
}
