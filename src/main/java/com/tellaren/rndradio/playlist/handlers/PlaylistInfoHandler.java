/*
 * Runs the playlist detail screen. It puts the playlist name and owner in the toolbar and fills a
 * RecyclerView with the stored songs behind a header entry, downloading songs on a worker thread
 * when none are stored. It also loads the cover with Glide and fades the info panel in and out.
 * While the list scrolls, it swaps the shuffle-play button inside the list, read from
 * CrossApplicationReferencesSingleton, with a fixed copy pinned above it, and fades and shrinks
 * the cover. showPlaylistInfo assigns the cover and the current playlist that the scroll check and
 * the click listener read later.
 */
package com.tellaren.rndradio.playlist.handlers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.PlaylistActivity;
import com.tellaren.rndradio.adapters.PlaylistInfoSongsAdapter;
import com.tellaren.rndradio.beans.PlaylistBean;
import com.tellaren.rndradio.beans.SongChartBean;
import com.tellaren.rndradio.downloaders.PlaylistSearchDownloader;
import com.tellaren.rndradio.handlers.preferences.PlaylistUtilitiesHandler;
import com.tellaren.rndradio.handlers.preferences.ThemeHandler;
import com.tellaren.rndradio.interfaces.OnSongPlaylistClickListener;
import com.tellaren.rndradio.layout.LinearLayoutManagerWithSmoothScroller;
import com.tellaren.rndradio.singletons.CrossApplicationReferencesSingleton;
import com.tellaren.rndradio.singletons.images.NoteDefaultBitmapSingleton;

import java.util.List;

class PlaylistInfoHandler {

    /**
     * Smallest cover scale, reached when the in-list button meets the fixed one; the curve near
     * the end of checkPlayShufflyButtonsVisibility maps the scroll ratio onto MIN_SCALE..1.
     */
    private static final float MIN_SCALE = 0.2f;

    private final PlaylistMainPageHandler playlistMainPageHandler;
    private final PlaylistActivity playlistActivity;

    private final Toolbar toolbar;
    private final View floatingPlayButton;
    /**
     * Measured once in the constructor, so orientation, width and tablet layout stay fixed for the
     * life of this handler.
     */
    private final boolean isLandscapeView;
    private final int screenWidth;
    private final boolean isTablet;
    private final PlaylistSearchDownloader playlistSearchDownloader = new PlaylistSearchDownloader();
    /**
     * Duration in milliseconds of every fade in this class.
     */
    private final static int ANIMATION_TIME = 350;
    /**
     * Read by the shuffle click listener when tapped, so a tap plays whichever playlist was shown
     * last.
     */
    private PlaylistBean lastPlaylistBean = null;
    /**
     * Reset by each showPlaylistInfo so the click listener is attached to the in-list button once
     * it is found.
     */
    private boolean listenerRegistered = false;
    /**
     * Tracks whether the fixed button is shown, so the swap only happens when the in-list button
     * crosses it and not on every scroll event.
     */
    private boolean isFixedVisible = true;
    /**
     * Set once the fixed button has been tinted and labelled, so later shows only hide it.
     */
    private boolean isColorSet = false;
    /**
     * The header's play view from the singleton; null until it is published there and again after
     * hidePlaylistInfo.
     */
    private View scrollingButton = null;
    /**
     * Largest gap seen between the in-list and fixed buttons; it normalises the cover fade and
     * scale to 0..1.
     */
    private int maxY = 0;
    private ImageView cover;

    /**
     * Reused buffers for getLocationOnScreen; index 1 holds the screen y.
     */
    private int[] position = new int[2];
    private int[] positionFixed = new int[2];

