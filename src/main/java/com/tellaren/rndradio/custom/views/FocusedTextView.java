/*
 * Text view that reports itself as focused only while part of it is visible on screen with a
 * non-zero area and the activity reports the app as visible; setMainActivity has to be called
 * first.
 */
package com.tellaren.rndradio.custom.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.tellaren.rndradio.activities.MainActivity;

public class FocusedTextView extends CustomTextView {

    private final Rect rect = new Rect();
    private MainActivity mainActivity;

    public FocusedTextView(Context context) {
        super(context);
    }

    public FocusedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FocusedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public boolean isFocused() {
        if (getGlobalVisibleRect(rect) && rect.height() > 0 && rect.width() > 0 &&
                mainActivity != null && mainActivity.isAppVisible()) {
            return true;
        } else {
            // Each failed check also limits the text to a single line, so merely asking whether
            // the view is focused changes its layout.
            setMaxLines(1);
            return false;
        }
    }
}
