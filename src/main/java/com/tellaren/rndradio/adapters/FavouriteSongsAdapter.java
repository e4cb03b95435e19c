/*
 * Drives the favourite-songs RecyclerView. Position 0 is a header, position 1 a play-shuffled row,
 * and every later position a song row with cover, title, artist and a menu button. The song menu
 * sends the chosen text back to menuItemClick, which plays the song, opens SongInfoActivity for
 * the song or only its artist, or asks before deleting. Deletion removes the song from saved
 * songs, from liked votes, from this adapter's list and from the FavouriteListHandler. The adapter
 * also supplies first-letter section names for the fast-scroll bar.
 */
package com.tellaren.rndradio.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.FavouriteSongsActivity;
import com.tellaren.rndradio.activities.SongInfoActivity;
import com.tellaren.rndradio.animations.ClickScaleAnimator;
import com.tellaren.rndradio.beans.MenuItemBean;
import com.tellaren.rndradio.beans.SongInfo;
import com.tellaren.rndradio.common.utilities.CommonVariables;
import com.tellaren.rndradio.enums.SongVote;
import com.tellaren.rndradio.favourites.handlers.FavouriteListHandler;
import com.tellaren.rndradio.glide.BoundaryTransformation;
import com.tellaren.rndradio.handlers.MenuBottomSheetHandler;
import com.tellaren.rndradio.handlers.preferences.SongUtilites;
import com.tellaren.rndradio.handlers.preferences.ThemeHandler;
import com.tellaren.rndradio.interfaces.OnItemClickListener;
import com.tellaren.rndradio.layout.SelectableBackgroundApplier;
import com.tellaren.rndradio.singletons.CrossApplicationReferencesSingleton;
import com.tellaren.rndradio.singletons.SongVotesSingleton;
import com.tellaren.rndradio.singletons.images.ItemDefaultBitmapSingleton;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class FavouriteSongsAdapter extends RecyclerView.Adapter<FavouriteSongsAdapter.MyViewHolder> implements FastScrollRecyclerView.SectionedAdapter {
    private final OnItemClickListener onItemClickListener;
    private final List<SongInfo> songList;
    private final Drawable defaultDrawable;
    private final FavouriteSongsActivity favouriteSongsActivity;
    private final FavouriteListHandler favouriteListHandler;
    /**
     * This is IMAGE_SIZE_DP converted to pixels once, in the constructor; Glide loads covers at
     * this size on both sides.
     */
    private final int imageSize;

    private static final int IMAGE_SIZE_DP = 54;

    /**
     * The code expects the listener at index 0, the SongInfo at index 1 and the chosen menu text
     * at index 2. The text is compared with localized strings, so only exact matches act; any
     * other text does nothing.
     */
    public void menuItemClick(List<Object> parameters) {
        OnItemClickListener onItemClickListener = (OnItemClickListener) parameters.get(0);
        SongInfo songInfo = (SongInfo) parameters.get(1);
        String menuItemText = (String) parameters.get(2);

        if(menuItemText.equals(favouriteSongsActivity.getString(R.string.playSong))) {
            onItemClickListener.onItemClick(songInfo);
        } else if(menuItemText.equals(favouriteSongsActivity.getString(R.string.showSongInfo))) {
            showSongInfo(songInfo, false);
        } else if(menuItemText.equals(favouriteSongsActivity.getString(R.string.showArtistInfo))) {
            showSongInfo(songInfo, true);
        } else if(menuItemText.equals(favouriteSongsActivity.getString(R.string.deleteSong))) {
            showDeleteSongChoice(songInfo);
        }
    }

    public FavouriteSongsAdapter(List<SongInfo> songList, FavouriteSongsActivity favouriteSongsActivity, FavouriteListHandler favouriteListHandler, OnItemClickListener onItemClickListener) {
        super();

        this.onItemClickListener = onItemClickListener;
        this.songList = songList;
        this.defaultDrawable = ItemDefaultBitmapSingleton.getInstance(favouriteSongsActivity.getApplicationContext()).getDrawable();
        this.favouriteSongsActivity = favouriteSongsActivity;
        this.favouriteListHandler = favouriteListHandler;

        // For example, on a display with density 3, 54 dp gives 162 px, so covers are loaded at
        // 162×162.
        this.imageSize = CommonVariables.dpToPx(IMAGE_SIZE_DP, favouriteSongsActivity.getApplicationContext());
    }

    @Override
    public int getItemCount() {
        if(songList != null) {
            return songList.size();
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // The list is indexed directly by adapter position, including positions 0 and 1. Those
        // entries reach bind but are never read there, because the header type does nothing and
        // the play-all type returns early.
        holder.bind(songList.get(position), onItemClickListener);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        // Types 1, 2 and 3 come from getItemViewType; any other value falls back to the song-item
        // layout.
        if(viewType == 1) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.favourite_header_layout, parent, false);
        } else if (viewType == 2) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.favourite_song_item_layout, parent, false);
        } else if(viewType == 3) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.favourite_playall_layout, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.favourite_song_item_layout, parent, false);
        }

        return new MyViewHolder(view, viewType);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView cover;
        private TextView firstTextView;
        private TextView secondTextView;

        private final View view;
        private ImageButton menuButton;
        private final int type;

        MyViewHolder(View view, int type) {
            super(view);
            this.view = view;
            this.type = type;

            if(type == 2) {
                cover = view.findViewById(R.id.itemSongCover);

                firstTextView = view.findViewById(R.id.firstLine);
                secondTextView = view.findViewById(R.id.secondLine);

                menuButton = view.findViewById(R.id.menuImageButton);
            } else if(type == 3) {
                // The play-all view is stored in the shared singleton here, and again on every
                // bind, so the singleton points at the view currently bound.
                CrossApplicationReferencesSingleton.getInstance().setPlayShufflyFavouritesView(view.findViewById(R.id.playall_view));
            }
        }

        void bind(final SongInfo songInfo, final OnItemClickListener listener) {
            if(type == 3) {
                TextView playAllTextView = view.findViewById(R.id.playAllTextView);
                playAllTextView.setText(R.string.playShuffly);

                CrossApplicationReferencesSingleton.getInstance().setPlayShufflyFavouritesView(view.findViewById(R.id.playall_view));

                // The play-all background is tinted with the current theme's primary color on each
                // bind, so a theme change shows on the next bind.
                GradientDrawable sd = (GradientDrawable) view.findViewById(R.id.playall_view).getBackground();
                sd.setColor(ThemeHandler.getPrimaryColor(favouriteSongsActivity.getApplicationContext()));

                return;
            }

            if(type == 2) {
                firstTextView.setText(songInfo.getSong());
                secondTextView.setText(songInfo.getArtist());

                // Covers are center-cropped to the square imageSize with a cross-fade, and
                // defaultDrawable shows until loading is done.
                Glide.with(favouriteSongsActivity.getApplicationContext())
                .load(songInfo.getImageUrl())
                .transition(DrawableTransitionOptions.withCrossFade())
                .apply(new RequestOptions()
                .override(imageSize, imageSize)
                .centerCrop()
                .placeholder(defaultDrawable)
                .transform(new BoundaryTransformation()))
                .into(cover);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ClickScaleAnimator.addAnimation(MyViewHolder.this.view);
                        listener.onItemClick(songInfo);
                    }
                });

                SelectableBackgroundApplier.apply(menuButton, favouriteSongsActivity);
                menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the listener and the song are passed here; the code in
                        // menuItemClick expects the chosen menu text as a third entry.
                        MenuBottomSheetHandler.showMenu(favouriteSongsActivity, MenuItemBean.generateFavouriteSongMenu(favouriteSongsActivity.getApplicationContext()), FavouriteSongsAdapter.this, "menuItemClick", Arrays.asList(new Object[]{listener, songInfo}));
                    }
                });
            }
        }
    }

    private void showSongInfo(SongInfo songInfo, boolean onlyArtist) {
        Intent i = new Intent(favouriteSongsActivity.getApplicationContext(), SongInfoActivity.class);
        i.putExtra("artist", songInfo.getArtist());

        if(!onlyArtist) {
            i.putExtra("song", songInfo.getSong());
            // songUrl is the first space-separated token of the links string. For "a b", songUrl
            // is "a".
            i.putExtra("songUrl", songInfo.getLinks().split(" ")[0]);
        }

        if(songInfo.getImageUrl() != null) {
            i.putExtra("imageUrl", songInfo.getImageUrl());
        }

        DisplayMetrics displaymetrics = new DisplayMetrics();
        favouriteSongsActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // The start location is half the display height; for example, 1920 pixels gives 960.
        i.putExtra(SongInfoActivity.ARG_DRAWING_START_LOCATION, displaymetrics.heightPixels/2);
        favouriteSongsActivity.startActivity(i);
        favouriteSongsActivity.overridePendingTransition(R.anim.activity_slide, 0);
    }

    private void showDeleteSongChoice(final SongInfo songInfo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(favouriteSongsActivity);
        // The @songName@ placeholder becomes "Artist - Song".
        builder.setTitle(favouriteSongsActivity.getString(R.string.deleteSongTitle).replace("@songName@", songInfo.getArtist() + " - " + songInfo.getSong()));
        builder.setMessage(favouriteSongsActivity.getString(R.string.deleteSongMessage));
        builder.setNegativeButton(favouriteSongsActivity.getString(R.string.cancel), null);

        builder.setPositiveButton(favouriteSongsActivity.getString(R.string.delete), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The song is identified in storage by the first token of its links, the same way
                // showSongInfo builds songUrl.
                String songUrl =  songInfo.getLinks().split(" ")[0];
                SongUtilites.removeSong(favouriteSongsActivity.getApplicationContext(), songUrl);
                SongVotesSingleton.getInstance(favouriteSongsActivity.getApplicationContext()).removeSong(songUrl, SongVote.LIKE, favouriteSongsActivity.getApplicationContext());

                try {
                    // If the song is no longer in the list, indexOf returns -1 and remove throws.
                    // The catch then skips notifyItemRemoved and favouriteListHandler.removeSong,
                    // while the saved-song and vote removals above have already happened.
                    int pos = songList.indexOf(songInfo);
                    songList.remove(pos);
                    FavouriteSongsAdapter.this.notifyItemRemoved(pos);
                    favouriteListHandler.removeSong(songInfo);

                } catch (Exception e) {
                    // ignore: the song may no longer be in the list
                }
            }
        });
        builder.show();
    }

    @Override
    public String getSectionName(int position) {
        try {
            if(songList == null || songList.size() == 0) {
                return "";
            }

            String song = songList.get(position).getSong();

            if(song != null && song.length() > 0) {
                // The section name is the first character of the title, upper-cased with English
                // rules: "hello" gives "H". A null or empty title, an empty list or any exception
                // gives "".
                return song.substring(0, 1).toUpperCase(Locale.ENGLISH);
            } else {
                return "";
            }
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Positions map to view types: 0 gives 1 (header), 1 gives 3 (play shuffled), and any
        // other gives 2 (song row).
        switch (position){
            case 0: return 1;
            case 1: return 3;
            default: return 2;
        }
    }

    public boolean isHeader(int position){
        // These are the same two positions that getItemViewType gives non-song types.
        return position == 0 || position == 1;
    }
}
