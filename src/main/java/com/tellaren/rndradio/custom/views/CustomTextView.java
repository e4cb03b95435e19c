/*
 * Text view that uses the shared typeface from TypefaceSingleton in every constructor and always
 * reports itself as unfocused.
 */
package com.tellaren.rndradio.custom.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.tellaren.rndradio.singletons.TypefaceSingleton;

public class CustomTextView extends AppCompatTextView {
    public CustomTextView(Context context) {
        super(context);
        changeFont(context);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        changeFont(context);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        changeFont(context);
    }

    private void changeFont(Context context) {
        setTypeface(TypefaceSingleton.getInstance(context.getAssets()).getTypeface());
    }

    /**
     * Focus changes reach the base class only when focus is gained; losses are dropped.
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }

    @Override
    public boolean isFocused() {
        return false;
    }
}
