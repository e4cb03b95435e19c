package com.tellaren.rndradio.layout;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;

/**
 * Gives a view the pressed-state feedback (ripple on newer versions) of the activity's theme.
 */
public class SelectableBackgroundApplier {

    public static void apply(View view, Activity activity) {
        TypedValue outValue = new TypedValue();
        // With resolveRefs set to true, theme references are followed, so resourceId names a
        // drawable.
        activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        // This replaces any background the view already had.
        view.setBackgroundResource(outValue.resourceId);
    }
}
