/*
 * Shows each SongActionBean as a list row with a dimmed icon and a title. Rows are read from
 * songActionList and not from ArrayAdapter's own storage, which is why getCount is overridden.
 * Inflated rows are reused through a ViewHolder stored in the view's tag.
 */
package com.tellaren.rndradio.adapters;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellaren.rndradio.R;
import com.tellaren.rndradio.beans.SongActionBean;
import com.tellaren.rndradio.custom.views.CustomTextView;

import java.util.List;

/**
 * Adapter used to show song options
 */
public class SongMenuAdapter extends ArrayAdapter<String> {

    /**
     * Alpha on the 0–255 scale. It is applied to the icon once, when a row view is first created.
     */
    private static final int IMAGE_ALPHA = 150;
    private final Context context;
    private final List<SongActionBean> songActionList;

    public SongMenuAdapter(Context context, List<SongActionBean> songActionList) {
        // No items are given to the super constructor, so getCount and getView read songActionList
        // instead.
        super(context, R.layout.song_menu_item_layout);
        this.context = context;
        this.songActionList = songActionList;
    }

    @Override
    public int getCount() {
        return songActionList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // one row in the listview
        ViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService
                            (Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.song_menu_item_layout, parent, false);

            // init the view holder
            viewHolder = new ViewHolder();
            viewHolder.imgView = convertView.findViewById(R.id.item_icon);
            // setImageAlpha exists only from API 16. Older devices fall back to setAlpha(int).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                viewHolder.imgView.setImageAlpha(IMAGE_ALPHA);
            } else {
                viewHolder.imgView.setAlpha(IMAGE_ALPHA);
            }
            viewHolder.titleView = (CustomTextView) convertView.findViewById(R.id.item_title);
            // Storing the holder on the view lets a recycled convertView skip the findViewById
            // lookups.
            convertView.setTag(viewHolder);
        }

        // fill data
        viewHolder = (ViewHolder) convertView.getTag();
        // Icon and text are set on every call, because a recycled row still shows its previous
        // item.
        viewHolder.imgView.setImageResource(songActionList.get(position).getIconResourceId());
        viewHolder.titleView.setText(songActionList.get(position).getButtonText());

        return convertView;
    }

    static class ViewHolder {
        private ImageView imgView;
        private TextView titleView;
    }
}
