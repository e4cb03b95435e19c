/*
 * Shows the local songs page by inflating its layout unattached, leaving the fragment framework to
 * add it to the container; it holds no state.
 */
package com.tellaren.rndradio.viewPager.objects;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.tellaren.rndradio.R;

public class LocalSongsFragment extends Fragment {

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.local_songs_layout, container, false);
    }
}
