/*
 * Array adapter for a single-choice preference list: each theme_list_row shows a label from tags,
 * a check on the row at selectedIndex, and an icon filled either with a color or with an image
 * resource. Rows are reused through a ViewHolder kept in the view's tag, and the icon source is
 * set through setColorList or setImageList.
 */
package com.tellaren.rndradio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.tellaren.rndradio.R;

public class PreferenceListAdapter extends ArrayAdapter<CharSequence> {

    /**
     * Fixed at construction; the row at this index is the only one drawn checked.
     */
    private final int selectedIndex;
    private final Context context;
    private final CharSequence[] tags;
    private int[] colorList = null;
    private int[] imageList = null;

    public PreferenceListAdapter(Context context, CharSequence[] tags, int selectedIndex) {
        super(context, R.layout.theme_list_row, tags);
        this.context = context;
        this.tags = tags;
        this.selectedIndex = selectedIndex;
    }

    public void setColorList(int[] colorList) {
        this.colorList = colorList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuse views
        if (convertView == null) {
            // Inflation and view lookups happen only for new rows; reused rows get their holder
            // back from the tag.
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.theme_list_row, parent,
                    false);
            // Configure view holder
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.textView = convertView
                    .findViewById(android.R.id.text1);
            viewHolder.imageView = convertView.findViewById(R.id.icon);

            convertView.setTag(viewHolder);
        }

        // Fill data
        ViewHolder holder = (ViewHolder) convertView.getTag();

        holder.textView.setText(tags[position]);

        // Both branches are needed because a reused row may still be checked from another
        // position.
        if (selectedIndex == position) {
            holder.textView.setChecked(true);
        } else {
            holder.textView.setChecked(false);
        }

        // colorList wins when both are set; each array is indexed by position, so it needs at
        // least as many entries as tags. With neither set, the icon keeps whatever it already
        // shows.
        if (colorList != null) {
            holder.imageView.setBackgroundColor(colorList[position]);
        } else if (imageList != null) {
            holder.imageView.setImageResource(imageList[position]);
        }

        return convertView;

    }

    public void setImageList(int[] imageList) {
        this.imageList = imageList;
    }

    static class ViewHolder {
        CheckedTextView textView;
        ImageView imageView;
    }
}
