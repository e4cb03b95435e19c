/*
 * Lists playlist search results inside PlaylistActivity, one search_result_song_item_layout row
 * per PlaylistBean with a round cover, a title line and a description of up to two lines.
 * changeElementList swaps in a new result list and relies on onAttachedToRecyclerView having
 * stored the RecyclerView first. bind builds the title from the name plus an optional song count,
 * and the second line from the owner's username and a highlight, both through string resources of
 * the activity. A tap notifies OnPlaylistClickListener and then plays the click scale animation.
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
import com.tellaren.rndradio.activities.PlaylistActivity;
import com.tellaren.rndradio.animations.ClickScaleAnimator;
import com.tellaren.rndradio.beans.PlaylistBean;
import com.tellaren.rndradio.common.utilities.CommonVariables;
import com.tellaren.rndradio.common.utilities.StringUtilities;
import com.tellaren.rndradio.glide.CircleTransformation;
import com.tellaren.rndradio.interfaces.OnPlaylistClickListener;
import com.tellaren.rndradio.singletons.images.HistoryBitmapsSingleton;

import java.util.List;

public class PlaylistSearchAdapter extends RecyclerView.Adapter<PlaylistSearchAdapter.MyViewHolder> {

    private static final int SMALL_IMAGE_SIZE_DP = 54;
    private final int smallImageSizePx;
    private final Drawable songDrawable;
    private final PlaylistActivity playlistActivity;
    private final OnPlaylistClickListener onPlaylistClickListener;
    private List<PlaylistBean> playlistBeans;
    /**
     * Set only in onAttachedToRecyclerView; it is null until the adapter is attached, and
     * changeElementList dereferences it.
     */
    private RecyclerView mRecyclerView;

    public PlaylistSearchAdapter(List<PlaylistBean> playlistBeans,
                                 PlaylistActivity playlistActivity,
                                 OnPlaylistClickListener onPlaylistClickListener) {
        this.playlistActivity = playlistActivity;
        this.onPlaylistClickListener = onPlaylistClickListener;
        this.playlistBeans = playlistBeans;
        this.smallImageSizePx = CommonVariables.dpToPx(SMALL_IMAGE_SIZE_DP, playlistActivity.getApplicationContext());
        songDrawable = HistoryBitmapsSingleton.getInstance(playlistActivity.getApplicationContext()).getNoteDrawable();
    }

    @Override
    public int getItemCount() {
        // A null list counts as an empty result list rather than an error.
        return playlistBeans == null ? 0 : playlistBeans.size();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.search_result_song_item_layout, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        final PlaylistBean playlistBean = playlistBeans.get(position);
        holder.bind(playlistBean, onPlaylistClickListener);
    }

    /**
     * Call only after attachment. Clearing the recycled pool drops cached holders so the new
     * results are bound into freshly inflated rows, and notifyDataSetChanged then rebinds
     * everything.
     */
    public void changeElementList(List<PlaylistBean> playlistBeans) {
        this.playlistBeans = playlistBeans;
        mRecyclerView.getRecycledViewPool().clear();
        notifyDataSetChanged();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        private final View view;
        private final TextView firstLineTextView;
        private final TextView secondLineTextView;

        MyViewHolder(View view) {
            super(view);
            this.view = view;
            firstLineTextView = view.findViewById(R.id.firstLine);
            image = view.findViewById(R.id.itemSongCover);
            secondLineTextView = view.findViewById(R.id.secondLine);
            // The second line may hold both the username and the highlight, so it is allowed to
            // wrap to two lines.
            secondLineTextView.setSingleLine(false);
            secondLineTextView.setMaxLines(2);
        }

        void bind(final PlaylistBean playlistBean, final OnPlaylistClickListener onPlaylistClickListener) {
            int imageSize;
            imageSize = smallImageSizePx;

            // Round cover at 54 dp square, with the note drawable as placeholder until the image
            // loads.
            Glide.with(playlistActivity.getApplicationContext())
                    .load(playlistBean.getImageUrl())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(new RequestOptions()
                            .override(imageSize, imageSize)
                            .centerCrop()
                            .placeholder(songDrawable)
                            .transform(new CircleTransformation()))
                    .into(image);
            String firstLine = playlistBean.getName();

            // The count appears only when positive. Example: name "Jazz" with 12 songs gives "Jazz
            // (" plus numberOfSongs with #total# replaced by "12" plus ")"; with 0 songs the title
            // is just "Jazz".
            if (playlistBean.getNumberOfSongs() > 0) {
                firstLine = firstLine + "   (" + playlistActivity.getString(R.string.numberOfSongs)
                        .replace("#total#", Integer.toString(playlistBean.getNumberOfSongs())) + ")";
            }

            firstLineTextView.setText(firstLine);
            String secondLine = "";

            // Example: username "u1" gives the byString text, a space and "u1"; a null or empty
            // username leaves the line empty.
            if (playlistBean.getUsername() != null && !playlistBean.getUsername().equals("")) {
                secondLine = playlistActivity.getString(R.string.byString) + " " + playlistBean.getUsername();
            }

            // With a username the highlight is appended after a comma using contains as is;
            // without one, contains is capitalized because it starts the line. Example: no
            // username and highlight "rain" gives capitalized contains, a space and "rain".
            if (playlistBean.getHighlight() != null && !playlistBean.getHighlight().equals("")) {

                if (secondLine.length() == 0) {
                    secondLine = StringUtilities.capitalizeString(playlistActivity.getString(R.string.contains)) + " " + playlistBean.getHighlight();
                } else {
                    secondLine += ", " + playlistActivity.getString(R.string.contains) + " " + playlistBean.getHighlight();
                }
            }

            secondLineTextView.setText(secondLine);

            // Rebuilt on every bind so the listener gets this row's current bean.
            this.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onPlaylistClickListener.onItemClick(playlistBean);
                    ClickScaleAnimator.addAnimation(MyViewHolder.this.view);
                }
            });
        }
    }
}
