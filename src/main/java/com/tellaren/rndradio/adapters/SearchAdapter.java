/*
 * Drives the search results list in MainActivity, where each SearchBean is drawn by a layout
 * chosen from its SearchElementType: song, artist, label, tag or history. getItemViewType returns
 * the type's ordinal, onCreateViewHolder maps that ordinal to a layout, and MyViewHolder looks up
 * only the views that layout carries, so the same type must flow through all three for bind to
 * find its fields. Songs and artists load covers with Glide at different sizes and shapes; tags
 * and history show fixed drawables from HistoryBitmapsSingleton. changeElementList replaces the
 * results and needs onAttachedToRecyclerView to have run first.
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
import com.tellaren.rndradio.animations.ClickScaleAnimator;
import com.tellaren.rndradio.beans.SearchBean;
import com.tellaren.rndradio.common.utilities.CommonVariables;
import com.tellaren.rndradio.enums.SearchElementType;
import com.tellaren.rndradio.glide.BoundaryTransformation;
import com.tellaren.rndradio.glide.CircleTransformation;
import com.tellaren.rndradio.interfaces.OnSearchResultClickListener;
import com.tellaren.rndradio.singletons.images.HistoryBitmapsSingleton;

import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.MyViewHolder> {

    /**
     * Song cover edge in dp; artists use the larger BIG_IMAGE_SIZE_DP.
     */
    public static final int SMALL_IMAGE_SIZE_DP = 54;
    private static final int BIG_IMAGE_SIZE_DP = 64;
    private final int smallImageSizePx;
    private final int bigImageSizePx;
    private final Drawable songDrawable;
    private final Drawable artistDrawable;
    private final Drawable hashtagDrawable;
    private final Drawable historyDrawable;
    private final MainActivity mainActivity;
    private final OnSearchResultClickListener onSearchResultClickListener;
    private List<SearchBean> searchBeans;
    /**
     * Stored by onAttachedToRecyclerView and read by changeElementList; null before attachment.
     */
    private RecyclerView mRecyclerView;

    public SearchAdapter(List<SearchBean> searchBeans,
                         MainActivity mainActivity,
                         OnSearchResultClickListener onSearchResultClickListener) {
        this.mainActivity = mainActivity;
        this.onSearchResultClickListener = onSearchResultClickListener;
        this.searchBeans = searchBeans;
        this.smallImageSizePx = CommonVariables.dpToPx(SMALL_IMAGE_SIZE_DP, mainActivity.getApplicationContext());
        this.bigImageSizePx = CommonVariables.dpToPx(BIG_IMAGE_SIZE_DP, mainActivity.getApplicationContext());
        // All four drawables are fetched once here and shared by every row as placeholders or
        // fixed icons.
        songDrawable = HistoryBitmapsSingleton.getInstance(mainActivity.getApplicationContext()).getNoteDrawable();
        artistDrawable = HistoryBitmapsSingleton.getInstance(mainActivity.getApplicationContext()).getMicrophoneDrawable();
        hashtagDrawable = HistoryBitmapsSingleton.getInstance(mainActivity.getApplicationContext()).getHashtagDrawable();
        historyDrawable = HistoryBitmapsSingleton.getInstance(mainActivity.getApplicationContext()).getHistoryDrawable();
    }

    @Override
    public int getItemCount() {
        return searchBeans == null ? 0 : searchBeans.size();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        // viewType is the ordinal from getItemViewType; any value not matched below falls back to
        // the song layout.
        if (viewType == SearchElementType.SONG.ordinal()) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.search_result_song_item_layout, parent, false);
        } else if (viewType == SearchElementType.ARTIST.ordinal()) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.search_result_artist_item_layout, parent, false);
        } else if (viewType == SearchElementType.LABEL.ordinal()) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.search_result_title_item_layout, parent, false);
        } else if (viewType == SearchElementType.TAG.ordinal()) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.search_result_tag_item_layout, parent, false);
        } else if (viewType == SearchElementType.HISTORY.ordinal()) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.search_result_history_item_layout, parent, false);
        } else {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.search_result_song_item_layout, parent, false);
        }
        return new MyViewHolder(itemView, viewType);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        final SearchBean searchBean = searchBeans.get(position);
        holder.bind(searchBean, onSearchResultClickListener);
    }

    @Override
    public int getItemViewType(int position) {
        // A null list, an out-of-range position or a bean with no type throws here; such rows get
        // view type 0 instead of a crash.
        try {
            return searchBeans.get(position).getSearchElementType().ordinal();
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Clearing the pool drops holders built for the old results, so every row of the new list is
     * inflated and bound fresh; call only after the adapter is attached.
     */
    public void changeElementList(List<SearchBean> searchBeans) {
        this.searchBeans = searchBeans;
        mRecyclerView.getRecycledViewPool().clear();
        notifyDataSetChanged();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        private TextView firstLineTextView;
        private TextView secondLineTextView;
        private final View view;

        /**
         * type must be the ordinal used to inflate view. LABEL rows look up no views at all, and
         * only SONG rows get secondLineTextView, so bind must not touch fields the type lacks.
         */
        MyViewHolder(View view, int type) {
            super(view);
            this.view = view;
            if (type == SearchElementType.ARTIST.ordinal()
                    || type == SearchElementType.SONG.ordinal()
                    || type == SearchElementType.TAG.ordinal()
                    || type == SearchElementType.HISTORY.ordinal()) {
                firstLineTextView = view.findViewById(R.id.firstLine);
                image = view.findViewById(R.id.itemSongCover);
            }
            if (type == SearchElementType.SONG.ordinal()) {
                secondLineTextView = view.findViewById(R.id.secondLine);
            }
        }

        void bind(final SearchBean searchBean, final OnSearchResultClickListener listener) {
            int imageSize;
            // Chosen before the switch, but only the ARTIST and SONG cases use it: songs get the
            // note drawable, artists the microphone.
            Drawable placeholder = searchBean.getSearchElementType() == SearchElementType.SONG ? songDrawable : artistDrawable;
            switch (searchBean.getSearchElementType()) {
                case ARTIST:
                case SONG:
                    // Songs load at 54 dp with BoundaryTransformation, artists at 64 dp with
                    // CircleTransformation, both already converted to pixels in the constructor.
                    imageSize = searchBean.getSearchElementType() == SearchElementType.SONG ? smallImageSizePx : bigImageSizePx;
                    Glide.with(mainActivity.getApplicationContext())
                            .load(searchBean.getImageUrl())
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .apply(new RequestOptions()
                                    .override(imageSize, imageSize)
                                    .centerCrop()
                                    .placeholder(placeholder)
                                    .transform(searchBean.getSearchElementType() == SearchElementType.SONG ? new BoundaryTransformation()
                                            : new CircleTransformation()))
                            .into(image);
                    break;
                // Tag and history rows show a fixed icon and start no Glide load.
                case TAG:
                    image.setImageDrawable(hashtagDrawable);
                    break;
                case HISTORY:
                    image.setImageDrawable(historyDrawable);
                    break;
                // LABEL and any other type set no image.
                default:
                    break;
            }
            // Only SONG has a second line; ARTIST, TAG and HISTORY set just the first line, and
            // LABEL sets no text here.
            if (searchBean.getSearchElementType() == SearchElementType.SONG) {
                firstLineTextView.setText(searchBean.getText1());
                secondLineTextView.setText(searchBean.getText2());
            } else if (searchBean.getSearchElementType() == SearchElementType.ARTIST
                    || searchBean.getSearchElementType() == SearchElementType.TAG
                    || searchBean.getSearchElementType() == SearchElementType.HISTORY) {
                firstLineTextView.setText(searchBean.getText1());
            }
            // Rebuilt per bind so the listener receives this row's current bean; the listener runs
            // before the animation starts.
            this.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(searchBean);
                    ClickScaleAnimator.addAnimation(MyViewHolder.this.view);
                }
            });
        }
    }
}
