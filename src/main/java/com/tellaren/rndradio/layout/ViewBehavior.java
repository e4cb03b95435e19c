/*
 * Moves and resizes a HeaderView as the AppBarLayout it depends on collapses. On each app bar
 * change, the collapse ratio drives the header's text size, vertical position and left margin. The
 * dimensions it uses are loaded lazily on first use. The instance registers itself with a shared
 * singleton when constructed, and later takes the collapsed left margin from a title margin that
 * singleton provides once available.
 */
package com.tellaren.rndradio.layout;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.tellaren.rndradio.R;
import com.tellaren.rndradio.custom.views.HeaderView;
import com.tellaren.rndradio.singletons.CrossApplicationReferencesSingleton;
import com.google.android.material.appbar.AppBarLayout;
import com.nineoldandroids.view.ViewHelper;

public class ViewBehavior extends CoordinatorLayout.Behavior<HeaderView> {
    private int mStartMarginLeft;
    private int mEndMargintLeft;
    private int mStartMarginBottom;
    private final Context mContext;
    private int mMarginRight;
    private boolean isFirst = true;
    private int toolbarHeight;
    private boolean readLeftMarginFromSingleton = false;

    public ViewBehavior(Context context, AttributeSet attrs) {
        mContext = context;
        CrossApplicationReferencesSingleton.getInstance().setViewBehavior(this);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, final HeaderView child, View dependency) {
        // Until the posted runnable has run, each dependency check queues another reset of the
        // text to full size.
        if(isFirst) {
            final HeaderView headerView = child;
            headerView.post(new Runnable() {
                @Override
                public void run() {
                    headerView.setTextSize(1f);
                    isFirst = false;
                }
            });
        }
        return dependency instanceof AppBarLayout;  //To check if our view is dependent on abl_layout view
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, HeaderView child, View dependency) {

        shouldInitProperties();

        final int totalOffset = ((AppBarLayout) dependency).getTotalScrollRange();
        final float maxValue = dependency.getY();

        // ratio is 0 when the bar is fully expanded (getY() is 0) and 1 when fully collapsed
        // (getY() equals minus the scroll range). inverse runs the other way.
        final float ratio = Math.abs(maxValue) / totalOffset;

        final float inverse = 1 - ratio;

        child.setTextSize(inverse);

        // When expanded, the header's top sits at the bar's bottom minus its own height and the
        // bottom margin. When collapsed, its centre lies half a toolbar height above the bar's
        // visible bottom edge.
        final float targetY = maxValue + dependency.getHeight() - child.getHeight() - ((toolbarHeight - child.getHeight()) * ratio / 2) - mStartMarginBottom * inverse;

        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
        // This is an ease-out curve from S to S + E, where S is the start margin and E the end
        // offset. Ratio 0 gives S, 0.5 gives S + 0.75E, and 1 gives S + E.
        layoutParams.leftMargin = (int) (-(mEndMargintLeft) * (ratio) * (ratio - 2)) + mStartMarginLeft;
        layoutParams.rightMargin = mMarginRight;

        child.setLayoutParams(layoutParams);
        ViewHelper.setY(child, targetY);

        // Below API 21, the header is hidden only at full collapse and shown again as soon as the
        // bar starts to open.
        if(Build.VERSION.SDK_INT < 21) {
            if(ratio < 1) {
                child.setVisibility(View.VISIBLE);
            } else if(ratio == 1) {
                child.setVisibility(View.GONE);
            }
        }

        return true;
    }

    private void shouldInitProperties() {
        // Zero means not yet loaded, so a dimension that resolves to 0 is read again on every
        // call.
        if(mStartMarginLeft == 0) {
            mStartMarginLeft = mContext.getResources().getDimensionPixelOffset(R.dimen.header_view_start_margin_left);
        }

        if(mEndMargintLeft == 0) {
            mEndMargintLeft = mContext.getResources().getDimensionPixelOffset(R.dimen.header_view_end_margin_left);
        }

        if(mStartMarginBottom == 0) {
            mStartMarginBottom = mContext.getResources().getDimensionPixelOffset(R.dimen.header_view_start_margin_bottom);
        }

        if(mMarginRight == 0) {
            mMarginRight = mContext.getResources().getDimensionPixelOffset(R.dimen.header_view_end_margin_right);
        }

        // A value of -1 means the singleton has no title margin yet, so this is retried on each
        // call. Once a margin is found, E becomes titleLeftMargin minus the start margin, so the
        // fully collapsed left margin equals titleLeftMargin. This needs mStartMarginLeft to be
        // loaded above first.
        if(!readLeftMarginFromSingleton) {
            int titleLeftMargin = CrossApplicationReferencesSingleton.getInstance().getTitleLeftMargin();
            if(titleLeftMargin != -1) {
                readLeftMarginFromSingleton = true;
                mEndMargintLeft = titleLeftMargin - (mStartMarginLeft);
            }
        }

        if(toolbarHeight == 0) {
            toolbarHeight = getToolbarHeight();
        }
    }

    private int getToolbarHeight() {
        final TypedValue styledAttributes = new TypedValue();
        int toolbarHeight = 0;
        // If the theme has no action bar size, the height stays 0 and is looked up again on the
        // next change.
        if (mContext.getTheme().resolveAttribute(android.R.attr.actionBarSize, styledAttributes, true)) {
            toolbarHeight = TypedValue.complexToDimensionPixelSize(styledAttributes.data, mContext.getResources().getDisplayMetrics());
        }
        return toolbarHeight;
    }
}
