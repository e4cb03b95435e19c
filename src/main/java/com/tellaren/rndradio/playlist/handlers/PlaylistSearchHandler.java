/*
 * Drives the playlist search screen by wiring the toolbar SearchView to PlaylistSearchDownloader
 * and showing the results in a RecyclerView inside a fading search wrapper. initialize must run
 * first, because configureSearchView's background thread and the query threads it spawns use the
 * activity, the list and the progress bar. Each query longer than two characters starts its own
 * worker thread, which waits, searches, and posts the visible changes back to the UI thread. The
 * lastStartTime and lastRequestSuggestionTime fields are shared by these threads and decide
 * whether a result is shown or dropped. Expanding the search item fades the wrapper in, and
 * collapsing it or picking a result fades it out and returns control to PlaylistMainPageHandler.
 */
package com.tellaren.rndradio.playlist.handlers;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.PlaylistActivity;
import com.tellaren.rndradio.adapters.PlaylistSearchAdapter;
import com.tellaren.rndradio.beans.PlaylistBean;
import com.tellaren.rndradio.custom.views.SearchProgressBar;
import com.tellaren.rndradio.downloaders.PlaylistSearchDownloader;
import com.tellaren.rndradio.interfaces.OnPlaylistClickListener;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.List;
import java.util.Locale;

public class PlaylistSearchHandler {
    private final PlaylistSearchDownloader playlistSearchDownloader;
    private PlaylistActivity playlistActivity;
    private SearchProgressBar progressBar;
    private RecyclerView recyclerView;
    /**
     * Counts consecutive stale queries that were skipped. A value of 4 or more means the next
     * query is searched even if the field has changed since it was typed.
     */
    private int searchSkipIndex = 0;
    /**
     * Start time of the newest search started so far. Only the search whose start time equals it
     * hides the progress bar and replaces the list.
     */
    private long lastStartTime = 0;
    /**
     * Results from searches started at or before this time are dropped. It is moved forward by
     * each accepted result and by every expansion of the search view.
     */
    private long lastRequestSuggestionTime = System.currentTimeMillis();
    private PlaylistMainPageHandler playlistMainPageHandler;
    private MenuItem searchMenuItem;

    private static final int SEARCH_ANIMATION_TIME = 200;
    private static final int PROGRESS_BAR_FADE_TIME = 200;
    /**
     * Stays null until the configuration thread stores it. Until then configureSearchView does not
     * return early and collapseSearchView does nothing.
     */
    private Menu menu = null;

    public PlaylistSearchHandler() {
        super();
        this.playlistSearchDownloader = new PlaylistSearchDownloader();
    }

