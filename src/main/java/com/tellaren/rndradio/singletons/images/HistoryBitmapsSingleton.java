/*
 * Builds five icon drawables once and exposes them through getters. The constructor walks two
 * parallel arrays, field names and drawable resource ids, and handles each pair the same way: it
 * opens the resource at dim by dim pixels, rounds its borders, and stores a BitmapDrawable into
 * the named field by reflection. The instance is created on the first getInstance call and reused
 * after that, so later Context arguments are ignored.
 */
package com.tellaren.rndradio.singletons.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.tellaren.rndradio.R;
import com.tellaren.rndradio.common.utilities.BitmapUtilities;
import com.tellaren.rndradio.common.utilities.CommonVariables;

import java.lang.reflect.Field;

/**
 * The pseudo-home fragments use images to show lists of
 * elements. This class loads, converts to bitmap and store them.
 *
 */
public class HistoryBitmapsSingleton {

    private static HistoryBitmapsSingleton instance;

    private Drawable historyDrawable;
    private Drawable hashtagDrawable;
    private Drawable noteDrawable;
    private Drawable microphoneDrawable;
    private Drawable playlistDrawable;

    private HistoryBitmapsSingleton(Context ctx) {
        //Assign each icon to the field with the matching name via reflection
        int dim = CommonVariables.dpToPx(54, ctx);
        // Entry i must be the exact name of a field declared in this class and must line up with
        // resources[i]; a misspelled name makes getDeclaredField throw, the catch swallows it, and
        // that field's getter then returns null.
        String[] fields = new String[] {
                "historyDrawable",
                "hashtagDrawable",
                "noteDrawable",
                "microphoneDrawable",
                "playlistDrawable"
        };
        int[] resources = new int[] {
                R.drawable.ic_history_white_48dp,
                R.drawable.hashtag,
                R.drawable.ic_music_note_white_36dp,
                R.drawable.ic_mic_white_36dp,
                R.drawable.ic_queue_music_white_48dp
        };
        Bitmap bitmap;
        Field field;
        // The loop runs to fields.length, so resources must hold at least as many ids; any extra
        // id at the end is never loaded.
        for(int i=0; i< fields.length; i++){
            bitmap = BitmapUtilities.openResizeBitmap(resources[i], dim, dim, ctx, true);
            bitmap = BitmapUtilities.createRoundedBordersBitmap(bitmap, dim, dim);
            try {
                field = this.getClass().getDeclaredField(fields[i]);
                field.setAccessible(true);
                field.set(this, new BitmapDrawable(ctx.getResources(), bitmap));
            }catch(Exception e){
                //Cannot happen
            }
        }
    }

    public Drawable getHistoryDrawable() {
        return historyDrawable;
    }

    public Drawable getHashtagDrawable() {
        return hashtagDrawable;
    }

    public Drawable getNoteDrawable() {
        return noteDrawable;
    }

    public Drawable getMicrophoneDrawable() {
        return microphoneDrawable;
    }

    public Drawable getPlaylistDrawable() {
        return playlistDrawable;
    }


    public static HistoryBitmapsSingleton getInstance(Context ctx) {
        if(instance == null) {
            instance = new HistoryBitmapsSingleton(ctx);
        }

        return instance;
    }

}
