/*
 * Binds playlist cards in a RecyclerView for PlaylistActivity: each row shows the playlist name,
 * its song count in a CircleTextView, an update badge and a cover loaded with Glide.
 * onBindViewHolder hands each PlaylistBean and the shared click listener to MyViewHolder.bind,
 * which resets the reused row before filling it. The cover size (150 dp in pixels) and the default
 * drawable are computed once in the constructor and shared by every holder. Clicks and long clicks
 * are forwarded to OnPlaylistActivityClickListener with the bound bean.
 */
package com.tellaren.rndradio.adapters;

import android.graphics.PorterDuff;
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
import com.tellaren.rndradio.activities.PlaylistActivity;
import com.tellaren.rndradio.animations.ClickScaleAnimator;
import com.tellaren.rndradio.beans.PlaylistBean;
import com.tellaren.rndradio.common.utilities.CommonVariables;
import com.tellaren.rndradio.custom.views.CircleTextView;
import com.tellaren.rndradio.glide.BoundaryTransformation;
import com.tellaren.rndradio.interfaces.OnPlaylistActivityClickListener;
import com.tellaren.rndradio.singletons.images.NoteDefaultBitmapSingleton;

import java.util.List;

public class PlaylistItemAdapter extends RecyclerView.Adapter<PlaylistItemAdapter.MyViewHolder> {

    /**
     * Not final, so setPlaylistBeans can swap it; it may be null, which getItemCount reports as
     * zero rows.
     */
    private List<PlaylistBean> playlistBeans;
    private final Drawable defaultDrawable;
    /**
     * Cover edge in pixels, passed to Glide's override so every cover is decoded at this square
     * size.
     */
    private final int imageSize;
    private final PlaylistActivity playlistActivity;
    private final OnPlaylistActivityClickListener onPlaylistActivityClickListener;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        final ImageView cover;
        private final ImageView updateImageView;
        private final TextView h1TextView;
        private final CircleTextView circleTextView;
        private final View view;

        MyViewHolder(View view) {
            super(view);
            this.view = view;
            cover = view.findViewById(R.id.homeItemImage);
            h1TextView = view.findViewById(R.id.homeItemTextView1);
            updateImageView = view.findViewById(R.id.updatedLogo);
            circleTextView = view.findViewById(R.id.circleTextView);
        }

        /**
         * Every visible field is set on each bind, because holders are reused and would otherwise
         * keep the previous playlist's text, badge or image.
         */
        void bind(final PlaylistBean playlistBean, final OnPlaylistActivityClickListener onPlaylistActivityClickListener) {
            h1TextView.setText(playlistBean.getName());
            // Set first so a recycled card does not show the earlier playlist's cover while the
            // new image loads.
            cover.setImageDrawable(defaultDrawable);
            // Concatenated with an empty string so setText gets text; passing the int alone would
            // make TextView look it up as a string resource id.
            circleTextView.setText("" + playlistBean.getNumberOfSongs());
            if (playlistBean.isUpdated()) {
                updateImageView.setVisibility(View.VISIBLE);
                updateImageView.setColorFilter(-256, PorterDuff.Mode.SRC_IN);
            } else {
                // INVISIBLE rather than GONE keeps the badge's space, so the card layout does not
                // shift between updated and other playlists.
                updateImageView.setVisibility(View.INVISIBLE);
            }
            // With no URL, any earlier Glide request on the card is cleared and the card keeps the
            // default drawable.
            if (playlistBean.getImageUrl() == null) {
                Glide.with(playlistActivity.getApplicationContext()).clear(cover);
                cover.setImageDrawable(defaultDrawable);
            } else {
                Glide.with(playlistActivity.getApplicationContext())
                        .load(playlistBean.getImageUrl())
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .apply(new RequestOptions()
                                .override(imageSize, imageSize)
                                .centerCrop()
                                .placeholder(defaultDrawable)
                                .transform(new BoundaryTransformation()))
                        .into(cover);

            }
            this.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ClickScaleAnimator.addAnimation(MyViewHolder.this.view);
                    onPlaylistActivityClickListener.onItemClick(playlistBean);
                }
            });
            // Returning true consumes the long press, so the plain click listener does not also
            // fire.
            this.view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    onPlaylistActivityClickListener.onLongItemClick(playlistBean);
                    return true;
                }
            });
        }
    }

    public PlaylistItemAdapter(List<PlaylistBean> playlistBeans, PlaylistActivity playlistActivity, OnPlaylistActivityClickListener onPlaylistActivityClickListener) {
        this.playlistBeans = playlistBeans;
        this.playlistActivity = playlistActivity;

        this.onPlaylistActivityClickListener = onPlaylistActivityClickListener;

        // 150 dp converted to pixels for this device through CommonVariables.dpToPx.
        imageSize = CommonVariables.dpToPx(150, playlistActivity.getApplicationContext());

        defaultDrawable = NoteDefaultBitmapSingleton.getInstance(playlistActivity.getApplicationContext()).getDrawable();
    }

    @Override
    public int getItemCount() {
        // size() on a null list throws; the catch turns that into zero rows.
        try {
            return playlistBeans.size();
        } catch (Exception ignored) {
            return 0;
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView =  LayoutInflater.from(parent.getContext())
                .inflate(R.layout.playlist_item, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        final PlaylistBean playlistBean = playlistBeans.get(position);
        holder.bind(playlistBean, onPlaylistActivityClickListener);
    }

    /**
     * Only replaces the reference; the caller has to notify the adapter afterwards for the visible
     * rows to change.
     */
    public void setPlaylistBeans(List<PlaylistBean> playlistBeans) {
        this.playlistBeans = playlistBeans;
    }
}
