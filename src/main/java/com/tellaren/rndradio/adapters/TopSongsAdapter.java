/*
 * RecyclerView adapter for chart entries. Each row shows a numbered title, the artist, a cover and
 * a menu button. A row click sends the SongChartBean to the listener. The menu button opens a
 * bottom sheet through MenuBottomSheetHandler, naming this adapter's "menuItemClick" as the
 * callback with the listener and bean as parameters. menuItemClick maps the chosen label to
 * playing the song or to opening SongInfoActivity with song or artist details. changeSongList
 * swaps the list, chart type and listener in place; LASTFM_ARTISTS rows hide the menu button.
 */
package com.tellaren.rndradio.adapters;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.activities.SongInfoActivity;
import com.tellaren.rndradio.animations.ClickScaleAnimator;
import com.tellaren.rndradio.beans.MenuItemBean;
import com.tellaren.rndradio.beans.SongChartBean;
import com.tellaren.rndradio.common.utilities.CommonVariables;
import com.tellaren.rndradio.enums.ChartType;
import com.tellaren.rndradio.glide.BoundaryTransformation;
import com.tellaren.rndradio.handlers.MenuBottomSheetHandler;
import com.tellaren.rndradio.interfaces.OnItemClickListener;
import com.tellaren.rndradio.layout.SelectableBackgroundApplier;
import com.tellaren.rndradio.singletons.images.ItemDefaultBitmapSingleton;

import java.util.Arrays;
import java.util.List;

/**
 * Adapter used to show song charts or last.fm top artists
 */
public class TopSongsAdapter extends RecyclerView.Adapter<TopSongsAdapter.MyViewHolder> {

    /**
     * Replaced by changeSongList. A null list gives zero rows.
     */
    private List<SongChartBean> songList;
    private OnItemClickListener onItemClickListener;
    private ChartType chartType;
    private final int imageSizePx;
    private static final int IMAGE_SIZE_DP = 54;
    private final Drawable defaultDrawable;
    private final MainActivity mainActivity;

    public TopSongsAdapter(List<SongChartBean> songList, MainActivity mainActivity,
                           ChartType chartType, OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
        this.songList = songList;
        this.chartType = chartType;
        this.imageSizePx = CommonVariables.dpToPx(IMAGE_SIZE_DP, mainActivity.getApplicationContext());
        this.defaultDrawable = ItemDefaultBitmapSingleton.getInstance(mainActivity.getApplicationContext()).getDrawable();
        this.mainActivity = mainActivity;
    }

    @Override
    public int getItemCount() {
        if (songList != null) {
            return songList.size();
        }
        return 0;
    }

