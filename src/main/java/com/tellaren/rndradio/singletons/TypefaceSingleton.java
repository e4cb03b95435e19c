/*
 * Loads the bold and regular fonts from the app's assets once and hands out the same two Typeface
 * objects on every call.
 */
package com.tellaren.rndradio.singletons;

import android.content.res.AssetManager;
import android.graphics.Typeface;

public class TypefaceSingleton {

    private final Typeface typeface;
    private final Typeface notBoldTypeface;
    private static TypefaceSingleton instance = null;
    private static final String FONT_NAME = "fonts/timeburnerbold.ttf";
    private static final String FONT_NAME_NOT_BOLD = "fonts/timeburner_regular.ttf";

    private TypefaceSingleton(AssetManager assetManager) {
        this.typeface = Typeface.createFromAsset(assetManager, FONT_NAME);
        this.notBoldTypeface = Typeface.createFromAsset(assetManager, FONT_NAME_NOT_BOLD);
    }

    /**
     * The AssetManager is used only by the first call; later calls return the existing instance
     * whatever manager they pass.
     */
    public static TypefaceSingleton getInstance(AssetManager assetManager) {
        if (instance == null) {
            instance = new TypefaceSingleton(assetManager);
        }
        return instance;
    }

    public Typeface getTypeface() {
        return this.typeface;
    }

    public Typeface getNotBoldTypegace() {
        return this.notBoldTypeface;
    }
}
