/*
 * Builds the rows of a bottom-sheet menu list from MenuItemBean entries, each showing an icon and
 * a text. Rows are recycled through a ViewHolder kept in the row's tag, so each row is inflated
 * and looked up only once.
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
import com.tellaren.rndradio.beans.MenuItemBean;
import com.tellaren.rndradio.custom.views.CustomTextView;

import java.util.List;

public class BottomMenuAdapter extends ArrayAdapter<MenuItemBean> {
    /**
     * This is on the 0–255 scale, so 150 makes icons about 59% opaque.
     */
    private final static int IMAGE_ALPHA = 150;

    private List<MenuItemBean> menuItemBeans;
    private Context context;

    public BottomMenuAdapter(Context context, List<MenuItemBean> menuItemBeans) {
        // The base ArrayAdapter gets no list, so its own storage stays empty; getCount and getView
        // read menuItemBeans instead.
        super(context, R.layout.song_menu_item_layout);

        this.context = context;
        this.menuItemBeans = menuItemBeans;
    }

    @Override
    public int getCount() {
        // The row count comes from the list passed to the constructor.
        return menuItemBeans.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row;
        // A row is inflated only when there is no recycled view to reuse. Alpha is set once here,
        // because a recycled row keeps it.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.song_menu_item_layout, parent, false);

            ViewHolder viewHolder = new ViewHolder();

            viewHolder.imgView = row.findViewById(R.id.item_icon);
            // setImageAlpha exists from API 16. Older versions fall back to the int form of
            // setAlpha.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                viewHolder.imgView.setImageAlpha(IMAGE_ALPHA);
            } else {
                viewHolder.imgView.setAlpha(IMAGE_ALPHA);
            }
            viewHolder.titleView = (CustomTextView) row.findViewById(R.id.item_title);

            row.setTag(viewHolder);
        } else {
            row = convertView;
        }

        // A recycled row carries the holder set at inflation. Icon and title are reset on every
        // call so the row shows the current position, not the one it had before.
        ViewHolder holder = (ViewHolder) row.getTag();

        holder.imgView.setImageResource(menuItemBeans.get(position).getIconId());
        holder.titleView.setText(menuItemBeans.get(position).getText());

        return row;
    }

    static class ViewHolder
    {
        private ImageView imgView;
        private TextView titleView;
    }
}