    /**
     * Tints the toolbar and app bar with the theme's primary colour and keeps the fixed play
     * button for later swaps.
     */
    PlaylistInfoHandler(PlaylistActivity playlistActivity, PlaylistMainPageHandler playlistMainPageHandler) {

        this.playlistActivity = playlistActivity;
        this.playlistMainPageHandler = playlistMainPageHandler;

        DisplayMetrics metrics = new DisplayMetrics();
        this.playlistActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        isLandscapeView = metrics.widthPixels > metrics.heightPixels;
        screenWidth = metrics.widthPixels;
        this.isTablet = this.playlistActivity.getResources().getBoolean(R.bool.isTablet);

        toolbar = this.playlistActivity.findViewById(R.id.my_toolbar);
        toolbar.setBackgroundColor(ThemeHandler.getPrimaryColor(this.playlistActivity.getApplicationContext()));
        this.playlistActivity.findViewById(R.id.appBarLayout)
                .setBackgroundColor(ThemeHandler.getPrimaryColor(this.playlistActivity.getApplicationContext()));
        floatingPlayButton = this.playlistActivity.findViewById(R.id.playall_fixed_header_view);

    }

    public void showPlaylistInfo(final PlaylistBean playlistBean, boolean isAnimate) {
        cover = playlistActivity.findViewById(R.id.image);
        // A previous playlist may have left the cover faded and shrunk, so its transforms and the
        // gap maximum start over.
        maxY = 0;
        cover.setAlpha(1f);
        cover.setScaleX(1f);
        cover.setScaleY(1f);

        lastPlaylistBean = playlistBean;

        listenerRegistered = false;

        addPlayShufflyButtonListener(floatingPlayButton);

        if (!isColorSet) {
            // Posted so it runs after layout. The button background must be a GradientDrawable for
            // the cast, and the label is upper-cased. Either branch ends with the fixed button
            // hidden.
            floatingPlayButton.post(new Runnable() {
                @Override
                public void run() {
                    ((GradientDrawable) floatingPlayButton.getBackground())
                            .setColor(ThemeHandler.getPrimaryColor(playlistActivity.getApplicationContext()));
                    ((TextView) (floatingPlayButton.findViewById(R.id.playAllTextView)))
                            .setText(playlistActivity.getString(R.string.playShuffly).toUpperCase());
                    floatingPlayButton.setVisibility(View.GONE);
                    isFixedVisible = false;
                    isColorSet = true;
                }
            });
        } else {
            floatingPlayButton.setVisibility(View.GONE);
            isFixedVisible = false;
        }

        toolbar.setTitle(playlistBean.getName());
        // The subtitle is set only for a non-null, non-empty username.
        if (!(playlistBean.getUsername() == null || playlistBean.getUsername().equals(""))) {
            toolbar.setSubtitle(playlistActivity.getString(R.string.byString) + " " + playlistBean.getUsername());
        }

        final List<SongChartBean> songList;

        if (playlistBean.isPersonalPlaylist()) {
            songList = PlaylistUtilitiesHandler.getPlaylistSongs(playlistActivity.getApplicationContext(), playlistBean.getId());
        } else {
            songList = PlaylistUtilitiesHandler.getPublicPlaylistSongs(playlistActivity.getApplicationContext(), playlistBean.getId());
        }

        // An empty bean at index 0 stands for the header row, so a size of 1 means no songs were
        // stored.
        songList.add(0, new SongChartBean());

        if (songList.size() == 1) {
            playlistBean.setLoading(true);
        }

        final PlaylistInfoSongsAdapter playlistInfoSongsAdapter = new PlaylistInfoSongsAdapter(songList,
                playlistActivity,
                playlistBean,
                playlistMainPageHandler,
                new OnSongPlaylistClickListener() {
                    @Override
                    public void onItemClick(SongChartBean songItem, PlaylistBean playlistBean) {
                        playlistMainPageHandler.playPlaylistFromSong(songItem, playlistBean);
                    }
                });

        final RecyclerView recyclerView = playlistActivity.findViewById(R.id.PlaylistInfoRecycleView);
        LinearLayoutManagerWithSmoothScroller linearLayoutManager =
                new LinearLayoutManagerWithSmoothScroller(
                        playlistActivity.getApplicationContext(), RecyclerView.VERTICAL, false);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(playlistInfoSongsAdapter);
        ViewCompat.setNestedScrollingEnabled(recyclerView, false);

        // Tablet in landscape: the list and fixed button take half the screen width, e.g. 2560 px
        // gives 1280 px.
        if (isLandscapeView && isTablet) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
            layoutParams.width = screenWidth / 2;
            recyclerView.setLayoutParams(layoutParams);

            RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) floatingPlayButton.getLayoutParams();
            layoutParams2.width = screenWidth / 2;
            floatingPlayButton.setLayoutParams(layoutParams2);
        }

        // Every scroll re-runs the button swap and cover fade.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                checkPlayShufflyButtonsVisibility();
            }
        });

        // refreshInfo passes false, so a refresh redraws without fading the panel in.
        if (isAnimate) {
            showPlaylistWrapper();
        }

        // Songs are fetched off the UI thread and appended after the header on the UI thread, where
        // the adapter reads the list. The songs are only saved when the result is not empty.
        if (songList.size() == 1) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final List<SongChartBean> songs = playlistSearchDownloader.getPlaylistSong(playlistBean.getId());
                    // Loading is cleared even when the download returns no songs.
                    playlistBean.setLoading(false);
                    if (songs.size() > 0) {
                        playlistActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                songList.addAll(songs);
                                recyclerView.getRecycledViewPool().clear();
                                playlistInfoSongsAdapter.notifyDataSetChanged();
                            }
                        });
                        // Runs on the worker thread and stores the downloader's last result array
                        // as a string under this playlist id.
                        PlaylistUtilitiesHandler.savePlaylistSongs(playlistActivity.getApplicationContext(),
                                playlistBean.getId(), playlistSearchDownloader.getLastResultArray().toString());
                    }
                }
            }).start();
        }

        final DisplayMetrics metrics = new DisplayMetrics();

        playlistActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        final int imageWidth;
        // The cover is square: full width in portrait, half the height in landscape, e.g.
        // 1080x1920 gives 1080 and 1920x1080 gives 540.
        if (!isLandscapeView) {
            imageWidth = metrics.widthPixels;
        } else {
            imageWidth = metrics.heightPixels / 2;
        }
        cover.getLayoutParams().height = imageWidth;
        cover.getLayoutParams().width = imageWidth;
        cover.requestLayout();
        // Posted so the image loads after the new size is laid out. Landscape fits the image
        // inside the square and portrait crops it, both with a cross-fade from the note
        // placeholder. The visibility check then runs against the laid-out positions.
        cover.post(new Runnable() {
            @Override
            public void run() {

                RequestBuilder<Drawable> requestBuilder = Glide.with(playlistActivity.getApplicationContext())
                        .load(playlistBean.getImageUrl());

                if (isLandscapeView) {
                    requestBuilder.apply(new RequestOptions().fitCenter().placeholder(NoteDefaultBitmapSingleton.
                            getInstance(playlistActivity.getApplicationContext()).getDrawableWithoutCorners()));
                } else {
                    requestBuilder.apply(new RequestOptions().centerCrop().placeholder(NoteDefaultBitmapSingleton.
                            getInstance(playlistActivity.getApplicationContext()).getDrawableWithoutCorners()));
                }

                requestBuilder
                        .transition(DrawableTransitionOptions.withCrossFade(new DrawableCrossFadeFactory.Builder().
                                setCrossFadeEnabled(true).build()))
                        .into(cover);

                checkPlayShufflyButtonsVisibility();
            }
        });
    }

    /**
     * Shows the info panel, then fades its alpha from 0 to 1.
     */
    private void showPlaylistWrapper() {
        final View viewToAnimate = playlistActivity.findViewById(R.id.playlistInfoWrapper);
        playlistActivity.findViewById(R.id.playlistInfoWrapper).setVisibility(View.VISIBLE);

        ObjectAnimator animator = ObjectAnimator.ofFloat(viewToAnimate, "alpha", 0, 1)
                .setDuration(ANIMATION_TIME);

        animator.start();
    }

    /**
     * Hides the fixed button, drops the in-list button reference here and in the singleton so the
     * next show reads a fresh one, and restores the toolbar title. After the fade the panel is set
     * to GONE.
     */
    public void hidePlaylistInfo() {
        hidePlayAllFixedButton();

        scrollingButton = null;

        CrossApplicationReferencesSingleton.getInstance().setPlayPlaylistView(null);

        toolbar.setTitle(R.string.playlists);
        toolbar.setSubtitle("");

        final View viewToAnimate = playlistActivity.findViewById(R.id.playlistInfoWrapper);

        ObjectAnimator animator = ObjectAnimator.ofFloat(viewToAnimate, "alpha", 1, 0)
                .setDuration(ANIMATION_TIME);

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                viewToAnimate.clearAnimation();
                viewToAnimate.setVisibility(View.GONE);
            }
        });
        animator.start();
    }

    /**
     * Only fades when the button is visible; isFixedVisible is cleared when the fade ends, not
     * when it starts.
     */
    public void hidePlayAllFixedButton() {
        if (floatingPlayButton.getVisibility() == View.VISIBLE) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(floatingPlayButton, "alpha", 1, 0)
                    .setDuration(ANIMATION_TIME);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    floatingPlayButton.clearAnimation();
                    floatingPlayButton.setVisibility(View.GONE);
                    isFixedVisible = false;
                }
            });
            animator.start();
        }
    }

    /**
     * Compares screen y of the in-list and fixed buttons. When the in-list one reaches or passes
     * the fixed one, the fixed copy is shown instead; below it, they swap back and the cover fades
     * and scales with the distance. Without an in-list button, it is read from the singleton.
     */
    public void checkPlayShufflyButtonsVisibility() {

        if (scrollingButton != null) {
            if (!listenerRegistered) {
                addPlayShufflyButtonListener(scrollingButton);
                listenerRegistered = true;
            }

            // The in-list button's y is read into position and the fixed button's y into
            // positionFixed.
            scrollingButton.getLocationOnScreen(position);
            floatingPlayButton.getLocationOnScreen(positionFixed);

            // A y of 0 makes it re-read the view from the singleton and attach the listener to
            // that view.
            if (position[1] == 0) {
                scrollingButton = CrossApplicationReferencesSingleton.getInstance().getPlayPlaylistView();
                addPlayShufflyButtonListener(scrollingButton);
            }

            // Grows only while the in-list button sits below the fixed one, so the first layout
            // usually sets the full distance.
            maxY = Math.max(maxY, position[1] - positionFixed[1]);

            try {
                // Any exception while swapping is ignored and the cover update below still runs.
                if (position[1] <= positionFixed[1] && !isFixedVisible) {
                    scrollingButton.setVisibility(View.INVISIBLE);
                    floatingPlayButton.setVisibility(View.VISIBLE);
                    floatingPlayButton.setAlpha(1f);
                    isFixedVisible = true;
                } else if (position[1] > positionFixed[1] && isFixedVisible) {
                    scrollingButton.setVisibility(View.VISIBLE);
                    floatingPlayButton.setVisibility(View.GONE);
                    isFixedVisible = false;
                }
            } catch (Exception e) {
            }

            // Example: maxY 400 and a gap of 200 give alpha 0.5, then scale 0.2 + (-0.8 * 0.5 *
            // -1.5) = 0.8. A gap of 400 gives scale 1 and a gap of 0 gives 0.2.
            if (maxY > 0 && position[1] > positionFixed[1]) {
                float distance = (float) (position[1] - positionFixed[1]) / (float) maxY;
                cover.setAlpha(distance);

                // ease-out curve mapping distance 0..1 to scale MIN_SCALE..1
                distance = MIN_SCALE + (-0.8f * distance * (distance - 2));

                cover.setScaleX(distance);
                cover.setScaleY(distance);
            }
        } else {
            // listenerRegistered stays false here, so the next call with a view also marks the
            // listener as attached.
            scrollingButton = CrossApplicationReferencesSingleton.getInstance().getPlayPlaylistView();
            if (scrollingButton != null) {
                addPlayShufflyButtonListener(scrollingButton);
            }
        }
    }

    /**
     * Rebuilds the whole screen for the given playlist without the fade-in.
     */
    public void refreshInfo(PlaylistBean playlistBean) {
        showPlaylistInfo(playlistBean, false);
    }

    /**
     * The tap handler plays lastPlaylistBean shuffled on a new thread, off the UI thread. A view
     * without a playAllTouchableView child is skipped silently.
     */
    private void addPlayShufflyButtonListener(View view) {

        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        playlistMainPageHandler.playPlaylistShuffly(lastPlaylistBean);
                    }
                }).start();
            }
        };

        try {
            view.findViewById(R.id.playAllTouchableView).setOnClickListener(listener);
        } catch (Exception ignored) {
        }
    }
}