    /**
     * Must be called before configureSearchView. On tablets the side padding is a third of the
     * width in landscape, so a 1200 px wide screen gets 400 px on each side, and a sixth in
     * portrait, so 800 px gets 133 px. It is posted to the view so the padding is set on the UI
     * thread while the existing top and bottom padding are kept.
     */
    public void initialize(PlaylistActivity playlistActivity, PlaylistMainPageHandler playlistMainPageHandler) {
        this.playlistActivity = playlistActivity;
        this.playlistMainPageHandler = playlistMainPageHandler;

        recyclerView = playlistActivity.findViewById(R.id.searchRecycleView);
        progressBar = playlistActivity.findViewById(R.id.clippedProgressBar);

        DisplayMetrics metrics = new DisplayMetrics();
        playlistActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        boolean isLandscape = metrics.widthPixels > metrics.heightPixels;

        if (playlistActivity.getResources().getBoolean(R.bool.isTablet)) {
            final int paddingSize;
            if (isLandscape) {
                paddingSize = metrics.widthPixels / 3;
            } else {
                paddingSize = metrics.widthPixels / 6;
            }
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    recyclerView.setPadding(paddingSize, recyclerView.getPaddingTop(), paddingSize, recyclerView.getPaddingBottom());
                }
            });
        }
    }

    public void configureSearchView(final Menu menu) {
        // Returns only once an earlier call's worker thread has stored the menu.
        if (this.menu != null) return;

        try {
            final SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

            final MenuItem item = menu.findItem(R.id.action_search);
            // Kept disabled until the worker thread has attached the listeners; it is re-enabled
            // on the UI thread further down.
            item.setEnabled(false);

            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {

                    // Waits at least ten polls until the search item is available
                    int i = 0;
                    while (menu.findItem(R.id.action_search) == null || i < 10) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception ignored) {
                        }
                        i++;
                    }

                    // Once stored, later calls to configureSearchView return at once and
                    // collapseSearchView starts working.
                    PlaylistSearchHandler.this.menu = menu;

                    playlistActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            searchView.setMaxWidth(Integer.MAX_VALUE);
                        }
                    });

                    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                        public boolean onQueryTextChange(final String query) {
                            // Queries of one or two characters start no search.
                            if (query.length() > 2) {
                                PlaylistSearchHandler.this.setProgressBarVisibility(View.VISIBLE);

                                new Thread(new Runnable() {
                                    public void run() {
                                        try {
                                            // The 400 ms wait lets typing settle. If the field no
                                            // longer holds this query, the thread ends, unless
                                            // four skips in a row have already happened.
                                            Thread.sleep(400);
                                            // Skips outdated queries, but searches at least every fifth time
                                            if (searchSkipIndex < 4) {
                                                if (!searchView.getQuery().toString().equals(query)) {
                                                    searchSkipIndex++;
                                                    return;
                                                }
                                            }

                                            // Reset after each search that goes ahead, so counting
                                            // starts again for the next stale queries.
                                            searchSkipIndex = 0;

                                            updateSearchResults(query);
                                        } catch (Exception ignored) {
                                        }
                                    }
                                }).start();
                            } else {
                                // A short query makes the next long query search without the stale
                                // check.
                                searchSkipIndex = 4;
                            }

                            return true;
                        }

                        public boolean onQueryTextSubmit(String query) {
                            // Returning false leaves submit handling to the SearchView's default
                            // action.
                            return false;
                        }

                    });

                    searchMenuItem = menu.findItem(R.id.action_search);
                    searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                        @Override
                        public boolean onMenuItemActionExpand(MenuItem item) {
                            // Expanding shows the wrapper, and collapsing hides it; both return
                            // true so the expand or collapse goes ahead.
                            showResults();
                            return true;
                        }

                        @Override
                        public boolean onMenuItemActionCollapse(MenuItem item) {
                            hideSearchView();
                            return true;
                        }
                    });

                    // A failure to look up or set the searchable info is ignored, so the search
                    // still works without it.
                    try {
                        SearchManager searchManager = (SearchManager) playlistActivity.getSystemService(Context.SEARCH_SERVICE);
                        SearchableInfo searchableInfo = searchManager.getSearchableInfo(playlistActivity.getComponentName());
                        searchView.setSearchableInfo(searchableInfo);
                    } catch (Exception ignored) {
                    }

                    playlistActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            item.setEnabled(true);
                        }
                    });

                    // Fetched on this background thread and shown as the starting list before any
                    // query is typed.
                    final List<PlaylistBean> playlistBeans = playlistMainPageHandler.getRandomPlaylists();
                    playlistActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setListToRecycleView(playlistBeans);
                        }
                    });
                }
            });
            t.start();
        } catch (Exception ignored) {
        }
    }

    private void showResults() {
        // Resets the progress bar and fades it out. Moving lastRequestSuggestionTime to now drops
        // any results from searches started before this expansion.
        progressBar.initializate();

        setProgressBarVisibility(View.INVISIBLE);

        lastRequestSuggestionTime = System.currentTimeMillis();
        playlistActivity.findViewById(R.id.searchWrapper).setVisibility(View.VISIBLE);
        ObjectAnimator.ofFloat(playlistActivity.findViewById(R.id.searchWrapper), "alpha", 0, 1).setDuration(SEARCH_ANIMATION_TIME).start();
        playlistMainPageHandler.hidePlayAllFixedButton();
    }

    /**
     * The bar is always left VISIBLE, and hiding only fades its alpha to 0 over 200 ms, so it
     * keeps its place in the layout.
     */
    private void setProgressBarVisibility(int visibility) {
        float alpha = 0;

        if (visibility == View.VISIBLE) {
            alpha = 1;
        }

        progressBar.setVisibility(View.VISIBLE);
        ObjectAnimator.ofFloat(progressBar, "alpha", alpha).setDuration(PROGRESS_BAR_FADE_TIME).start();
        progressBar.invalidate();
    }

    /**
     * Runs on a query worker thread. Example: search A starts at 1000 and B at 1100, so
     * lastStartTime is 1100. If A ends first, it toggles the no-results text and moves
     * lastRequestSuggestionTime to 1000, but it does not replace the list because 1000 is not
     * 1100. B then passes both checks. If B ends first, A's 1000 is not greater than 1100, so A is
     * dropped.
     */
    private void updateSearchResults(String query) {
        long currentSearchTime = System.currentTimeMillis();

        if (currentSearchTime > lastStartTime) {
            lastStartTime = currentSearchTime;
        }

        // Lowercasing with Locale.ENGLISH makes the query the same whatever the device locale is.
        query = query.toLowerCase(Locale.ENGLISH);

        final List<PlaylistBean> results = playlistSearchDownloader.search(query);

        if (currentSearchTime > lastRequestSuggestionTime) {
            playlistActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A null or empty result shows the no-results text in place of the list.
                    if (results != null && results.size() != 0) {
                        playlistActivity.findViewById(R.id.noResultsTextView).setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                    } else {
                        playlistActivity.findViewById(R.id.noResultsTextView).setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    }
                }
            });

            lastRequestSuggestionTime = currentSearchTime;

            if (currentSearchTime == lastStartTime) {
                playlistActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PlaylistSearchHandler.this.setProgressBarVisibility(View.INVISIBLE);
                    }
                });

                // Called from the worker thread; setListToRecycleView moves its own view changes
                // onto the UI thread.
                setListToRecycleView(results);
            }
        }
    }

    /**
     * The first call creates the adapter and layout manager and attaches them on the UI thread.
     * Later calls only hand the new list to the existing adapter through a post on the view.
     */
    private void setListToRecycleView(final List<PlaylistBean> results) {
        if (recyclerView.getAdapter() == null) {
            OnPlaylistClickListener onPlayListClickListener = new OnPlaylistClickListener() {
                @Override
                public void onItemClick(PlaylistBean playlistBean) {
                    // Selecting a playlist closes the search before the main page shows that
                    // playlist's details.
                    collapseSearchView();
                    hideSearchView();
                    playlistMainPageHandler.showPlaylistInfo(playlistBean, true);
                }
            };

            final PlaylistSearchAdapter playlistSearchAdapter = new PlaylistSearchAdapter(results, playlistActivity, onPlayListClickListener);
            final LinearLayoutManager mLayoutManager = new LinearLayoutManager(playlistActivity.getApplicationContext(), LinearLayoutManager.VERTICAL, false);
            playlistActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        recyclerView.setHasFixedSize(true);
                        recyclerView.setLayoutManager(mLayoutManager);
                        recyclerView.setItemAnimator(new DefaultItemAnimator());
                        recyclerView.setAdapter(playlistSearchAdapter);
                        ViewCompat.setNestedScrollingEnabled(recyclerView, false);
                        recyclerView.scrollToPosition(0);
                    } catch (Exception ignored) {
                    }
                }
            });
        } else {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    ((PlaylistSearchAdapter) recyclerView.getAdapter()).changeElementList(results);
                }
            });
        }
    }

    /**
     * The wrapper fades out over 200 ms. Only when the fade ends is it set to GONE, focus moved to
     * ScrollView01, and the main page's buttons checked again.
     */
    private void hideSearchView() {
        Animator anim = ObjectAnimator.ofFloat(playlistActivity.findViewById(R.id.searchWrapper), "alpha", 1, 0).setDuration(SEARCH_ANIMATION_TIME);
        anim.addListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                playlistActivity.findViewById(R.id.searchWrapper).setVisibility(View.GONE);
                playlistActivity.findViewById(R.id.ScrollView01).requestFocus();
                playlistMainPageHandler.checkPlayShufflyButtonsVisibility();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        anim.start();
    }

    /**
     * Does nothing until the configuration thread has stored the menu.
     */
    private void collapseSearchView() {
        if (menu != null) {
            menu.findItem(R.id.action_search).collapseActionView();
        }
    }

    /**
     * searchMenuItem must already be set by configureSearchView's thread, since the first call
     * here is outside the try. The search is expanded, then its focus is cleared and the soft
     * keyboard hidden, so the keyboard does not open.
     */
    public void expandeSearchView() {
        searchMenuItem.expandActionView();
        try {
            View view = searchMenuItem.getActionView();
            view.clearFocus();
            InputMethodManager imm = (InputMethodManager) playlistActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchMenuItem.getActionView().getWindowToken(), 0);
        } catch (Exception ignored) {
        }
    }
}
