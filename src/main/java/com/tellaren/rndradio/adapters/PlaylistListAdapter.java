/*
 * Shows playlists as rows in a MainActivity list: each PlaylistBean becomes a
 * playlist_list_item_layout row with its name and a Glide-loaded cover, and a tap passes the bean
 * to OnPlaylistClickListener. The list reference is fixed at construction, so content changes must
 * come through the same List object plus an adapter notify. The image size (54 dp) and the
 * placeholder drawable from HistoryBitmapsSingleton are computed once and reused by every row.
 */
package com.tellaren.rndradio.adapters;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.beans.PlaylistBean;
import com.tellaren.rndradio.common.utilities.CommonVariables;
import com.tellaren.rndradio.glide.BoundaryTransformation;
import com.tellaren.rndradio.interfaces.OnPlaylistClickListener;
import com.tellaren.rndradio.singletons.images.HistoryBitmapsSingleton;

import java.util.List;

public class PlaylistListAdapter extends RecyclerView.Adapter<PlaylistListAdapter.MyViewHolder> {

    private final Drawable defaultDrawable;
    private final int imageSize;
    private final MainActivity mainActivity;
    private final OnPlaylistClickListener onPlaylistClickListener;
    /**
     * Final: the adapter never swaps lists; it reads whatever the caller's list holds when
     * RecyclerView asks.
     */
    private final List<PlaylistBean> playlistBeans;

    public PlaylistListAdapter(List<PlaylistBean> playlistBeans, MainActivity mainActivity, OnPlaylistClickListener onPlaylistClickListener) {
        this.onPlaylistClickListener = onPlaylistClickListener;
        this.playlistBeans = playlistBeans;
        this.mainActivity = mainActivity;

        // 54 dp in pixels, used as both width and height in Glide's override.
        imageSize = CommonVariables.dpToPx(54, mainActivity.getApplicationContext());
        defaultDrawable = HistoryBitmapsSingleton.getInstance(mainActivity.getApplicationContext()).getPlaylistDrawable();
    }

    @Override
    public int getItemCount() {
        // size() on a null list throws; that case is reported as zero rows.
        try {
            return playlistBeans.size();
        } catch (Exception ignored) {
            return 0;
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView =  LayoutInflater.from(parent.getContext())
                .inflate(R.layout.playlist_list_item_layout, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        final PlaylistBean playlistBean = playlistBeans.get(position);
        holder.bind(playlistBean, onPlaylistClickListener);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;
        final TextView textView;
        private final View view;

        MyViewHolder(View view) {
            super(view);
            this.view = view;
            imageView = view.findViewById(R.id.itemSongCover);
            textView = view.findViewById(R.id.firstLine);
        }

        /**
         * Only the name, the image and the click listener are set; the Glide request into the
         * reused ImageView replaces any earlier request on that view.
         */
        void bind(final PlaylistBean playlistBean, final OnPlaylistClickListener onPlaylistClickListener) {
            textView.setText(playlistBean.getName());

            // The placeholder shows until the cover loads; the image is center-cropped to the
            // square and then passed through BoundaryTransformation.
            Glide.with(mainActivity.getApplicationContext())
                    .load(playlistBean.getImageUrl())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(new RequestOptions()
                            .override(imageSize, imageSize)
                            .centerCrop()
                            .placeholder(defaultDrawable)
                            .transform(new BoundaryTransformation()))
                    .into(imageView);

            // A new listener per bind captures this row's current bean rather than one from an
            // earlier bind.
            this.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onPlaylistClickListener.onItemClick(playlistBean);
                }
            });
        }
    }
}
