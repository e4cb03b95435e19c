package com.tellaren.rndradio.custom.views;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellaren.rndradio.singletons.TypefaceSingleton;

/**
 * Long text shown cut to a few lines with an ellipsis; a tap expands it to full length and the
 * next tap collapses it again. The text view is created here, so the layout only declares this
 * container.
 */
public class ExpandableTextView extends LinearLayout implements View.OnClickListener {

    private static final int MAX_COLLAPSED_LINES = 8;

    private final TextView textView;
    private boolean collapsed;

    public ExpandableTextView(Context context) {
        this(context, null);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        textView = new TextView(context);
        textView.setTypeface(TypefaceSingleton.getInstance(context.getAssets()).getNotBoldTypegace());
        // White like the other texts on the song info screen.
        textView.setTextColor(Color.WHITE);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        // The listener sits on the inner text view, so only taps on the text toggle, not taps on
        // the container's padding.
        textView.setOnClickListener(this);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Starts collapsed, so a new view shows at most MAX_COLLAPSED_LINES lines, 8 here, with
        // the ellipsis.
        collapseView();
    }

    /**
     * Keeps the current collapsed or expanded state; call collapseView to reset it for new text.
     */
    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public void collapseView() {
        collapsed = true;
        textView.setMaxLines(MAX_COLLAPSED_LINES);
    }

    @Override
    public void onClick(View view) {
        if (collapsed) {
            collapsed = false;
            // Integer.MAX_VALUE removes the line limit, so ellipsizing no longer applies.
            textView.setMaxLines(Integer.MAX_VALUE);
        } else {
            collapseView();
        }
    }
}
