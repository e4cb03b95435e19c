/*
 * Shows a ListPreference dialog through PreferenceListAdapter, with a color list or an image list
 * beside the entries. The highlighted row is found by matching the stored theme, when colors are
 * set, or the stored locale, when images are set, against the entry values.
 */
package com.tellaren.rndradio.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.tellaren.rndradio.adapters.PreferenceListAdapter;

public class CustomListPreference extends ListPreference {
    private int[] colorList = null;
    private int[] imageList = null;

    public CustomListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        String value = "";
        if (colorList != null) {
            value = PreferenceUtilities.getSelectedTheme(getContext()).toString();
        } else if (imageList != null) {
            value = PreferenceUtilities.getSelectedLocale(getContext());
        }

        PreferenceListAdapter adapter = new PreferenceListAdapter(getContext(), getEntries(), getSelectedIndex(value));

        if (colorList != null) {
            adapter.setColorList(colorList);
        } else if (imageList != null) {
            adapter.setImageList(imageList);
        }

        // The preference itself handles the row clicks, and the adapter is set before the
        // superclass prepares the builder.
        builder.setAdapter(adapter, this);

        super.onPrepareDialogBuilder(builder);
    }

    /**
     * Returns the index of the first entry value whose text equals the tag; for values ["en","fr"]
     * and tag "fr" it returns 1. It returns -1 when nothing matches or when reading the entry
     * values throws.
     */
    private int getSelectedIndex(String selectedTag) {
        try {
            for (int i = 0; i < getEntryValues().length; i++) {
                if (getEntryValues()[i].toString().equals(selectedTag)) {
                    return i;
                }
            }
            return -1;
        } catch (Exception ignored) {
            return -1;
        }
    }

    @SuppressWarnings("SameParameterValue")
    public void setColorList(int[] colorList) {
        this.colorList = colorList;
    }

    public void setImageList(int[] imageList) {
        this.imageList = imageList;
    }
}
