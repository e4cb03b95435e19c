/*
 * Lists SongInfo items with two text lines and a cover loaded by Glide. Saved songs show artist
 * and song; every other ShowSongsType shows the social user and title. A row's delete control
 * fades the row out. When the fade ends, the song is removed from the list given to the
 * constructor, the list is refreshed, and the song is removed from storage on a new thread:
 * through SongUtilites for SAVED_SONGS, and through SongVotesSingleton with DISLIKE otherwise. The
 * list is also passed to ArrayAdapter, so removing from it changes what the adapter shows.
 */
package com.tellaren.rndradio.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.tellaren.rndradio.R;
import com.tellaren.rndradio.beans.SongInfo;
import com.tellaren.rndradio.common.utilities.CommonVariables;
import com.tellaren.rndradio.enums.ShowSongsType;
import com.tellaren.rndradio.enums.SongVote;
import com.tellaren.rndradio.glide.BoundaryTransformation;
import com.tellaren.rndradio.handlers.preferences.SongUtilites;
import com.tellaren.rndradio.singletons.SongVotesSingleton;
import com.tellaren.rndradio.singletons.images.ItemDefaultBitmapSingleton;

import java.util.List;

/**
 * Adapter for saved or upvoted songs
 */
public class SongsAdapter extends ArrayAdapter<SongInfo> {

    private final List<SongInfo> songsArrayList;
    private final Context context;
    private final ShowSongsType showSongsType;
    /**
     * Square cover size in pixels, derived from 42 dp.
     */
    private final int imageSize;
    private static final int IMAGE_SIZE_DP = 42;
    /**
     * Fade length in milliseconds for a deleted row.
     */
    private static final int DELETE_ANIMATION_DURATION = 250;
    private final Drawable defaultDrawable;

    public SongsAdapter(Context context, List<SongInfo> songsArrayList, ShowSongsType showSongsType) {
        super(context, R.layout.song_item_layout, songsArrayList);
        this.songsArrayList = songsArrayList;
        this.context = context;
        this.showSongsType = showSongsType;
        this.imageSize = CommonVariables.dpToPx((IMAGE_SIZE_DP), context);
        defaultDrawable = ItemDefaultBitmapSingleton.getInstance(context).getDrawable();
    }

    static class ViewHolder {
        TextView firstLine;
        TextView secondLine;
        ImageView itemSongCover;
        private LinearLayout deleteWrapper;
        private RelativeLayout relativeLayout;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // one row in the listview
        ViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService
                            (Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.song_item_layout, parent, false);

            // init the view holder
            viewHolder = new ViewHolder();
            viewHolder.firstLine = convertView.findViewById(R.id.firstLine);
            viewHolder.secondLine = convertView.findViewById(R.id.secondLine);
            viewHolder.relativeLayout = convertView.findViewById(R.id.savedSongItemLayout);
            viewHolder.deleteWrapper = convertView.findViewById(R.id.deleteWrapper);
            viewHolder.itemSongCover = convertView.findViewById(R.id.itemSongCover);
            convertView.setTag(viewHolder);
        }

        // fill data
        viewHolder = (ViewHolder) convertView.getTag();
        // A final copy so the anonymous click listener can reach this row's holder.
        final ViewHolder tmpViewHolder = viewHolder;
        if (showSongsType == ShowSongsType.SAVED_SONGS) {
            viewHolder.firstLine.setText(songsArrayList.get(position).getArtist());
            viewHolder.secondLine.setText(songsArrayList.get(position).getSong());
        } else {
            viewHolder.firstLine.setText(songsArrayList.get(position).getSocialUser());
            viewHolder.secondLine.setText(songsArrayList.get(position).getSocialTitle());
        }

        viewHolder.deleteWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is captured at bind time, but the song is read from the list when
                // the click happens.
                final SongInfo song = songsArrayList.get(position);
                AlphaAnimation alpha = new AlphaAnimation(1.0F, 0.0F);
                alpha.setDuration(DELETE_ANIMATION_DURATION);
                // setFillAfter keeps the row invisible after the fade, until notifyDataSetChanged
                // rebinds the views.
                alpha.setFillAfter(true);
                alpha.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        try {
                            // The links string is split on spaces and its first token is used as
                            // the storage key; for example, "a b" gives "a".
                            final String
                                    songUrl =
                                    song.getLinks().split(" ")[0];
                            // remove returns false if the song is already gone, for example after
                            // a second tap during the fade, so storage removal is not repeated.
                            if (!songsArrayList.remove(song)) {
                                return;
                            }
                            // The list refreshes at once; the storage removal runs on the
                            // background thread.
                            notifyDataSetChanged();
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    if (showSongsType == ShowSongsType.SAVED_SONGS) {
                                        SongUtilites.removeSong(context, songUrl);
                                    } else {
                                        SongVotesSingleton.getInstance(context)
                                                .removeSong(songUrl, SongVote.DISLIKE, context);
                                    }
                                }
                            });
                            thread.start();
                        } catch (Exception ignored) {
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                });
                ScaleAnimation scale = new ScaleAnimation(1.0F, 1.0F, 1.0F, 0.0F);
                scale.setFillAfter(true);
                scale.setDuration(DELETE_ANIMATION_DURATION);
                AnimationSet swipeAnimSet = new AnimationSet(true);
                swipeAnimSet.addAnimation(alpha);
                // The animation runs on the row's layout, and the alpha animation's listener
                // starts the deletion when it ends.
                tmpViewHolder.relativeLayout.startAnimation(swipeAnimSet);
            }
        });

        viewHolder.deleteWrapper.setClickable(true);

        // The cover is reloaded on every getView with disk and memory caching off. The placeholder
        // shows during loading, including on recycled rows.
        Glide.with(context).load(songsArrayList.get(position).getImageUrl())
                .transition(DrawableTransitionOptions.withCrossFade())
                .apply(new RequestOptions()
                        .override(imageSize, imageSize)
                        .centerCrop().placeholder(defaultDrawable)
                        .transform(new BoundaryTransformation())
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true))
                .into(viewHolder.itemSongCover);

        return convertView;
    }
}
