/*
 * Feeds a RecyclerView with a playlist whose row 0 is a fixed header and whose later rows each
 * show one song. Each song row shows a Glide-loaded cover, title, artist, a source logo for
 * streamed songs and a click handler that passes the song to the listener. getItemViewType gives
 * position 0 type 1 and every other position type 2. onCreateViewHolder inflates the header layout
 * for type 1, and the holder looks up child views and binds data only for type 2. Because of the
 * header, adapter positions run one ahead of list indices, and only position 1 (the first song)
 * shows the equalizer.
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
import com.tellaren.rndradio.beans.SongInfo;
import com.tellaren.rndradio.common.utilities.CommonVariables;
import com.tellaren.rndradio.custom.views.PlayingEqualizerView;
import com.tellaren.rndradio.enums.StreamingSource;
import com.tellaren.rndradio.glide.BoundaryTransformation;
import com.tellaren.rndradio.interfaces.OnItemClickListener;
import com.tellaren.rndradio.singletons.images.ItemDefaultBitmapSingleton;

import java.util.List;

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.MyViewHolder> {

    private static final int IMAGE_SIZE_DP = 80;
    private final List<SongInfo> songInfoList;
    /**
     * Computed once from IMAGE_SIZE_DP and used as the square Glide override for every cover.
     */
    private final int imageSizePx;
    private final Drawable defaultDrawable;
    private final MainActivity mainActivity;
    private final OnItemClickListener onItemClickListener;

    public PlaylistAdapter(List<SongInfo> songInfoList, MainActivity mainActivity, OnItemClickListener onItemClickListener) {
        this.mainActivity = mainActivity;
        this.onItemClickListener = onItemClickListener;
        this.songInfoList = songInfoList;
        imageSizePx = CommonVariables.dpToPx(IMAGE_SIZE_DP, mainActivity.getApplicationContext());
        // One placeholder drawable shared by all rows while their cover loads.
        defaultDrawable = ItemDefaultBitmapSingleton.getInstance(mainActivity.getApplicationContext()).getOldMicrophoneDrawable();
    }

    @Override
    public int getItemCount() {
        // The header row is always counted, so a null list still gives one row and a three-song
        // list gives four.
        if (songInfoList == null) {
            return 1;
        } else {
            return songInfoList.size()+1;
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case 1:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.playlist_header_layout, parent, false);
                break;
            case 2:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.playlist_item_layout, parent, false);
                break;
            // getItemViewType only returns 1 or 2, so this branch only guards other values.
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.playlist_item_layout, parent, false);
        }
        return new MyViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Position 0 is the header row and has no song to bind
        try {
            // At position 0 this asks for index -1, and with a null list it fails outright; both
            // exceptions are swallowed here, leaving the header unbound. Position 3 binds list
            // element 2.
            holder.bind(songInfoList.get(position-1), onItemClickListener, position);
        } catch (Exception ignored) {
        }
    }

    /**
     * Local files hide the logo with INVISIBLE, which keeps its space in the row; both branches
     * set visibility because holders are reused across songs.
     */
    private void setSourceImage(ImageView sourceImage, SongInfo songInfo) {
        if (songInfo.isLocalFile()) {
            sourceImage.setVisibility(View.INVISIBLE);
        } else {
            sourceImage.setImageResource(StreamingSource.getLogoResourceId(songInfo.getSource()));
            sourceImage.setVisibility(View.VISIBLE);
        }
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        private final View view;
        private final int type;
        ImageView cover;
        private TextView firstLineTextView;
        private TextView secondLineTextView;
        private ImageView sourceImage;
        private View equalizer;

        MyViewHolder(View view, int type) {
            super(view);
            this.view = view;
            this.type = type;
            // Header holders leave these fields null, which is why bind returns early for any type
            // other than 2.
            if (type == 2) {
                cover = view.findViewById(R.id.playlistSongCover);
                sourceImage = view.findViewById(R.id.sourceImage);
                firstLineTextView = view.findViewById(R.id.firstLine);
                secondLineTextView = view.findViewById(R.id.secondLine);
                // The equalizer view is cast to PlayingEqualizerView and handed the activity once,
                // when the holder is created.
                equalizer = view.findViewById(R.id.playingEqualizer);
                ((PlayingEqualizerView) equalizer).setMainActivity(mainActivity);
            }
        }

        private void bind(final SongInfo songInfo, final OnItemClickListener listener, int position) {
            if (type != 2) {
                return;
            }
            // The request sizes the image to imageSizePx square, center-crops it, shows the shared
            // placeholder, applies BoundaryTransformation and cross-fades into the cover.
            Glide.with(mainActivity.getApplicationContext()).load(songInfo.getImageUrl()).apply(new RequestOptions()
                    .override(imageSizePx, imageSizePx).centerCrop()
                    .placeholder(defaultDrawable).transform(new BoundaryTransformation()))
                    .transition(DrawableTransitionOptions.withCrossFade()).into(cover);
            firstLineTextView.setText(songInfo.getSong());
            secondLineTextView.setText(songInfo.getArtist());
            setSourceImage(sourceImage, songInfo);
            // Visibility is set in both branches so a recycled holder that was once at position 1
            // does not keep showing the equalizer.
            if (position == 1) {
                equalizer.setVisibility(View.VISIBLE);
            } else {
                equalizer.setVisibility(View.GONE);
            }
            // Each bind installs a fresh listener capturing this row's song, replacing the one
            // left from the holder's previous binding.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(songInfo);
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only the first position is the header type; all others use the song row layout.
        if (position == 0) {
            return 1;
        }
        return 2;
    }
}
