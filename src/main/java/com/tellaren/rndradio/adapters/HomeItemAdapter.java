/*
 * Shows home-screen entries (artists, moods, genres) in a RecyclerView, each as a cover image with
 * a title beneath it. The playlist type fixed at construction chooses both the fallback image and
 * how each title is produced, so one adapter instance serves a single category. RecyclerView calls
 * onCreateViewHolder to inflate home_item rows and onBindViewHolder to fill them through
 * MyViewHolder.bind. That bind loads the cover with Glide and forwards taps to the
 * OnItemClickListener. setHomeItems swaps the backing list without notifying the view.
 */
package com.tellaren.rndradio.adapters;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.animations.ClickScaleAnimator;
import com.tellaren.rndradio.beans.HomeItemBean;
import com.tellaren.rndradio.common.utilities.CommonVariables;
import com.tellaren.rndradio.common.utilities.StringUtilities;
import com.tellaren.rndradio.enums.PlaylistType;
import com.tellaren.rndradio.glide.BoundaryTransformation;
import com.tellaren.rndradio.interfaces.OnItemClickListener;
import com.tellaren.rndradio.singletons.GenresSingleton;
import com.tellaren.rndradio.singletons.MoodsSingleton;
import com.tellaren.rndradio.singletons.images.DiscoDefaultBitmapSingleton;
import com.tellaren.rndradio.singletons.images.ItemDefaultBitmapSingleton;
import com.tellaren.rndradio.singletons.images.NoteDefaultBitmapSingleton;

import java.util.List;

public class HomeItemAdapter extends RecyclerView.Adapter<HomeItemAdapter.MyViewHolder> {

    private final OnItemClickListener onItemClickListener;
    private final PlaylistType playlistType;
    /**
     * Not final so setHomeItems can swap it; a null list is reported by getItemCount as zero rows.
     */
    private List<HomeItemBean> homeItems;
    private final MainActivity mainActivity;
    /**
     * Fallback cover shared by every row: shown before and during a Glide load and whenever an
     * item has no image URL.
     */
    private final Drawable defaultDrawable;
    /**
     * Cover edge length in pixels, 150 dp converted once for the activity's display and passed to
     * Glide as the decode size.
     */
    private final int imageSize;

    public HomeItemAdapter(List<HomeItemBean> playlists, MainActivity mainActivity, PlaylistType playlistType, OnItemClickListener onItemClickListener){
        this.onItemClickListener = onItemClickListener;
        this.homeItems = playlists;
        this.mainActivity = mainActivity;
        this.imageSize = CommonVariables.dpToPx(150, mainActivity.getApplicationContext());
        this.playlistType = playlistType;
        // MOOD rows fall back to the note image, GENRE rows to the disco image, and every other
        // type, ARTIST included, to the generic item image.
        switch (playlistType){
            case MOOD:{
                defaultDrawable = NoteDefaultBitmapSingleton.getInstance(mainActivity.getApplicationContext()).getDrawable();
                break;
            }
            case GENRE:{
                defaultDrawable = DiscoDefaultBitmapSingleton.getInstance(mainActivity.getApplicationContext()).getDrawable();
                break;
            }
            default:{
                defaultDrawable = ItemDefaultBitmapSingleton.getInstance(mainActivity.getApplicationContext()).getDrawable();
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        // Any failure reading the size, such as a null list, is reported as an empty adapter
        // instead of crashing the layout pass.
        try {
            return homeItems.size();
        }catch(Exception e){
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder myViewHolder, int i) {
        myViewHolder.bind(homeItems.get(i), onItemClickListener);
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.home_item, viewGroup, false);
        return new MyViewHolder(v);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        final ImageView cover;
        private final TextView itemTextView;
        private final View view;

        MyViewHolder(View v) {
            super(v);
            this.view = v;
            cover = v.findViewById(R.id.homeItemImage);
            itemTextView = v.findViewById(R.id.homeItemTextView1);
        }

        void bind(final HomeItemBean homeItemBean, final OnItemClickListener listener) {
            String itemTitle;
            // ARTIST titles use the display name as it is, while MOOD and GENRE names are treated
            // as keys and translated through singletons loaded from the app assets; any other type
            // gets an empty title.
            switch (playlistType){
                case ARTIST:{
                    itemTitle = homeItemBean.getDisplayName();
                    break;
                }
                case MOOD:{
                    itemTitle = MoodsSingleton.getInstance(mainActivity.getAssets()).getLocalizedMood(homeItemBean.getDisplayName(), mainActivity.getApplicationContext());
                    break;
                }
                case GENRE:{
                    itemTitle = GenresSingleton.getInstance(mainActivity.getAssets()).getLocalizedGenre(homeItemBean.getDisplayName(), mainActivity.getApplicationContext());
                    break;
                }
                default:{
                    itemTitle = "";
                }
            }
            itemTitle = StringUtilities.capitalizeString(itemTitle);
            itemTextView.setText(StringUtilities.capitalizeString(itemTitle));
            // Lets the title wrap onto a second line and cuts it off after that.
            itemTextView.setSingleLine(false);
            itemTextView.setMaxLines(2);

            // Reset to the fallback first so a recycled holder does not keep showing the previous
            // item's cover while the new one is resolved.
            cover.setImageDrawable(defaultDrawable);
            if (homeItemBean.getImageUrl() == null) {
                // Cancels any Glide request still aimed at this recycled view so an earlier item's
                // image cannot arrive later, then reapplies the fallback because clearing releases
                // the view's current drawable.
                Glide.with(mainActivity.getApplicationContext()).clear(cover);
                cover.setImageDrawable(defaultDrawable);
            } else {
                // Decodes at imageSize square, center-cropped, then applies
                // BoundaryTransformation, showing the fallback as placeholder and cross-fading
                // once loaded.
                Glide.with(mainActivity.getApplicationContext())
                        .load(homeItemBean.getImageUrl())
                        .apply(new RequestOptions()
                                .override(imageSize, imageSize)
                                .centerCrop()
                                .placeholder(defaultDrawable)
                                .transform(new BoundaryTransformation()))
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(cover);
            }

            // Replaced on every bind so a tap always reports the item now in this holder; the
            // scale animation starts before the listener is called.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClickScaleAnimator.addAnimation(view);
                    listener.onItemClick(homeItemBean);
                }
            });
        }
    }

    /**
     * Replaces only the list reference; the RecyclerView does not redraw until the caller notifies
     * the adapter of the change.
     */
    public void setHomeItems(List<HomeItemBean> homeItems) {
        this.homeItems = homeItems;
    }
}
