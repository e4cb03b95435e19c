/*
 * Ties page scrolling in the pager to two effects outside the pages: it darkens a cover shadow
 * view as the player page moves away from centre, and it scrolls the chart-choice list while the
 * page holding it slides. Pages are told apart by which view id they contain, and the list's
 * layout manager is fetched on first use and kept. Any page at position -1 or beyond 1 is hidden
 * after these checks, and the others are shown.
 */
package com.tellaren.rndradio.viewPager.objects;

import android.graphics.Color;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.handlers.preferences.SavedChartsHandler;

public class CustomPageTransformer implements ViewPager.PageTransformer {

    private LinearLayoutManager linearLayoutManager;
    private static final float COVER_SHADOW_MAX_ALPHA = 0.75F;

    private final View coverShadowView;
    private final RecyclerView recyclerView;
    private final MainActivity mainActivity;

    public CustomPageTransformer(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
        coverShadowView = mainActivity.findViewById(R.id.coverShadowView);
        recyclerView = mainActivity.findViewById(R.id.chart_choice_recycler_view);
    }

    @Override
    public void transformPage(View view, float position) {

        if (view.findViewById(R.id.playerLayout) != null) {
            if (Math.abs(position) >= 1) {
                // Fully off screen, the shadow sits at its maximum alpha, 0.75*255 = 191.
                coverShadowView.setBackgroundColor(Color.argb((int) (COVER_SHADOW_MAX_ALPHA * 255), 0, 0, 0));
            } else {
                // Alpha grows linearly with the offset: at position 0.4 it is 0.75*0.4 = 0.3, or
                // 76 of 255, and the centred page leaves the shadow clear.
                float alpha = Math.max(COVER_SHADOW_MAX_ALPHA * Math.abs(position), 0F);
                coverShadowView.setBackgroundColor(Color.argb((int) (alpha * 255), 0, 0, 0));
            }
        } else if (view.findViewById(R.id.chart_choice_recycler_view) != null) {
            if (linearLayoutManager == null) {
                // The cast requires the chart list to use a LinearLayoutManager.
                linearLayoutManager = ((LinearLayoutManager) recyclerView.getLayoutManager());
            }
            // While partly shown, a page right of centre scrolls the list to its first visible
            // item and one left of centre to its last visible item.
            if (Math.abs(position) != 0 && Math.abs(position) < 1) {
                int position_to_set = 0;
                if (position > 0) {
                    position_to_set = linearLayoutManager.findFirstVisibleItemPosition();
                } else if (position < 0) {
                    position_to_set = linearLayoutManager.findLastVisibleItemPosition();
                }
                recyclerView.smoothScrollToPosition(position_to_set);

            } else if (Math.abs(position) == 1) {
                // Once exactly one page away, the list scrolls back to the saved selected chart
                // index.
                recyclerView.smoothScrollToPosition(SavedChartsHandler.getSelectedChart(mainActivity.getApplicationContext()));
            }
        }

        // Hide views after switching page
        if (Math.abs(position) >= 1) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

}
