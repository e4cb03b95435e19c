/*
 * Fills a ListView with rows from item_layout, each an icon and a title taken from a Model. It
 * uses the view-holder pattern: getView inflates a row and caches its child views in a ViewHolder
 * stored as the row's tag, and later calls reuse both.
 */
package com.tellaren.rndradio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.tellaren.rndradio.R;
import com.tellaren.rndradio.beans.Model;
import com.tellaren.rndradio.custom.views.CustomTextView;

import java.util.ArrayList;

public class ListViewAdapter extends ArrayAdapter<Model> {

    private final Context context;
    /**
     * The same list handed to ArrayAdapter, so positions in getView match the items the superclass
     * counts.
     */
    private final ArrayList<Model> modelsArrayList;

    public ListViewAdapter(Context context, ArrayList<Model> modelsArrayList) {
        super(context, R.layout.item_layout, modelsArrayList);
        this.context = context;
        this.modelsArrayList = modelsArrayList;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Inflate a new row only when there is no recycled one to reuse
        if (convertView == null){
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_layout, parent, false);
            ViewHolder newHolder = new ViewHolder();
            newHolder.imgView = convertView.findViewById(R.id.item_icon);
            // The layout's title view is a CustomTextView, but the holder only uses it through
            // TextView methods.
            newHolder.titleView = (CustomTextView) convertView.findViewById(R.id.item_title);
            convertView.setTag(newHolder);
        }
        // Every row reaching this line, new or recycled, carries the ViewHolder tag set when it
        // was inflated here.
        ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.imgView.setImageResource(modelsArrayList.get(position).getIcon());
        holder.titleView.setText(modelsArrayList.get(position).getTitle());
        return convertView;
    }

    static class ViewHolder {
        private ImageView imgView;
        private TextView titleView;
    }

}
