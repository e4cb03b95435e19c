/*
 * Renders the tags-to-avoid setting as a grid in which each tag's boolean is stored under the tag
 * itself as key. Tapping a cell flips that boolean and rebuilds the checked states. The preference
 * registers itself with CrossApplicationReferencesSingleton each time its view is built, so other
 * code can call refresh to reload the grid.
 */
package com.tellaren.rndradio.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.tellaren.rndradio.R;
import com.tellaren.rndradio.adapters.TagsToAvoidAdapter;
import com.tellaren.rndradio.custom.views.ExpandableHeightGridView;
import com.tellaren.rndradio.singletons.CrossApplicationReferencesSingleton;

public class GridPreference extends Preference {
    private TagsToAvoidAdapter tagsToAvoidAdapter = null;
    private ViewGroup parent;
    /**
     * The constructor's context, used for every key read and write.
     */
    private final Context context;

    public GridPreference(Context context) {
        super(context);
        this.context = context;
    }

    public GridPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public GridPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public GridPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The superclass view is discarded; parent is kept only as the layout parent when the grid
        // layout is inflated.
        super.onCreateView(parent);

        this.parent = parent;

        return loadGrid();
    }

    private View loadGrid() {
        CrossApplicationReferencesSingleton.getInstance().setGridPreference(this);

        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.gridview_preference, parent, false);

        setAdapter();

        ExpandableHeightGridView gridView = view.findViewById(R.id.gridView1);
        gridView.setAdapter(tagsToAvoidAdapter);

        gridView.setExpanded(true);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Tags are read again at click time, and position indexes that new array, so its
                // order must match the adapter's.
                String[] tags = PreferenceUtilities.readTags(getContext());
                PreferenceUtilities.setKeyValue(tags[position], !PreferenceUtilities.getKeyValue(tags[position], context), context);
                setAdapter();

                // Asks the preference framework to rebind this preference after the change.
                notifyChanged();
            }
        });

        return view;
    }

    public void refresh() {
        setAdapter();
        notifyChanged();
    }

    /**
     * Builds toCheck so that toCheck[i] is the stored value for tags[i]. The first call creates
     * the adapter, and later calls update that same adapter in place, so the grid keeps its
     * adapter.
     */
    private void setAdapter() {
        String[] tags = PreferenceUtilities.readTags(getContext());
        boolean[] toCheck = new boolean[tags.length];
        for (int i = 0; i < tags.length; i++) {
            toCheck[i] = PreferenceUtilities.getKeyValue(tags[i], context);
        }

        if (tagsToAvoidAdapter == null) {
            tagsToAvoidAdapter = new TagsToAvoidAdapter(getContext(), tags, toCheck);
        } else {
            tagsToAvoidAdapter.setTags(tags);
            tagsToAvoidAdapter.setToCheck(toCheck);
            tagsToAvoidAdapter.notifyDataSetChanged();
        }
    }

}
