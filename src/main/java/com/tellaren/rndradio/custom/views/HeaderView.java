/*
 * Shows a title and an optional subtitle, and can enlarge the title smoothly as a 0-to-1 factor
 * rises. bindTo must run first: it finds the two child text views, hides any whose text is null or
 * empty, and caches the top-margin limit in pixels. setTextSize then scales the title about its
 * bottom-left corner by up to 1.5 times and pushes it down by up to that margin. It also widens
 * the title's right padding to fit the scaled text and adds bottom padding of up to two thirds of
 * the play button height.
 */
package com.tellaren.rndradio.custom.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellaren.rndradio.R;
import com.tellaren.rndradio.common.utilities.CommonVariables;
import com.tellaren.rndradio.singletons.CrossApplicationReferencesSingleton;
import com.nineoldandroids.view.ViewHelper;

public class HeaderView extends LinearLayout {

    /**
     * Largest title scale, reached when the factor is at MAX_FACTOR.
     */
    private static final float MAX_SIZE_FACTOR = 1.5f;

    private static final float MAX_MARGIN_DP = 5.0f;

    private static final float MAX_FACTOR = 1f;

    private TextView title = null;

    /**
     * Set by bindTo from MAX_MARGIN_DP and 0 until then, so before bindTo the title gets no top
     * margin.
     */
    private int maxMarginPixels = 0;

    /**
     * Computed lazily on the first setTextSize call; 0 means not yet computed, so a play button
     * height that yields 0 is fetched again on every call.
     */
    private int maxBottomPadding = 0;

    public HeaderView(Context context) {
        super(context);
    }

    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public HeaderView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    public void bindTo(String theTitle, String theSubtitle) {

        title = findViewById(R.id.header_view_title);
        TextView subTitle = findViewById(R.id.header_view_sub_title);

        hideOrSetText(title, theTitle);
        hideOrSetText(subTitle, theSubtitle);

        maxMarginPixels = CommonVariables.dpToPx((int) MAX_MARGIN_DP, getContext());
    }

    private void hideOrSetText(TextView textView, String value) {
        if(value == null || value.equals("")) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(value);
            textView.setVisibility(View.VISIBLE);
        }
    }

    /**
     *
     * @param factor Must be in range 0-MAX_FACTOR
     */
    public void setTextSize(float factor) {
        try {
            if (maxBottomPadding == 0) {
                maxBottomPadding = (2 * CrossApplicationReferencesSingleton.getInstance().getPlayButtonHeight() / 3);
            }

            // Factors at or above MAX_FACTOR clamp to 1; with MAX_FACTOR of 1 the division leaves
            // smaller values unchanged, so 0.4 stays 0.4 and no lower clamp is applied.
            float realFactor = factor >= MAX_FACTOR ? 1f : factor / MAX_FACTOR;
            // Maps 0..1 linearly onto 1..1.5; for a factor of 0.4 this gives 1 + 0.5 * 0.4 = 1.2.
            float scalingFactor = 1f + (MAX_SIZE_FACTOR - 1) * realFactor;

            //Keep the text from the left side
            ViewHelper.setPivotX(title, 0f);
            //Keep the text from the bottom side
            ViewHelper.setPivotY(title, title.getHeight());

            ViewHelper.setScaleX(title, scalingFactor);
            ViewHelper.setScaleY(title, scalingFactor);

            int newTopMargin = (int) (realFactor * maxMarginPixels);

            ((LayoutParams) title.getLayoutParams()).topMargin = newTopMargin;

            //It reserves more space if text scaled
            int rightPadding = title.getWidth() - title.getPaddingRight();
            // Subtracting the previous padding recovers the unscaled width, and the new padding is
            // what the scaled text needs beyond it: a 200 px base at scale 1.2 gives 240 - 200 =
            // 40 px.
            rightPadding = (int) (rightPadding * scalingFactor) - rightPadding;

            title.setPadding(0, 0, rightPadding, 0);

            // Grows linearly with the factor; with a 90 px play button, the maximum is 60 px and a
            // factor of 0.5 gives 30 px.
            int bottomPadding = (int) (realFactor * maxBottomPadding);
            setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), bottomPadding);

            //Update views after resize
            invalidate();
            // Margin and padding changes alter layout, so a relayout is requested as well as a
            // redraw.
            requestLayout();
        } catch(Exception ex) {
            //Errors are ignored
        }
    }
}
