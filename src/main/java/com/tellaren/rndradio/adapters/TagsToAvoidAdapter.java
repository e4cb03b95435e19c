/*
 * Shows tag names in simple list rows. Rows whose toCheck flag is false are dimmed to 20% alpha;
 * the others are shown at full alpha. tags and toCheck are parallel arrays indexed by position,
 * and getCount reads tags.length, so toCheck must be at least as long as tags. The setters replace
 * the arrays without refreshing the list.
 */
package com.tellaren.rndradio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;

import java.util.Arrays;

/**
 * Adapter which shows available tags to avoid
 */
public class TagsToAvoidAdapter extends ArrayAdapter<String> {

    private final Context context;
    private String[] tags;
    private boolean[] toCheck;

    static class ViewHolder {
        TextView textView;
    }

    public TagsToAvoidAdapter(Context context, String[] tags, boolean[] toCheck) {
        // The super constructor gets a fixed-size list view of the first array, which setTags
        // never updates; getCount and getView read the fields instead.
        super(context, android.R.layout.simple_list_item_1, Arrays.asList(tags));
        this.context = context;
        this.tags = tags;
        this.toCheck = toCheck;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService
                            (Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);

            // init the view holder
            viewHolder = new ViewHolder();
            viewHolder.textView = convertView.findViewById(android.R.id.text1);
            convertView.setTag(viewHolder);
        }

        // fill data
        viewHolder = (ViewHolder) convertView.getTag();
        viewHolder.textView.setText(tags[position]);
        // Both branches set alpha, so a recycled row does not keep the previous tag's dimming.
        // ViewHelper comes from the NineOldAndroids library.
        if (!toCheck[position]) {
            ViewHelper.setAlpha(viewHolder.textView, 0.2f);
        } else {
            ViewHelper.setAlpha(viewHolder.textView, 1.0f);
        }
        return convertView;
    }

    @Override
    public int getCount() {
        return tags.length;
    }

    public void setTags(String[] tags) {
        this.tags = tags;
    }

    public void setToCheck(boolean[] toCheck) {
        this.toCheck = toCheck;
    }

}
