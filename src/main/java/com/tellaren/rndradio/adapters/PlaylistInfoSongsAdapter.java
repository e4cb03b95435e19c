/*
 * Adapts a playlist into a RecyclerView list whose first row is a header and whose other rows are
 * songs. Position 0 is bound as a header showing the playlist's name, owner, visibility, song
 * count, listen and follower counts, tags and loading state. Later positions show a cover, title
 * and artist, with click and menu handlers. The song list is expected to hold a placeholder at
 * index 0, so every song count subtracts one and the first real song is read at index 1. Song
 * menus go through MenuBottomSheetHandler, which is given this adapter and the name
 * "menuItemClick" as the callback target.
 */
package com.tellaren.rndradio.adapters;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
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
import com.tellaren.rndradio.activities.PlaylistActivity;
import com.tellaren.rndradio.activities.SongInfoActivity;
import com.tellaren.rndradio.beans.MenuItemBean;
import com.tellaren.rndradio.beans.PlaylistBean;
import com.tellaren.rndradio.beans.SongChartBean;
import com.tellaren.rndradio.common.utilities.CommonVariables;
import com.tellaren.rndradio.common.utilities.StringUtilities;
import com.tellaren.rndradio.enums.PlaylistVisibilityType;
import com.tellaren.rndradio.glide.BoundaryTransformation;
import com.tellaren.rndradio.handlers.MenuBottomSheetHandler;
import com.tellaren.rndradio.handlers.preferences.PlaylistUtilitiesHandler;
import com.tellaren.rndradio.handlers.preferences.ThemeHandler;
import com.tellaren.rndradio.interfaces.OnSongPlaylistClickListener;
import com.tellaren.rndradio.layout.SelectableBackgroundApplier;
import com.tellaren.rndradio.playlist.handlers.PlaylistMainPageHandler;
import com.tellaren.rndradio.singletons.CrossApplicationReferencesSingleton;
import com.tellaren.rndradio.singletons.images.NoteDefaultBitmapSingleton;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class PlaylistInfoSongsAdapter extends RecyclerView.Adapter<PlaylistInfoSongsAdapter.MyViewHolder>  {

    /**
     * Row cover size in dp; the constructor converts it once to pixels in imageSize, which Glide
     * uses as its override size.
     */
    private static final int IMAGE_SIZE_DP = 54;

    private final int imageSize;
    private final List<SongChartBean> songList;
    private final Drawable defaultDrawable;
    private final OnSongPlaylistClickListener onSongPlaylistClickListener;
    private final PlaylistActivity playlistActivity;
    private final PlaylistBean playlistBean;
    private final PlaylistMainPageHandler playlistMainPageHandler;
    /**
     * Decided once in the constructor from the display's width and height; it is not recomputed if
     * the orientation changes later.
     */
    private final boolean isLandscapeView;

    /**
     * Total length of the follow pulse in ms, split into two halves: 150 ms scaling up to
     * THUMBS_ANIMATION_SCALE, then 150 ms back to 1.0.
     */
    private static final long THUMBS_ANIMATION_TIME = 300;
    private static final float THUMBS_ANIMATION_SCALE = 1.5f;

    /**
     * One holder class serves both view types. The type decides which child views are looked up,
     * and fields for the other type stay null, so bind must branch on the same type value.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        private final View view;
        ImageView cover;
        private TextView firstTextView;
        private TextView secondTextView;
        private ImageButton menuButton;
        private final int type;

        private ImageButton followButton;
        private TextView followersTextView;

        private View playingWrapper;
        private TextView playingTextView;
        private ImageView visibilityImageView;
        private TextView playlistInfoTextView;

        private View background;

        private View infoWrapper;
        private View loadingWrapper;

        /**
         * Per-holder flag so the header cover's square size is computed and applied only on the
         * first bind of this holder.
         */
        private boolean isImageSet = false;

        MyViewHolder(View view, int type) {
            super(view);
            this.view = view;
            this.type = type;
            // Type 2 uses the song row layout's ids and type 1 the header layout's. Any other type
            // finds no views, but getItemViewType only ever returns 1 or 2.
            if(type == 2) {
                this.cover = view.findViewById(R.id.itemSongCover);
                this.firstTextView = view.findViewById(R.id.firstLine);
                this.secondTextView = view.findViewById(R.id.secondLine);
                this.menuButton = view.findViewById(R.id.menuImageButton);
                this.background = view.findViewById(R.id.savedSongItemLayout);
            }
            else if(type == 1) {
                this.cover = view.findViewById(R.id.image);
                this.firstTextView = view.findViewById(R.id.textView1);
                this.secondTextView = view.findViewById(R.id.textView2);
                this.playlistInfoTextView = view.findViewById(R.id.textView3);
                this.visibilityImageView = view.findViewById(R.id.visibilityImage);
                this.menuButton = view.findViewById(R.id.menuImageButton);
                this.followButton = view.findViewById(R.id.followImageButton);
                this.playingWrapper = view.findViewById(R.id.playingWrapper);
                this.playingTextView = view.findViewById(R.id.playingTextView);
                this.followersTextView = view.findViewById(R.id.followersTextView);
                this.infoWrapper = view.findViewById(R.id.informationWrapper);
                this.loadingWrapper = view.findViewById(R.id.loadingWrapper);
            }
        }

        void bind(final SongChartBean songChartBean) {
            // Runs for both types, so menuImageButton must exist in both layouts.
            SelectableBackgroundApplier.apply(menuButton, playlistActivity);
            if(type == 2) {

                // Reset on every bind because row views are recycled.
                background.setBackgroundColor(Color.BLACK);

                firstTextView.setText(songChartBean.getSong());
                secondTextView.setText(songChartBean.getArtist());
                // load cover
                Glide.with(playlistActivity.getApplicationContext())
                        .load(songChartBean.getImageUrl())
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .apply(new RequestOptions()
                                .override(imageSize, imageSize)
                                .centerCrop()
                                .placeholder(defaultDrawable)
                                .transform(new BoundaryTransformation()))
                        .into(cover);

                // Tapping a row hands both the song and the owning playlist to the listener.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSongPlaylistClickListener.onItemClick(songChartBean, playlistBean);
                    }
                });

                menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The menu depends on whether the playlist is personal. The list passed
                        // along holds the listener at index 0 and the song at index 1, and
                        // menuItemClick reads the chosen title at index 2.
                        MenuBottomSheetHandler.showMenu(playlistActivity, MenuItemBean.generatePlaylistSongMenu(playlistActivity.getApplicationContext(), playlistBean.isPersonalPlaylist()), PlaylistInfoSongsAdapter.this, "menuItemClick", Arrays.asList(onSongPlaylistClickListener, songChartBean));
                    }
                });
            }
            else if(type == 1) {

                TextView playAllText = view.findViewById(R.id.playAllTextView);
                playAllText.setText(playlistActivity.getString(R.string.playShuffly).toUpperCase());

                // The cast requires playall_wrapper's background to be a GradientDrawable; the
                // theme's primary colour is written straight into it.
                GradientDrawable playAllWrapper = (GradientDrawable) view.findViewById(R.id.playall_wrapper).getBackground();
                playAllWrapper.setColor(ThemeHandler.getPrimaryColor(playlistActivity.getApplicationContext()));

                // In portrait the cover becomes a square as wide as the screen, e.g. 1080x1920
                // gives 1080 px. In landscape it uses half the height, e.g. 1920x1080 gives 540
                // px.
                if(!isImageSet) {
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    playlistActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    int imageWidth;
                    if(!isLandscapeView) {
                        imageWidth = displayMetrics.widthPixels;
                    }
                    else {
                        imageWidth = displayMetrics.heightPixels / 2;
                    }

                    cover.getLayoutParams().height = imageWidth;
                    cover.getLayoutParams().width = imageWidth;
                    // Hidden while the new size takes effect; requestLayout is needed because the
                    // layout params were changed in place.
                    cover.setVisibility(View.INVISIBLE);
                    cover.requestLayout();

                    isImageSet = true;
                }


                firstTextView.setText(playlistBean.getName());
                // Personal playlists hide the follow button and the owner line and show their own
                // visibility type instead of a fixed public label.
                if(playlistBean.isPersonalPlaylist()) {
                    followButton.setVisibility(View.GONE);
                    secondTextView.setVisibility(View.GONE);
                    String playlistVisibilityType = playlistBean.getPlaylistVisibilityType().toLocalizedString(playlistActivity.getApplicationContext()).toUpperCase();
                    try {
                        // Index 1 is the first real song. If its link has no "http" the playlist
                        // is labelled local. With only the placeholder present, get(1) throws, the
                        // exception is swallowed, and the visibility type is kept.
                        if(!songList.get(1).getLink().contains("http")) {
                            playlistVisibilityType = playlistActivity.getString(R.string.local).toUpperCase(Locale.ENGLISH);
                        }
                    }
                    catch (Exception e) {}
                    // Song count is size minus the header placeholder, e.g. 11 entries give 10.
                    String playlistVisibilityDescription = playlistActivity.getString(R.string.visibilityType).replace("#visibility#", playlistVisibilityType) + "\n" +
                            playlistActivity.getString(R.string.numberOfSongs).replace("#total#", Integer.toString(songList.size()-1));
                    playlistInfoTextView.setText(playlistVisibilityDescription);

                    playingWrapper.setVisibility(View.GONE);
                }
                else {
                    followButton.setVisibility(View.VISIBLE);

                    SelectableBackgroundApplier.apply(followButton, playlistActivity);
                    // Initial tint reflects whether the playlist is already stored in favourites:
                    // red if so, white otherwise.
                    if(PlaylistUtilitiesHandler.isPlaylistInFavourites(playlistActivity.getApplicationContext(), playlistBean.getId())) {
                        followButton.setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
                    }
                    else {
                        followButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                    }

                    followButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Membership is read again from the favourites store on each click,
                            // not from a cached flag. Following turns the icon red inside
                            // animateFollowersButton and raises the count by one. Unfollowing
                            // turns it white and lowers the count.
                            if(!PlaylistUtilitiesHandler.isPlaylistInFavourites(playlistActivity.getApplicationContext(), playlistBean.getId())) {
                                animateFollowersButton(followButton);
                                // The count is changed on the shared playlistBean, so the later
                                // follower label and anything else reading this bean see the new
                                // value.
                                playlistBean.setFollowings(playlistBean.getFollowings()+1);
                                PlaylistUtilitiesHandler.addFavouritePlaylist(playlistActivity.getApplicationContext(), playlistBean);
                                String followings = Integer.toString(playlistBean.getFollowings());
                                followersTextView.setText(followings);
                            }
                            else {
                                followButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                                playlistBean.setFollowings(playlistBean.getFollowings()-1);
                                // Keeps the displayed count from dropping below zero, e.g.
                                // unfollowing at 0 gives -1, which is then set back to 0.
                                if(playlistBean.getFollowings() < 0) {
                                    playlistBean.setFollowings(0);
                                }
                                String followings = Integer.toString(playlistBean.getFollowings());
                                followersTextView.setText(followings);

                                PlaylistUtilitiesHandler.removeFavouritePlaylist(playlistActivity.getApplicationContext(), playlistBean.getId());
                            }
                        }
                    });

                    // The "by" line is shown only for a non-null, non-empty username and is hidden
                    // otherwise.
                    if(playlistBean.getUsername() != null && !playlistBean.getUsername().equals("")) {
                        secondTextView.setVisibility(View.VISIBLE);
                        String byText = playlistActivity.getString(R.string.byString) + " " + playlistBean.getUsername();
                        secondTextView.setText(byText);
                    }
                    else {
                        secondTextView.setVisibility(View.GONE);
                    }

                    // Non-personal playlists are always labelled with the PUBLIC visibility type.
                    String visibilityType = playlistActivity.getString(R.string.visibilityType).replace("#visibility#", PlaylistVisibilityType.PUBLIC.toLocalizedString(playlistActivity.getApplicationContext()).toUpperCase()) + "\n";
                    String playlistDescription = visibilityType + playlistActivity.getString(R.string.numberOfSongs).replace("#total#", Integer.toString(songList.size()-1));
                    playlistInfoTextView.setText(playlistDescription);

                    playingWrapper.setVisibility(View.VISIBLE);
                    String listenings = Integer.toString(playlistBean.getListenings());
                    playingTextView.setText(listenings);
                    String followers = Integer.toString(playlistBean.getFollowings());
                    followersTextView.setText(followers);
                }

                // Public or non-personal playlists get the globe icon. Private personal ones get a
                // folder icon when the first real song's link lacks "http", and a lock otherwise.
                // If there is no song at index 1, the catch also falls back to the lock.
                if(playlistBean.getPlaylistVisibilityType() == PlaylistVisibilityType.PUBLIC || !playlistBean.isPersonalPlaylist()) {
                    visibilityImageView.setImageResource(R.drawable.ic_public_white_36dp);
                }
                else {
                    try {
                        if (!songList.get(1).getLink().contains("http")) {
                            visibilityImageView.setImageResource(R.drawable.ic_music_folder_white_24dp);
                            visibilityImageView.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                        } else {
                            visibilityImageView.setImageResource(R.drawable.ic_lock_white_36dp);
                        }
                    }
                    catch (Exception e) {
                        visibilityImageView.setImageResource(R.drawable.ic_lock_white_36dp);
                    }
                }

                menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playlistMainPageHandler.openPlaylistMenu(playlistBean, true);
                    }
                });

                // Loaded playlists swap the spinner for the info block. They also publish the
                // play-all view through the singleton so it can be reached from elsewhere in the
                // app.
                if(!playlistBean.isLoading()) {
                    loadingWrapper.setVisibility(View.GONE);
                    infoWrapper.setVisibility(View.VISIBLE);

                    CrossApplicationReferencesSingleton.getInstance().setPlayPlaylistView(view.findViewById(R.id.playall_wrapper));
                }
                else {
                    loadingWrapper.setVisibility(View.VISIBLE);
                    infoWrapper.setVisibility(View.GONE);
                }

                // Tags are joined with a bullet separator and each is passed through
                // StringUtilities.capitalizeString, so two tags give "A  •  B" form. A null or
                // empty list hides the whole tags wrapper.
                if(playlistBean.getTagList() != null && playlistBean.getTagList().size() > 0) {
                    StringBuilder tagListString = new StringBuilder();
                    for(String tag : playlistBean.getTagList()) {
                        // The separator is added only before the second and later tags, so there
                        // is no leading bullet.
                        if(tagListString.length() > 0)
                            tagListString.append("  •  ");
                        tagListString.append(StringUtilities.capitalizeString(tag));
                    }

                    TextView tagsTextView = view.findViewById(R.id.tagsTextView);
                    tagsTextView.setText(tagListString.toString());
                }
                else {
                    view.findViewById(R.id.tagsWrapper).setVisibility(View.GONE);
                }

            }
        }
    }

    /**
     * Expects songList to carry a header placeholder at index 0, because position 0 still reads
     * songList.get(0) before binding the header.
     */
    public PlaylistInfoSongsAdapter(List<SongChartBean> songList, PlaylistActivity playlistActivity, PlaylistBean playlistBean,
                                    PlaylistMainPageHandler playlistMainPageHandler, OnSongPlaylistClickListener onSongPlaylistClickListener) {
        this.songList = songList;
        // One shared placeholder drawable is fetched up front and reused for every cover load.
        this.defaultDrawable = NoteDefaultBitmapSingleton.getInstance(playlistActivity.getApplicationContext()).getDrawable();
        this.playlistActivity = playlistActivity;

        this.imageSize = CommonVariables.dpToPx(IMAGE_SIZE_DP,playlistActivity.getApplicationContext());

        this.playlistBean = playlistBean;

        this.playlistMainPageHandler = playlistMainPageHandler;

        this.onSongPlaylistClickListener = onSongPlaylistClickListener;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        playlistActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Landscape means strictly wider than tall; a square display counts as portrait.
        if(displayMetrics.widthPixels > displayMetrics.heightPixels)
            isLandscapeView = true;
        else
            isLandscapeView = false;
    }

    @Override
    public int getItemCount() {
        // A null list yields an empty adapter, not an exception.
        if(songList != null) {
            return songList.size();
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // The header row also receives songList.get(0), though the type 1 branch of bind ignores
        // it.
        final SongChartBean songChartBean = songList.get(position);
        holder.bind(songChartBean);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        // viewType 1 inflates the header layout and 2 the song row. Any other value also gets the
        // song row layout, but its holder would bind no views.
        switch (viewType) {
            case 1:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.playlist_header_info_layout, parent, false);

                break;
            case 2:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.favourite_song_item_layout, parent, false);

                break;
            default:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.favourite_song_item_layout, parent, false);

                break;
        }
        return new PlaylistInfoSongsAdapter.MyViewHolder(itemView, viewType);
    }

    /**
     * Callback named by string in the song row's menu setup. It expects params as [listener, song,
     * selected title] and dispatches by comparing the title with localized string resources. A
     * title matching none of them does nothing.
     */
    @SuppressWarnings("unused")
    public void menuItemClick(List<Object> params) {
        OnSongPlaylistClickListener onItemClickListener = (OnSongPlaylistClickListener) params.get(0);
        SongChartBean songChartBean = (SongChartBean) params.get(1);
        String menuTitle = (String) params.get(2);

        if(menuTitle.equals(playlistActivity.getString(R.string.startPlaylistFromSong))) {
            onItemClickListener.onItemClick(songChartBean, playlistBean);
        }
        else if(menuTitle.equals(playlistActivity.getString(R.string.deleteSongFromPlaylist))) {
            // Removal is delegated to the page handler together with the playlist the song belongs
            // to.
            playlistMainPageHandler.removeSongFromPlaylist(songChartBean, playlistBean);
        }
        else if(menuTitle.equals(playlistActivity.getString(R.string.showSongInfo))) {
            showSongInfo(songChartBean, false);
        }
        else if(menuTitle.equals(playlistActivity.getString(R.string.showArtistInfo))) {
            showSongInfo(songChartBean, true);
        }
    }

    /**
     * Always sends the artist. The song name and link are added only for song info, not artist
     * info, and the image URL only when it is non-null. The start location is half the screen
     * height, e.g. 1920 px gives 960.
     */
    private void showSongInfo(SongChartBean songChartBean, boolean showArtist) {
        Intent intent = new Intent(playlistActivity.getApplicationContext(), SongInfoActivity.class);
        intent.putExtra("artist", songChartBean.getArtist());
        if(!showArtist) {
            intent.putExtra("song", songChartBean.getSong());
            intent.putExtra("songUrl", songChartBean.getLink());
        }
        if(songChartBean.getImageUrl() != null) {
            intent.putExtra("imageUrl", songChartBean.getImageUrl());
        }
        DisplayMetrics displayMetrics = new DisplayMetrics();
        playlistActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        intent.putExtra("arg_drawing_start_location", displayMetrics.heightPixels / 2);
        playlistActivity.startActivity(intent);
        // Replaces the default transition with the slide animation; this must follow startActivity
        // to apply to it.
        playlistActivity.overridePendingTransition(R.anim.activity_slide, 0);
    }

    /**
     * Tints the button red first, then plays two sets in sequence: both axes scale up to 1.5x
     * together, then both return to 1.0.
     */
    private void animateFollowersButton(ImageButton imageViewToAnimate) {
        imageViewToAnimate.setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
        AnimatorSet scaleSmallAnimation = new AnimatorSet();
        scaleSmallAnimation.playTogether(
                ObjectAnimator.ofFloat(imageViewToAnimate, "scaleX", THUMBS_ANIMATION_SCALE).setDuration(THUMBS_ANIMATION_TIME/2),
                ObjectAnimator.ofFloat(imageViewToAnimate, "scaleY", THUMBS_ANIMATION_SCALE).setDuration(THUMBS_ANIMATION_TIME/2));
        AnimatorSet scaleBigAnimation = new AnimatorSet();
        scaleBigAnimation.playTogether(
                ObjectAnimator.ofFloat(imageViewToAnimate, "scaleX", 1.0f).setDuration(THUMBS_ANIMATION_TIME/2),
                ObjectAnimator.ofFloat(imageViewToAnimate, "scaleY", 1.0f).setDuration(THUMBS_ANIMATION_TIME/2));
        AnimatorSet sequenceAnimationSet = new AnimatorSet();
        sequenceAnimationSet.playSequentially(scaleSmallAnimation, scaleBigAnimation);
        sequenceAnimationSet.start();
    }

    /**
     * Only position 0 is the header (type 1); every other position is a song row (type 2),
     * matching the cases in onCreateViewHolder and bind.
     */
    @Override
    public int getItemViewType(int position) {
        if(position == 0) {
            return 1;
        }
        else {
            return 2;
        }
    }
}
