/*
 * Shows recently played entries in a RecyclerView, each row holding a cover, a small type icon and
 * two text lines. Each LatestElementBean is shown as one of three kinds, decided in
 * MyViewHolder.bind: a button leading to more playlists, a CHART playlist, or a single song, local
 * or remote. The constructor fixes the fallback cover and the decode size shared by all rows. Rows
 * are inflated from last_song_item and taps go to the OnLatestItemClickListener with the bound
 * element. setLatestElementList swaps the backing list without notifying the view.
 */
package com.tellaren.rndradio.adapters;

import android.graphics.Color;
import android.graphics.PorterDuff;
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
import com.tellaren.rndradio.beans.LatestElementBean;
import com.tellaren.rndradio.beans.PlaylistBean;
import com.tellaren.rndradio.beans.SongInfo;
import com.tellaren.rndradio.common.utilities.CommonVariables;
import com.tellaren.rndradio.enums.PlaylistType;
import com.tellaren.rndradio.glide.BoundaryTransformation;
import com.tellaren.rndradio.interfaces.OnLatestItemClickListener;
import com.tellaren.rndradio.singletons.images.ItemDefaultBitmapSingleton;

import java.util.List;

public class LatestSongsAdapter extends RecyclerView.Adapter<LatestSongsAdapter.MyViewHolder> {

    private final OnLatestItemClickListener onLatestItemClickListener;
    private final MainActivity mainActivity;
    private final Drawable defaultDrawable;
    private final int imageSize;
    /**
     * Replaced through setLatestElementList; getItemCount reads it directly, so it must not be
     * null.
     */
    private List<LatestElementBean> latestElementList;

    public LatestSongsAdapter(List<LatestElementBean> songInfoList, MainActivity mainActivity, OnLatestItemClickListener onLatestItemClickListener) {
        this.onLatestItemClickListener = onLatestItemClickListener;
        this.latestElementList = songInfoList;
        this.mainActivity = mainActivity;
        // Generic fallback image used as the Glide placeholder for every row.
        this.defaultDrawable = ItemDefaultBitmapSingleton.getInstance(this.mainActivity.getApplicationContext()).getDrawable();
        // 150 dp in pixels, the square size Glide decodes covers to.
        this.imageSize = CommonVariables.dpToPx(150, mainActivity.getApplicationContext());
    }

    @Override
    public int getItemCount() {
        return latestElementList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder myViewHolder, int i) {
        myViewHolder.bind(latestElementList.get(i), onLatestItemClickListener);
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.last_song_item, viewGroup, false);
        return new MyViewHolder(v);
    }

    /**
     * Only the reference changes; the caller notifies the adapter to redraw.
     */
    public void setLatestElementList(List<LatestElementBean> latestElementList) {
        this.latestElementList = latestElementList;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        final ImageView cover;
        final ImageView icon;
        private final TextView songTextView;
        private final TextView artistTextView;
        private final View view;

        MyViewHolder(View view) {
            super(view);
            this.view = view;
            this.cover = this.view.findViewById(R.id.latestSongCover);
            this.icon = this.view.findViewById(R.id.latestSongType);
            this.artistTextView = this.view.findViewById(R.id.latestSongTextView1);
            this.songTextView = this.view.findViewById(R.id.latestSongTextView2);
        }

        void bind(final LatestElementBean latestElement, final OnLatestItemClickListener listener) {
            // The explore-more entry has no song data: it gets a fixed queue icon as cover, hides
            // the type icon and shows only the other-playlists label.
            if (latestElement.isExploreMorePlaylistButton()) {
                this.cover.setImageResource(R.drawable.ic_queue_music_white_48dp);
                this.icon.setVisibility(View.INVISIBLE);
                this.songTextView.setText("");
                this.artistTextView.setText(R.string.otherPlaylists);
            } else {
                SongInfo songInfo = latestElement.getSongInfo();
                // CHART entries show the playlist name on the song line and the byString text
                // followed by the playlist's username on the artist line; other entries show
                // artist and song title from SongInfo.
                if (latestElement.getPlaylistType() == PlaylistType.CHART) {
                    PlaylistBean playlist = latestElement.getPlaylistBean();
                    this.songTextView.setText(playlist.getName());
                    String downloadText = mainActivity.getString(R.string.byString) + " " + playlist.getUsername();
                    this.artistTextView.setText(downloadText);
                } else {
                    this.artistTextView.setText(songInfo.getArtist());
                    this.songTextView.setText(songInfo.getSong());
                }
                // Made visible again because a recycled holder may have hidden it for the
                // explore-more entry.
                this.icon.setVisibility(View.VISIBLE);
                if (latestElement.getPlaylistType() == PlaylistType.CHART) {
                    this.icon.setImageResource(R.drawable.ic_queue_music_white_48dp);
                } else if (latestElement.getSongInfo().getUrl() != null && !latestElement.getSongInfo().getUrl().equals("") && latestElement.getSongInfo().isLocalFile()) {
                    this.icon.setImageResource(R.drawable.ic_music_folder_white_24dp);
                    this.icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                } else {
                    this.icon.setImageResource(R.drawable.ic_music_note_white_24dp);
                }
                // Even CHART rows take their cover from the element's SongInfo image URL; Glide
                // scales it to imageSize, crops it, applies BoundaryTransformation and cross-fades
                // over the fallback.
                Glide.with(mainActivity.getApplicationContext())
                        .load(songInfo.getImageUrl())
                        .apply(new RequestOptions()
                                .override(imageSize, imageSize)
                                .centerCrop()
                                .placeholder(defaultDrawable)
                                .transform(new BoundaryTransformation()))
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(this.cover);
            }
            // Set for all three kinds, so the listener receives the explore-more element as well
            // as songs and playlists.
            this.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClickScaleAnimator.addAnimation(view);
                    listener.onItemClick(latestElement);
                }
            });
        }
    }
}
