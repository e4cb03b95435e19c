/*
 * Runs the favourites screen. It loads the saved songs with two leading null entries, fades out
 * the progress bar, then attaches the list and starts a worker thread that sets a darkened
 * background from a random song's artwork. The adapter is given a separate filtered list, which
 * the search view rebuilds from songsArray on each query change. Both the floating play button and
 * the in-list play view build a shuffled list from the filtered songs and hand it to the main
 * activity through the shared singleton. loadFavouriteSongList must run first, because songsArray
 * is only assigned there.
 */
package com.tellaren.rndradio.favourites.handlers;

import android.app.SearchManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.FavouriteSongsActivity;
import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.adapters.FavouriteSongsAdapter;
import com.tellaren.rndradio.animations.ClickScaleAnimator;
import com.tellaren.rndradio.beans.HomeItemBean;
import com.tellaren.rndradio.beans.SongChartBean;
import com.tellaren.rndradio.beans.SongInfo;
import com.tellaren.rndradio.common.utilities.BitmapUtilities;
import com.tellaren.rndradio.custom.views.Background;
import com.tellaren.rndradio.enums.ChartType;
import com.tellaren.rndradio.enums.SearchType;
import com.tellaren.rndradio.handlers.StatisticsBackendHandler;
import com.tellaren.rndradio.handlers.preferences.SongUtilites;
import com.tellaren.rndradio.handlers.preferences.ThemeHandler;
import com.tellaren.rndradio.interfaces.OnItemClickListener;
import com.tellaren.rndradio.layout.LinearLayoutManagerWithSmoothScroller;
import com.tellaren.rndradio.singletons.CrossApplicationReferencesSingleton;
import com.nineoldandroids.animation.ObjectAnimator;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class FavouriteListHandler {

    /**
     * Milliseconds used for both the progress bar fade-out and the list fade-in.
     */
    private static final int FADE_TIME = 500;
    /**
     * Holds every saved song plus two null entries at indexes 0 and 1. It stays null until
     * loadFavouriteSongList runs.
     */
    private List<SongInfo> songsArray;
    /**
     * This list instance is the one the adapter holds. Search clears and refills it in place, so
     * the adapter's reference stays valid.
     */
    private final List<SongInfo> filteredSongsArray = new ArrayList<>();
    private Background background;
    private boolean isTablet = false;
    /**
     * Starts true, so the first scroll with the in-list view below the floating button shows the
     * in-list view and hides the floating one. After that, each branch fires only when the
     * position actually crosses.
     */
    private boolean isFixedVisible = true;
    /**
     * Together with listenerRegisteredView, records which in-list view already has a click
     * listener, so a new view instance from the singleton gets its own listener.
     */
    private boolean listenerRegistered = false;
    private View listenerRegisteredView;

    private final View floatingPlayButton;
    private final FavouriteSongsActivity favouriteSongsActivity;
    private final RecyclerView recyclerView;

    public FavouriteListHandler(FavouriteSongsActivity favouriteSongsActivity) {
        this.favouriteSongsActivity = favouriteSongsActivity;

        floatingPlayButton = favouriteSongsActivity.findViewById(R.id.playall_fixed_header_view);
        recyclerView = favouriteSongsActivity.findViewById(R.id.favouriteSongsRecycleView);
        ((FastScrollRecyclerView)recyclerView).setPopupBgColor(ThemeHandler.getPrimaryColor(favouriteSongsActivity.getApplicationContext()));
        // The floating button gets its click listener once, here. The in-list view gets one later
        // from the scroll check.
        addPlayShufflyButtonListener(floatingPlayButton);
    }

    public void loadFavouriteSongList() {
        // With the singleton's view cleared, checkPlayShufflyButtonsVisibility does nothing until
        // a non-null view is set again.
        CrossApplicationReferencesSingleton.getInstance().setPlayShufflyFavouritesView(null);

        floatingPlayButton.post(new Runnable() {
            @Override
            public void run() {
                // The cast requires the floating button's background to be a GradientDrawable. The
                // recolouring is posted to the button's message queue rather than done inline.
                GradientDrawable bgShape = (GradientDrawable) floatingPlayButton.getBackground();
                bgShape.setColor(ThemeHandler.getPrimaryColor(favouriteSongsActivity.getApplicationContext()));

                // The button starts hidden; the scroll check decides later which play view to
                // show.
                floatingPlayButton.setVisibility(View.INVISIBLE);
            }
        });

        background = favouriteSongsActivity.findViewById(R.id.backgroundImage);

        if (favouriteSongsActivity.getResources().getBoolean(R.bool.isTablet)) {
            isTablet = true;
        }

        songsArray = SongUtilites.getSavedSongs(favouriteSongsActivity.getApplicationContext());
        // Real songs start at index 2 after these two insertions. updateBackgroundImage relies on
        // that offset, and filtering keeps both nulls.
        songsArray.add(0, null);
        songsArray.add(0, null);

        filteredSongsArray.clear();
        filteredSongsArray.addAll(songsArray);

        final FavouriteSongsAdapter favouriteSongsAdapter = new FavouriteSongsAdapter(filteredSongsArray, favouriteSongsActivity, this, new OnItemClickListener() {
            @Override
            public void onItemClick(final SongInfo item) {
                // Closes this screen first. The main activity's search runs 166 ms later, using
                // the first space-separated token of the song's links. For example, links "a b"
                // searches "a". If the main activity reference is null by then, nothing happens.
                favouriteSongsActivity.onBackPressed();

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity tmpActivity = CrossApplicationReferencesSingleton.getInstance().getMainActivity();
                        if (tmpActivity != null) {
                            tmpActivity.searchSong(item.getLinks().split(" ")[0], SearchType.INTENT);
                            StatisticsBackendHandler.sendSearchUsed("favourite", tmpActivity.getApplicationContext());
                        }
                    }
                }, 166);
            }

            @Override
            public void onItemClick(HomeItemBean item) {

            }

            @Override
            public void onItemClick(SongChartBean item) {

            }

            @Override
            public void onItemClick(Integer pos) {

            }
        });

        RecyclerView.LayoutManager mLayoutManager;
        if (!isTablet) {
            mLayoutManager = new LinearLayoutManagerWithSmoothScroller(favouriteSongsActivity.getApplicationContext(), LinearLayoutManager.VERTICAL, false);

        } else {
            // On tablets the grid has two columns. Positions the adapter reports as headers span
            // both columns; every other row takes one.
            final GridLayoutManager manager = new GridLayoutManager(favouriteSongsActivity, 2);
            manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return favouriteSongsAdapter.isHeader(position) ? manager.getSpanCount() : 1;
                }
            });
            mLayoutManager = manager;
        }

        final RecyclerView.LayoutManager finalLayoutManager = mLayoutManager;
        favouriteSongsActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // After the fade-out ends, the progress bar is removed from layout. Adapter and
                // layout manager are attached only then, in a post to the list, which then fades
                // in from alpha 0.
                final View progressBar = favouriteSongsActivity.findViewById(R.id.progressBar);
                ObjectAnimator progressBarFadeOut = ObjectAnimator.ofFloat(progressBar, "alpha", 1, 0).setDuration(FADE_TIME);
                progressBarFadeOut.addListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
                        progressBar.setVisibility(View.GONE);
                        recyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                recyclerView.setHasFixedSize(true);
                                recyclerView.setLayoutManager(finalLayoutManager);
                                recyclerView.setItemAnimator(new DefaultItemAnimator());
                                recyclerView.setAdapter(favouriteSongsAdapter);
                                // With nested scrolling off, the list scrolls on its own instead
                                // of passing scroll to a parent.
                                ViewCompat.setNestedScrollingEnabled(recyclerView, false);
                                recyclerView.setVisibility(View.VISIBLE);

                                ObjectAnimator listFadeIn = ObjectAnimator.ofFloat(recyclerView, "alpha", 0F, 1F).setDuration(FADE_TIME);
                                listFadeIn.start();
                            }
                        });

                        TextView playAllTextView = floatingPlayButton.findViewById(R.id.playAllTextView);
                        playAllTextView.setText(R.string.playShuffly);

                        // Every scroll event re-runs the play-button check, which is what swaps
                        // the floating and in-list play views.
                        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                            @Override
                            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                                super.onScrolled(recyclerView, dx, dy);
                                checkPlayShufflyButtonsVisibility();
                            }
                        });

                        // load the background image off the UI thread
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                updateBackgroundImage();
                            }
                        }).start();

                    }

                    @Override
                    public void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(com.nineoldandroids.animation.Animator animator) {

                    }
                });
                progressBarFadeOut.start();
            }
        });
    }

    /**
     * Blocks the calling thread, polling up to 10 times at 100 ms (about one second), until the
     * menu contains the search item.
     */
    public void configureSearchView(Menu menu) {
        int counter = 0;
        while (menu.findItem(R.id.action_search) == null && counter < 10) {
            try {
                Thread.sleep(100);
            } catch (Exception e1) {
                //do nothing
            }
            counter++;
        }

        SearchView searchView =
                (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                //no submit action : filtering is performed on change
                return false;
            }

            @Override
            public boolean onQueryTextChange(String queryString) {

                // An empty or whitespace-only query restores the full list, including the two
                // nulls.
                if (queryString == null || queryString.trim().equals("")) {
                    filteredSongsArray.clear();
                    filteredSongsArray.addAll(songsArray);
                } else {
                    filteredSongsArray.clear();
                    for (int c = 0; c < songsArray.size(); c++) {
                        // Null entries are always kept, so the leading placeholders stay at
                        // positions 0 and 1 of every filtered result.
                        if (songsArray.get(c) == null) {
                            filteredSongsArray.add(songsArray.get(c));
                        } else if (songsArray.get(c).getArtist().toLowerCase(Locale.ENGLISH).contains(queryString.toLowerCase())) {
                            filteredSongsArray.add(songsArray.get(c));
                        } else if (songsArray.get(c).getSong().toLowerCase(Locale.ENGLISH).contains(queryString.toLowerCase())) {
                            filteredSongsArray.add(songsArray.get(c));
                        }
                    }
                }

                //drop recycled views so stale rows are not reused
                if (recyclerView.getAdapter() != null) {
                    // Skipped while no adapter is attached, which is the case until the progress
                    // bar fade-out has finished.
                    recyclerView.getRecycledViewPool().clear();
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
                return true;
            }
        });

        //Link to the searchable activity
        SearchManager searchManager =
                (SearchManager)favouriteSongsActivity.getSystemService(Context.SEARCH_SERVICE);
        // Takes the search configuration registered for this activity's component from the system
        // SearchManager.
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(favouriteSongsActivity.getComponentName()));
    }


    /**
     * the artwork uri is taken from a random saved song
     */
    private void updateBackgroundImage() {

        // Runs on a worker thread. The random index skips the two nulls. For example, with size 5,
        // nextInt(3) yields 0 to 2, and adding 2 gives 2 to 4. Any failure leaves artworkUri null
        // and the background unchanged.
        String artworkUri = null;
        if (songsArray.size() > 2) {
            try {
                artworkUri = songsArray.get(new Random().nextInt((songsArray.size() - 2)) + 2).getImageUrl();
            } catch (Exception e) {
            }
        }

        if (artworkUri != null) {
            try {
                // Glide's get() blocks until a 100x100 RGB_565 bitmap has loaded, which is why
                // this runs off the UI thread. Any load failure is swallowed.
                final Bitmap blurredBitmap = BitmapUtilities.darkBitmap(
                        Glide.with(favouriteSongsActivity.getApplicationContext())
                                .asBitmap()
                                .load(artworkUri)
                                .apply(new RequestOptions()
                                        .format(DecodeFormat.PREFER_RGB_565)
                                        .override(100, 100))
                                .submit(100, 100)
                                .get());

                // The darkened bitmap is applied on the UI thread, because views may only be
                // changed there.
                favouriteSongsActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        background.setImage(favouriteSongsActivity.getApplicationContext(), blurredBitmap);
                        background.invalidate();
                    }
                });
            } catch (Exception e) {
            }
        }
    }

    /**
     * create a random song list based only on the favourites lists
     */
    private List<SongChartBean> createRandomSongList() {
        // Built from the filtered list, so playing during a search plays only the matching songs.
        // Null placeholders are skipped, and each link is the first space-separated token.
        List<SongChartBean> randomFavouritesList = new ArrayList<>();

        for (int p = 0; p < filteredSongsArray.size(); p++) {
            if (filteredSongsArray.get(p) != null) {

                SongChartBean songChartBean = new SongChartBean();
                songChartBean.setArtist(filteredSongsArray.get(p).getArtist());
                songChartBean.setSong(filteredSongsArray.get(p).getSong());
                songChartBean.setLink(filteredSongsArray.get(p).getLinks().split(" ")[0]);
                randomFavouritesList.add(songChartBean);
            }
        }
        Collections.shuffle(randomFavouritesList);

        return randomFavouritesList;
    }


    /**
     * check if we are ok with visibility of play shuffly button ...
     */
    private void checkPlayShufflyButtonsVisibility() {
        // Runs only while the singleton holds an in-list play view.
        if (CrossApplicationReferencesSingleton.getInstance().getPlayShufflyFavouritesView() != null) {
            View view = CrossApplicationReferencesSingleton.getInstance().getPlayShufflyFavouritesView();
            // The in-list view gets its click listener only once per view instance, even though
            // this check runs on every scroll.
            if(!listenerRegistered || view != listenerRegisteredView) {
                addPlayShufflyButtonListener(view);
                listenerRegistered = true;
                listenerRegisteredView = view;
            }

            int[] recycleViewLocalScreenCoordinates = new int[2];
            view.getLocationOnScreen(recycleViewLocalScreenCoordinates);

            int[] playAllFixedButtonLocalScreenCoordinates = new int[2];
            floatingPlayButton.getLocationOnScreen(playAllFixedButtonLocalScreenCoordinates);

            // Compares the top screen y of both play views. With the in-list view at y 300 and the
            // floating button at y 200, the in-list view shows. Once scrolling brings the in-list
            // view to y 200 or above, they swap.
            if (recycleViewLocalScreenCoordinates[1] <= playAllFixedButtonLocalScreenCoordinates[1] && !isFixedVisible) {
                view.setVisibility(View.INVISIBLE);
                floatingPlayButton.setVisibility(View.VISIBLE);

                isFixedVisible = true;
            } else if (recycleViewLocalScreenCoordinates[1] > playAllFixedButtonLocalScreenCoordinates[1] && isFixedVisible) {
                view.setVisibility(View.VISIBLE);
                // GONE rather than INVISIBLE, so the floating button takes no layout space while
                // the in-list view shows.
                floatingPlayButton.setVisibility(View.GONE);

                isFixedVisible = false;
            }
        }
    }

    /**
     * Add listener to play shuffly entry
     */
    private void addPlayShufflyButtonListener(final View view) {
        // One shared listener shape, used for both the floating button and the in-list view. It is
        // attached to each view's playAllTouchableView child.
        View.OnClickListener shufflyOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ChartType chartType =  ChartType.FAVOURITES;
                final List<SongChartBean> songList = createRandomSongList();

                // Nothing happens when the main activity is missing or the filtered list has no
                // songs, for example when a search matches nothing.
                if (CrossApplicationReferencesSingleton.getInstance().getMainActivity() != null && songList.size() > 0) {
                    ClickScaleAnimator.addAnimation(view);
                    // After 100 ms, the chart type and shuffled list are stored in the singleton,
                    // the first song is searched as a chart search, and this screen is closed.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            CrossApplicationReferencesSingleton.getInstance().setSelectedChartType(chartType);
                            CrossApplicationReferencesSingleton.getInstance().setSelectedSongList(songList);

                            CrossApplicationReferencesSingleton.getInstance().getMainActivity().searchSong(songList.get(0).getLink(), SearchType.CHART);
                            favouriteSongsActivity.onBackPressed();

                            StatisticsBackendHandler.sendSearchUsed("favourite-playall", favouriteSongsActivity.getApplicationContext());
                        }
                    }, 100);
                }
            }
        };

        View touchable = view.findViewById(R.id.playAllTouchableView);
        touchable.setOnClickListener(shufflyOnClickListener);
    }

    /**
     * Removes the first equal entry from songsArray only. The filtered list and adapter keep the
     * song until the next query change rebuilds the filtered list.
     */
    public void removeSong(SongInfo item) {
        songsArray.remove(item);
    }
}