    @Override
    public TopSongsAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.top_song_item_layout, parent, false);
        return new TopSongsAdapter.MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TopSongsAdapter.MyViewHolder holder, final int position) {
        try {
            // Any exception while binding is dropped, and the row keeps whatever it showed before.
            holder.bind(songList.get(position), onItemClickListener, position);
        } catch (Exception ignored) {
        }
    }

    /**
     * Does not call notifyDataSetChanged, so the new data appears only when something else
     * refreshes the list.
     */
    public void changeSongList(List<SongChartBean> songList, ChartType chartType, OnItemClickListener onItemClickListener) {
        this.songList = songList;
        this.chartType = chartType;
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * params is read as [listener, bean, chosen label]. The first two match the list built in the
     * menu button's click handler.
     */
    public void menuItemClick(List<Object> params) {
        OnItemClickListener onItemClickListener = (OnItemClickListener) params.get(0);
        SongChartBean songChartBean = (SongChartBean) params.get(1);
        String menuItem = (String) params.get(2);

        // Labels are compared with the app's string resources; a label that matches none of them
        // does nothing.
        if (menuItem.equals(mainActivity.getString(R.string.playSong))) {
            onItemClickListener.onItemClick(songChartBean);
        } else if (menuItem.equals(mainActivity.getString((R.string.showSongInfo)))) {
            showSongInfo(songChartBean, false);
        } else if (menuItem.equals(mainActivity.getString((R.string.showArtistInfo)))) {
            showSongInfo(songChartBean, true);
        }
    }

    /**
     * Builds the SongInfoActivity intent. Artist is always sent; song and, for some chart types,
     * songUrl are added only when showArtistOnly is false.
     */
    private void showSongInfo(SongChartBean songChartBean, boolean showArtistOnly) {
        Intent intent = new Intent(mainActivity.getApplicationContext(), SongInfoActivity.class);
        intent.putExtra("artist", songChartBean.getArtist());

        if (!showArtistOnly) {
            intent.putExtra("song", songChartBean.getSong());
            // The bean's link is sent as songUrl only for these five chart types.
            if ((chartType == ChartType.SOUNDCLOUD || chartType == ChartType.FANBURST) || chartType == ChartType.SHUFFLY_MUSIC || chartType == ChartType.JAMENDO || chartType == ChartType.AUDIUS) {
                intent.putExtra("songUrl", songChartBean.getLink());
            }
        }
        if (songChartBean.getImageUrl() != null) {
            intent.putExtra("imageUrl", songChartBean.getImageUrl());
        }

        DisplayMetrics metrics = new DisplayMetrics();
        mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Half the screen height in pixels is passed as the drawing start location; for example, a
        // 1920-pixel-tall display gives 960.
        intent.putExtra("arg_drawing_start_location", metrics.heightPixels / 2);
        mainActivity.startActivity(intent);
        // The new activity slides in, and 0 means no exit animation for this one.
        mainActivity.overridePendingTransition(R.anim.activity_slide, 0);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        final ImageView cover;
        private final View view;
        private final TextView firstLineTextView;
        private final TextView secondLineTextView;
        private final ImageButton menuButton;
        /**
         * Gravity and line limits are read from the inflated layout, so bind can restore them
         * after an artist-less item has changed them.
         */
        private final int firstLineGravity;
        private final int firstLineMinLines;
        private final int firstLineMaxLines;

        MyViewHolder(View view) {
            super(view);
            this.view = view;
            cover = view.findViewById(R.id.itemSongCover);
            firstLineTextView = view.findViewById(R.id.firstLine);
            secondLineTextView = view.findViewById(R.id.secondLine);
            menuButton = view.findViewById(R.id.menuImageButton);
            firstLineGravity = firstLineTextView.getGravity();
            firstLineMinLines = firstLineTextView.getMinLines();
            firstLineMaxLines = firstLineTextView.getMaxLines();

            // Holders are set up using the chart type that is current when they are created; the
            // menu visibility is updated again on every bind.
            if (chartType == ChartType.LASTFM_ARTISTS) {
                menuButton.setVisibility(View.GONE);
            }
            SelectableBackgroundApplier.apply(menuButton, mainActivity);
        }

        void bind(final SongChartBean songChartBean, final OnItemClickListener onItemClickListener, int position) {
            // Visibility is set both ways, because holders created under one chart type are reused
            // after changeSongList switches types.
            menuButton.setVisibility(chartType == ChartType.LASTFM_ARTISTS ? View.GONE : View.VISIBLE);
            // With no artist, the song text fills two centered lines with no index number, and the
            // second line is hidden.
            if (songChartBean.getArtist() == null || songChartBean.getArtist().trim().equals("")) {
                firstLineTextView.setSingleLine(false);
                firstLineTextView.setMaxLines(2);
                firstLineTextView.setLines(2);
                firstLineTextView.setGravity(Gravity.CENTER_VERTICAL);
                firstLineTextView.setText(songChartBean.getSong());
                secondLineTextView.setVisibility(View.GONE);
            } else {
                firstLineTextView.setMinLines(firstLineMinLines);
                firstLineTextView.setMaxLines(firstLineMaxLines);
                firstLineTextView.setGravity(firstLineGravity);
                // The index is 1-based; for example, position 0 shows "1. Song".
                firstLineTextView.setText((position + 1) + ". " + songChartBean.getSong());
                secondLineTextView.setText(songChartBean.getArtist());
                secondLineTextView.setVisibility(View.VISIBLE);
            }
            // Unlike the other adapters, this load keeps Glide's default caching.
            Glide.with(mainActivity.getApplicationContext()).load(songChartBean.getImageUrl())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(new RequestOptions()
                            .override(imageSizePx, imageSizePx)
                            .centerCrop().placeholder(defaultDrawable)
                            .transform(new BoundaryTransformation()))
                    .into(cover);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClickListener.onItemClick(songChartBean);
                    // The listener is called before the click animation is added to the row.
                    ClickScaleAnimator.addAnimation(MyViewHolder.this.view);
                }
            });

            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener is read from the adapter field at click time, so it reflects
                    // changeSongList. The bean is the one captured at bind.
                    MenuBottomSheetHandler.showMenu(mainActivity, MenuItemBean.generateChartSongMenu(mainActivity.getApplicationContext()), TopSongsAdapter.this, "menuItemClick", Arrays.asList(new Object[]{TopSongsAdapter.this.onItemClickListener, songChartBean}));
                }
            });
        }
    }
}
