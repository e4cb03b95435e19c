/*
 * Shows a list of drawable resource ids as clickable images in a RecyclerView. Clicking a row
 * passes that row's resource id to the shared OnItemClickListener.
 */
package com.tellaren.rndradio.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.tellaren.rndradio.R;
import com.tellaren.rndradio.interfaces.OnItemClickListener;

import java.util.List;

public class ChartChoiceAdapter extends RecyclerView.Adapter<ChartChoiceAdapter.MyViewHolder> {
    private final OnItemClickListener onItemClickListener;
    /**
     * Each entry is a drawable resource id, used both as the image and as the value reported on
     * click.
     */
    private final List<Integer> resourceList;

    public ChartChoiceAdapter(List<Integer> resourceList, OnItemClickListener onItemClickListener) {
        super();
        this.onItemClickListener = onItemClickListener;
        this.resourceList = resourceList;
    }

    @Override
    public int getItemCount() {
        return resourceList.size();
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        holder.bind(resourceList.get(position), onItemClickListener);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chart_choice_item_layout, parent, false);

        return new MyViewHolder(view);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        final ImageView cover;

        private final View view;

        MyViewHolder(View view) {
            super(view);
            this.view = view;
            cover = view.findViewById(R.id.chartChoiceImageView);
        }

        /**
         * The click listener is replaced on every bind, so a recycled holder reports the id of the
         * item it currently shows. The image tag holds the same id.
         */
        void bind(final Integer resourceId, final OnItemClickListener listener) {

            cover.setImageResource(resourceId);
            cover.setTag(resourceId);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(resourceId);
                }
            });
        }
    }
}
