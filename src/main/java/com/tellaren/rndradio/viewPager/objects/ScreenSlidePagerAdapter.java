/*
 * Builds the pager's fixed list of page fragments once, in the constructor: home, top songs, an
 * optional local songs page, then the player, so the player is always the last page. The page
 * count and the array contents both follow the local-page flag from FragmentUtilitiesSingleton.
 */
package com.tellaren.rndradio.viewPager.objects;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.tellaren.rndradio.singletons.FragmentUtilitiesSingleton;

public class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

    private final Fragment[] fragments;
    private final int total;

    public ScreenSlidePagerAdapter(FragmentManager fm) {
        super(fm);

        // With the local page the order is 0 home, 1 top songs, 2 local, 3 player; without it the
        // player moves to index 2.
        if (FragmentUtilitiesSingleton.getInstance().isLocalFragmentAvailable()) {
            total = 4;
        } else {
            total = 3;
        }

        fragments = new Fragment[total];


        fragments[0] = new HomeFragment();
        fragments[1] = new TopSongsFragment();

        if (FragmentUtilitiesSingleton.getInstance().isLocalFragmentAvailable()) {
            fragments[2] = new LocalSongsFragment();
            fragments[3] = new PlayerFragment();
        } else {
            fragments[2] = new PlayerFragment();
        }
    }

    @Override
    public Fragment getItem(int position) {
        return fragments[position];
    }

    @Override
    public int getCount() {
        return total;
    }

    /**
     * Searches each page's inflated view in array order and returns the first match, so with a
     * shared id the earlier page wins; every fragment must already have its view.
     */
    public View findViewById(int id) {
        View view;
        for (int i=0; i<fragments.length; i++) {
            view = fragments[i].getView().findViewById(id);
            if (view != null) {
                return view;
            }
        }
        return null;
    }
}
