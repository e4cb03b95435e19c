package com.tellaren.rndradio.layout;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * LinearLayoutManager that survives the RecyclerView "Inconsistency detected" crash, raised when
 * the adapter data changes without a matching notification.
 */
public class WrapContentLinearLayoutManager extends LinearLayoutManager {

    /**
     * This must be set through setCustomRecycleView before the first layout, because the catch
     * block uses it.
     */
    private RecyclerView recyclerView;

    public WrapContentLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public void setCustomRecycleView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    /**
     * On an inconsistency the layout pass is dropped and, once it has ended, the whole adapter is
     * reloaded so the list matches the data again.
     */
    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            // The reload is posted because the adapter must not be notified while a layout pass is
            // running.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    // The whole adapter is reloaded because which positions mismatch is not known.
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            });
        }
    }
}
