/*
 * Feeds a RecyclerView with one card per YoutubeVideoBean, each showing the video title and a
 * thumbnail loaded by Glide. The constructor resolves the placeholder drawable and a 150 dp
 * thumbnail size once, and every bind reuses them. onCreateViewHolder inflates
 * youtube_suggestion_item, and onBindViewHolder hands the bean at that position, plus the shared
 * click listener, to MyViewHolder.bind. A tap plays a brief shrink animation on the card and then
 * reports the bean to the listener.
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
import com.tellaren.rndradio.activities.SongInfoActivity;
import com.tellaren.rndradio.animations.ClickScaleAnimator;
import com.tellaren.rndradio.beans.YoutubeVideoBean;
import com.tellaren.rndradio.common.utilities.CommonVariables;
import com.tellaren.rndradio.glide.BoundaryTransformation;
import com.tellaren.rndradio.interfaces.OnYoutubeVideoClickListener;
import com.tellaren.rndradio.singletons.images.ItemDefaultBitmapSingleton;

import java.util.List;

public class YoutubeVideosAdapter extends RecyclerView.Adapter<YoutubeVideosAdapter.MyViewHolder> {

    private final List<YoutubeVideoBean> youtubeVideoBeans;
    private final SongInfoActivity songInfoActivity;
    private final Drawable defaultDrawable;
    private final int imageSize;
    private final OnYoutubeVideoClickListener onYoutubeVideoClickListener;

    /**
     * Inner, non-static holder so that bind can read the adapter's activity, placeholder and size;
     * it looks up the image and title views once per inflated layout and keeps them.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        final ImageView cover;
        private final TextView itemTextView;
        private final View view;

        MyViewHolder(View view) {
            super(view);
            this.view = view;
            this.cover = view.findViewById(R.id.homeItemImage);
            this.itemTextView = view.findViewById(R.id.homeItemTextView1);
        }

        /**
         * Binds the title and thumbnail of a video and sets its click listener
         *
         * @param youtubeVideoBean
         */
        void bind(final YoutubeVideoBean youtubeVideoBean, final OnYoutubeVideoClickListener listener) {
            this.itemTextView.setText(youtubeVideoBean.getTitle());
            // Loading with the application context ties the request to the app lifecycle rather
            // than the activity's; the image is resized to an imageSize square, center-cropped,
            // shown with the placeholder until ready and faded in.
            Glide.with(songInfoActivity.getApplicationContext())
                    .load(youtubeVideoBean.getImageUrl())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(new RequestOptions()
                            .override(imageSize, imageSize)
                            .centerCrop()
                            .placeholder(defaultDrawable)
                            .transform(new BoundaryTransformation()))
                    .into(cover);
            // Set on every bind because recycled holders are rebound to other positions; the new
            // listener replaces the old one and captures this bean.
            this.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClickScaleAnimator.addAnimation(view);
                    listener.onItemClick(youtubeVideoBean);
                }
            });
        }
    }

    public YoutubeVideosAdapter(List<YoutubeVideoBean> youtubeVideoBeans, SongInfoActivity songInfoActivity,
                                   OnYoutubeVideoClickListener onYoutubeVideoClickListener) {
        this.onYoutubeVideoClickListener = onYoutubeVideoClickListener;
        this.youtubeVideoBeans = youtubeVideoBeans;
        this.songInfoActivity = songInfoActivity;
        this.defaultDrawable = ItemDefaultBitmapSingleton.getInstance(songInfoActivity.getApplicationContext()).getOldMicrophoneDrawable();
        // 150 dp converted to pixels for this device, used as both the width and the height of the
        // thumbnail request.
        this.imageSize = CommonVariables.dpToPx(150, songInfoActivity.getApplicationContext());
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty, so no binding is attempted.
        return (youtubeVideoBeans == null) ? 0 : youtubeVideoBeans.size();
    }


    @Override
    public void onBindViewHolder(YoutubeVideosAdapter.MyViewHolder holder, int position) {
        holder.bind(youtubeVideoBeans.get(position), onYoutubeVideoClickListener);
    }

    @Override
    public YoutubeVideosAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.youtube_suggestion_item, parent, false);
        return new YoutubeVideosAdapter.MyViewHolder(view);
    }

}
