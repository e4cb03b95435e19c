package com.tellaren.rndradio.viewPager.objects;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.tellaren.rndradio.R;

/**
 * Home page, always index 0; HomeScreenHandler fills its lists through the activity.
 */
public class HomeFragment extends Fragment {

    /**
     * Inflates without attaching (false as the third argument) because the fragment's container
     * adds the returned view itself; attaching here too would give it a parent twice.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.home_layout, container, false);
    }
}
