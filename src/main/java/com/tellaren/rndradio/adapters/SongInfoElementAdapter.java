/*
 * Binds a list of "@@@"-delimited strings into RecyclerView rows whose layout depends on the fixed
 * SongInfoType. SIMILAR_ARTIST rows get a Glide-loaded cover, and the other types get an index
 * text. onCreateViewHolder chooses the layout, the holder constructor looks up only the views that
 * layout is expected to hold, and bind fills them. All three rely on the same songInfoType value.
 * Row clicks pass the first field to the listener; menu clicks pass that field, prefixed with
 * rootSearchText when it is set.
 */
package com.tellaren.rndradio.adapters;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.SongInfoActivity;
import com.tellaren.rndradio.common.utilities.CommonVariables;
import com.tellaren.rndradio.enums.SongInfoType;
import com.tellaren.rndradio.glide.BoundaryTransformation;
import com.tellaren.rndradio.interfaces.OnSongInfoElementClickListener;
import com.tellaren.rndradio.singletons.images.ItemDefaultBitmapSingleton;

import java.util.List;

/**
 * Adapter used for Song info elements like top songs or similar artists
 */
public class SongInfoElementAdapter extends RecyclerView.Adapter<SongInfoElementAdapter.MyViewHolder> {

    private final List<String> artistList;
    private final SongInfoActivity songInfoActivity;
    private final OnSongInfoElementClickListener onSongInfoElementClickListener;
    /**
     * May be null. When set, it is joined with a space in front of the item's first field to build
     * the menu search query.
     */
    private final String rootSearchText;
    private final SongInfoType songInfoType;
    private static final int IMAGE_SIZE_DP = 54;
    /**
     * Square cover size in pixels, computed once from 54 dp.
     */
    private final int imageSizePx;
    private final Drawable defaultDrawable;

    public SongInfoElementAdapter(List<String> artistList, SongInfoActivity songInfoActivity,
                                  String rootSearchText, SongInfoType songInfoType, OnSongInfoElementClickListener onSongInfoElementClickListener) {
        this.songInfoActivity = songInfoActivity;
        this.artistList = artistList;
        this.onSongInfoElementClickListener = onSongInfoElementClickListener;
        this.rootSearchText = rootSearchText;
        this.songInfoType = songInfoType;
        this.imageSizePx = CommonVariables.dpToPx(IMAGE_SIZE_DP, songInfoActivity.getApplicationContext());
        this.defaultDrawable = ItemDefaultBitmapSingleton.getInstance(songInfoActivity.getApplicationContext()).getDrawable();
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows instead of a NullPointerException.
        if (artistList != null) {
            return artistList.size();
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        // The position is passed 1-based, so the first row's index reads "1.".
        holder.bind(artistList.get(position), position + 1);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private final View view;
        private final TextView textView;
        private final ImageButton imageButton;
        /**
         * Not final because only one of cover and indexTextView is looked up, depending on the
         * type; the other stays null.
         */
        private ImageView cover;
        private TextView indexTextView;

        MyViewHolder(View view) {
            super(view);
            this.view = view;
            textView = view.findViewById(R.id.firstLine);
            imageButton = view.findViewById(R.id.menuImageButton);

            // This check must match the one in onCreateViewHolder, or findViewById looks in a
            // layout that lacks the view.
            if (songInfoType == SongInfoType.SIMILAR_ARTIST) {
                cover = view.findViewById(R.id.itemSongCover);
            } else {
                indexTextView = view.findViewById(R.id.indexTextView);
            }
        }

        void bind(String artist, int position) {
            // A limit of -1 keeps trailing empty fields, so "Name@@@url" gives ["Name", "url"] and
            // "Name@@@" gives ["Name", ""].
            final String[] fields = artist.split("@@@", -1);

            if (songInfoType == SongInfoType.TOP_SONG
                    || songInfoType == SongInfoType.ALBUM_TRACKS) {
                indexTextView.setText(position + ".");
            }
            textView.setText(fields[0]);

            if (songInfoType == SongInfoType.SIMILAR_ARTIST) {
                // An empty image field sets the default drawable explicitly, which also clears any
                // cover left from the holder's previous item.
                if (fields[1] != null && !fields[1].equals("")) {
                    // Disk and memory caching are both turned off, so each bind fetches the image
                    // again. The placeholder shows until the load finishes.
                    Glide.with(songInfoActivity.getApplicationContext()).load(fields[1]).transition(DrawableTransitionOptions.withCrossFade())
                            .apply(new RequestOptions()
                                    .override(imageSizePx, imageSizePx).centerCrop().placeholder(defaultDrawable)
                                    .transform(new BoundaryTransformation())
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .skipMemoryCache(true))
                            .into(cover);
                } else {
                    cover.setImageDrawable(defaultDrawable);
                }
            }

            // Listeners are set again on every bind, so the captured fields belong to the current
            // item and not to a recycled one.
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String searchQuery;
                    if (rootSearchText != null) {
                        // For example, rootSearchText "Artist" and first field "Song" give the
                        // query "Artist Song".
                        searchQuery = rootSearchText + " " + fields[0];
                    } else {
                        searchQuery = fields[0];
                    }
                    onSongInfoElementClickListener.onMenuButtonClick(searchQuery);
                }
            });

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onSongInfoElementClickListener.onItemClick(fields[0]);
                }
            });
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        int resId;
        // The layout picked here must carry the views that the holder constructor looks up for the
        // same type.
        if (songInfoType == SongInfoType.SIMILAR_ARTIST) {
            resId = R.layout.similar_artist_item;
        } else {
            resId = R.layout.song_related_information_item;
        }
        view = LayoutInflater.from(parent.getContext()).inflate(resId, parent, false);
        return new MyViewHolder(view);
    }
}
