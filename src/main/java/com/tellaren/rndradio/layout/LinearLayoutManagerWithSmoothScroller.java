/*
 * A LinearLayoutManager whose smooth scrolls run at a fixed speed per inch and end with the target
 * item at the top of the list. Any exception thrown while scrolling or laying out children is
 * swallowed.
 */
package com.tellaren.rndradio.layout;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class LinearLayoutManagerWithSmoothScroller extends LinearLayoutManager {

    public LinearLayoutManagerWithSmoothScroller(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        try {
            // Each request gets a new scroller. If building or starting it throws, the request is
            // dropped and the list stays where it was.
            RecyclerView.SmoothScroller smoothScroller = new TopSnappedSmoothScroller(recyclerView.getContext());
            smoothScroller.setTargetPosition(position);
            startSmoothScroll(smoothScroller);
        } catch (Exception e) {
            return;
        }
    }

    //Exceptions thrown while laying out children are ignored
    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (Exception e) {
            return;
        }
    }

    private class TopSnappedSmoothScroller extends LinearSmoothScroller {

        private static final float MILLISECONDS_PER_INCH = 100f;

        TopSnappedSmoothScroller(Context context) {
            super(context);
        }

        @Override
        public PointF computeScrollVectorForPosition(int targetPosition) {
            // The direction comes from the enclosing manager, so the orientation and reverseLayout
            // passed to its constructor apply.
            return LinearLayoutManagerWithSmoothScroller.this.computeScrollVectorForPosition(targetPosition);
        }

        @Override
        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
            // Each inch takes 100 ms, so on a 420 dpi screen that is 100 / 420 ≈ 0.24 ms per
            // pixel, and the same physical distance takes the same time on any density.
            return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
        }

        @Override
        protected int getVerticalSnapPreference() {
            // Only the vertical preference is overridden, so horizontal scrolls keep the default
            // snapping.
            return LinearSmoothScroller.SNAP_TO_START;
        }

    }
}
