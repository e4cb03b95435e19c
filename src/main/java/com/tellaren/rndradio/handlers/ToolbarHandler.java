/*
 * Sets up the activity's toolbar, navigation drawer toggle and a search view whose suggestion list
 * is filled from background threads, and animates an equalizer icon on the player tab while a song
 * plays. configureToolbar must run first, because it looks up the tab layout, result list and
 * progress bar, loads the equalizer frames and initializes the LastFM searcher that the later
 * calls use. Each query change of three or more characters starts a worker thread, which waits,
 * may skip itself, then fetches suggestions and passes them to updateArrayAdapter, which applies
 * them on the UI thread. The fields lastStartTime and lastRequestSuggestionTime are shared by
 * those threads and decide which results are shown and when the spinner fades out.
 */
package com.tellaren.rndradio.handlers;

import android.app.SearchManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.adapters.SearchAdapter;
import com.tellaren.rndradio.beans.SearchBean;
import com.tellaren.rndradio.custom.views.SearchProgressBar;
import com.tellaren.rndradio.downloaders.GoogleSuggestionDownloader;
import com.tellaren.rndradio.enums.PlaylistType;
import com.tellaren.rndradio.enums.SearchType;
import com.tellaren.rndradio.handlers.preferences.FirstTimesHandler;
import com.tellaren.rndradio.handlers.preferences.SearchHistoryHandler;
import com.tellaren.rndradio.handlers.preferences.TagsHandler;
import com.tellaren.rndradio.handlers.preferences.ThemeHandler;
import com.tellaren.rndradio.interfaces.OnSearchResultClickListener;
import com.tellaren.rndradio.layout.LinearLayoutManagerWithSmoothScroller;
import com.tellaren.rndradio.singletons.FragmentUtilitiesSingleton;
import com.tellaren.rndradio.singletons.GenresSingleton;
import com.tellaren.rndradio.singletons.MoodsSingleton;
import com.tellaren.rndradio.singletons.RootUserSingleton;
import com.tellaren.rndradio.song.searchers.LastFMSearchManager;
import com.google.android.material.tabs.TabLayout;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.List;
import java.util.Locale;

/**
 * Holds the search, toolbar and equalizer state for one MainActivity, so it is created once per
 * activity and configured in order: configureToolbar, then configureSearchView once the options
 * menu exists.
 */
public class ToolbarHandler {
    /**
     * Read once here; both equalizer methods compare it against 11 and do nothing below that
     * level.
     */
    private final int androidVersion;
    private static final int PROGRESS_BAR_FADE_TIME = 200;
    private static final int SEARCH_ANIMATION_TIME = 200;
    /**
     * Frames of the equalizer icon, shown in array order by animateEqualizer and wrapping from the
     * last back to the first.
     */
    private static final int[] EQUALIZER_RESOURCE_IDS = {
            R.drawable.equ0,
            R.drawable.equ4,
            R.drawable.equ8,
            R.drawable.equ12,
            R.drawable.equ16,
            R.drawable.equ20,
            R.drawable.equ24,
            R.drawable.equ28,
            R.drawable.equ32,
            R.drawable.equ36
    };
    private final MainActivity mainActivity;
    // SEARCH
    private Menu menu = null;
    private final LastFMSearchManager lastFMSearchManager = new LastFMSearchManager();
    private final GoogleSuggestionDownloader googleSuggestionDownloader = new GoogleSuggestionDownloader();
    /**
     * Start time of the newest request whose results were shown; results from requests that
     * started at or before this time are dropped.
     */
    private long lastRequestSuggestionTime = System.currentTimeMillis();
    /**
     * Counts suggestion threads that skipped themselves because the query had changed; once it
     * reaches 6, the next thread runs even for stale text.
     */
    private int searchSkipIndex = 0;
    private SearchAdapter searchAdapter = null;
    private RecyclerView recyclerView;
    private TabLayout tabLayout;
    private View progressBarWrapper;
    // BITMAP
    private Drawable[] equalizerImages;
    private int equalizerColor = Color.BLACK;
    /**
     * Index of the frame currently on the tab; the first animation step advances it, so frame 3 is
     * shown first.
     */
    private int equalizerId = 2;
    private boolean isEqualizerAnimating = false;
    /**
     * Bound to the looper of the thread that constructs this object; the equalizer callbacks run
     * there.
     */
    private final Handler handler = new Handler();
    /**
     * Start time of the most recently started suggestion request; only that request may fade out
     * the spinner.
     */
    private long lastStartTime = 0;
    private static final long EQUALIZER_REFRESH_TIME = 120;

    public ToolbarHandler(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
        androidVersion = Build.VERSION.SDK_INT;
    }
    /**
     * Must run before the search view is configured and before any equalizer call, since it
     * assigns tabLayout, recyclerView, equalizerImages and progressBarWrapper.
     */
    public void configureToolbar() {
        Toolbar toolbar = mainActivity.findViewById(R.id.my_toolbar);
        mainActivity.setSupportActionBar(toolbar);
        mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mainActivity.getSupportActionBar().setHomeButtonEnabled(true);
        int primaryColor = ThemeHandler.getPrimaryColor(mainActivity.getApplicationContext());
        toolbar.setBackgroundColor(primaryColor);
        mainActivity.findViewById(R.id.appBarLayout).setBackgroundColor(primaryColor);
        mainActivity.findViewById(R.id.tab_layout).setBackgroundColor(primaryColor);

        DrawerLayout drawer = mainActivity.findViewById(R.id.drawer_layout);
        // The toggle is subclassed so that opening the drawer also collapses an open search view.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                mainActivity, drawer, toolbar, R.string.drawer_open, R.string.drawer_close) {
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                collapseSearchView();
            }
        };
        // Matches the toggle icon to the drawer's current open or closed state.
        toggle.syncState();
        drawer.addDrawerListener(toggle);

        tabLayout = mainActivity.findViewById(R.id.tab_layout);
        // carico equalizer
        equalizerImages = new Drawable[EQUALIZER_RESOURCE_IDS.length];
        // Every frame starts tinted black, matching the initial equalizerColor, so a later
        // changeEqualizerColor(Color.BLACK) does nothing.
        for(int i = 0; i<EQUALIZER_RESOURCE_IDS.length; i++){
            equalizerImages[i] = ResourcesCompat.getDrawable(mainActivity.getResources(), EQUALIZER_RESOURCE_IDS[i], null);
            equalizerImages[i].setColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_IN);
        }

        recyclerView = mainActivity.findViewById(R.id.searchRecycleView);
        lastFMSearchManager.initialize();
        DisplayMetrics dm = new DisplayMetrics();
        mainActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // A square screen counts as portrait.
        boolean isPortrait = dm.widthPixels <= dm.heightPixels;
        // On tablets, each side of the result list gets a padding of 1/6 of the screen width in
        // portrait and 1/3 in landscape; e.g. 1200 px portrait gives 200 px per side, leaving 800
        // px for results.
        if(mainActivity.getResources().getBoolean(R.bool.isTablet)){
            // To have nice search it's a good idea to have margins
            final int resultWidth;
            int screenWidth = dm.widthPixels;
            if (isPortrait){
                resultWidth = screenWidth / 6;
            } else {
                resultWidth = screenWidth / 3;
            }
            // Posted to the view's queue; top and bottom padding are read at run time and kept.
            recyclerView.post(new Runnable(){
                @Override
                public void run() {
                    recyclerView.setPadding(resultWidth, recyclerView.getPaddingTop(), resultWidth, recyclerView.getPaddingBottom());
                }
            });
        }
        progressBarWrapper = mainActivity.findViewById(R.id.clippedProgressBar);
    }
    /**
     * Does work only while no menu is stored; if the search item never appears, it returns without
     * storing the menu, so a later call can try again.
     */
    public void configureSearchView(final Menu menu){
        if(this.menu == null){
            // È necessario attendere che il menu sia creato prima di configurare la barra di ricerca
            int waitCount = 0;
            // Sleeps in 100 ms steps while the search item is still missing, at most 10 times
            // (about one second).
            while(menu.findItem(R.id.action_search) == null && waitCount < 10){
                try{
                    Thread.sleep(100);
                } catch (Exception e){
                }
                waitCount++;
            }
            // Still missing after the waits; this.menu stays null and the listeners are not
            // installed.
            if(menu.findItem(R.id.action_search) == null){
                return;
            }
            this.menu = menu;
            final SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
            // Lets the expanded search view take the whole toolbar width instead of its default
            // maximum.
            searchView.setMaxWidth(Integer.MAX_VALUE);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                public boolean onQueryTextChange(final String text) {
                    // Queries of three or more characters show the spinner and start their own
                    // thread; shorter ones start nothing.
                    if (text.length() > 2) {
                        setProgressBarVisibility(View.VISIBLE);
                        (new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try{
                                    // After the 400 ms pause the thread checks whether the query
                                    // still equals its text; stale threads skip themselves unless
                                    // six have already been skipped. Starting from 4 (set for
                                    // short input), two stale threads skip (4 to 5, 5 to 6) and
                                    // the third fetches.
                                    Thread.sleep(400);
                                    // si usa searchSkipIndex per evitare di bombardare di richieste il server con richieste di suggerimenti
                                     if (searchSkipIndex < 6 && !searchView.getQuery().toString().equals(text)) {
                                        searchSkipIndex++;
                                    } else {
                                        searchSkipIndex = 0;
                                        updateSuggestions(text);
                                    }
                                } catch (Exception e){
                                }

                            }
                        })).start();
                    } else {
                        // evito di cercare il nome dell'artista fino a quando sono presenti meno
                        // di 3 caratteri
                        searchSkipIndex = 4;
                    }
                    // Returning true marks the text change as handled by this listener.
                    return true;
                }
                @Override
                public boolean onQueryTextSubmit(String s) {
                    // Returning false lets the SearchView perform its default submit action.
                    return false;
                }
            });

            menu.findItem(R.id.action_search).setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem menuItem) {
                    ((SearchProgressBar) progressBarWrapper).initializate();
                    setProgressBarVisibility(View.INVISIBLE);
                    DrawerLayout mDrawerLayout = mainActivity.findViewById(R.id.drawer_layout);
                    mDrawerLayout.closeDrawers();
                    // quando espando devo assicurarmi che l'update dei suggerimenti non venga fermato
                    // dall'ultimo timestamp
                    lastRequestSuggestionTime = System.currentTimeMillis();
                    // On expand, the list first shows the saved history, through the same adapter
                    // path as suggestions; this.menu is already stored here, which
                    // updateArrayAdapter needs on its first call.
                    List<SearchBean> history = SearchHistoryHandler.getSearchHistoryBeans(mainActivity.getApplicationContext());
                    updateArrayAdapter(history);
                    showToolbarTips();
                    mainActivity.findViewById(R.id.search_results_wrapper).setVisibility(View.VISIBLE);
                    ((TabLayout)mainActivity.findViewById(R.id.tab_layout)).setVisibility(View.GONE);
                    // Animate translucent background opacity
                    ObjectAnimator alphaAnimationStart = ObjectAnimator.ofFloat(
                            mainActivity.findViewById(R.id.search_results_wrapper), "alpha", 0f, 1f).setDuration(SEARCH_ANIMATION_TIME);
                    alphaAnimationStart.start();
                    return true;
                }
                @Override
                public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                    // The tab layout is restored and the result panel hidden only when the 200 ms
                    // fade ends, so the results stay visible while fading.
                    ObjectAnimator alphaAnimationEnd = ObjectAnimator.ofFloat(
                            mainActivity.findViewById(R.id.search_results_wrapper), "alpha", 1f, 0f).setDuration(SEARCH_ANIMATION_TIME);
                    alphaAnimationEnd.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {}
                        @Override
                        public void onAnimationEnd(Animator animator) {
                            ((TabLayout)mainActivity.findViewById(R.id.tab_layout)).setVisibility(View.VISIBLE);
                            mainActivity.findViewById(R.id.search_results_wrapper).setVisibility(View.GONE);
                            // Moves focus off the collapsed search field.
                            mainActivity.findViewById(R.id.mainLayout).requestFocus();
                        }
                        @Override
                        public void onAnimationCancel(Animator animator) {}
                        @Override
                        public void onAnimationRepeat(Animator animator) {}
                    });
                    alphaAnimationEnd.start();
                    return true;
                }
            });
            // Links the search view to the activity's searchable configuration; any failure is
            // ignored and search still works through the listeners above.
            try{
                SearchManager searchManager = (SearchManager) mainActivity.getSystemService(Context.SEARCH_SERVICE);
                searchView.setSearchableInfo(searchManager.getSearchableInfo(mainActivity.getComponentName()));
            } catch (Exception e){
            }
        }
    }
    /**
     * Exceptions, such as a missing action bar, are swallowed so a title update never interrupts
     * playback handling.
     */
    public void showSongTitle(String songTitle, String songArtist){
        try{
            mainActivity.getSupportActionBar().setTitle(songTitle);
            mainActivity.getSupportActionBar().setSubtitle(songArtist);
        } catch (Exception e){
        }
    }
    /**
     * Only the title is reset; a subtitle set by showSongTitle stays.
     */
    public void restoreToolbarTitle(){
        mainActivity.getSupportActionBar().setTitle(mainActivity.getString(R.string.app_name));
    }
    /**
     * Runs on a worker thread. Example: request A starts at 1000 ms and B at 1300 ms. If B returns
     * first, its results show and lastRequestSuggestionTime becomes 1300, so A's later results are
     * dropped (1000 is not above 1300). If A returns first, its results show, but the spinner
     * stays until B, since 1000 differs from lastStartTime 1300.
     */
    private void updateSuggestions(String searchTitle) {
        long currentTimestamp = System.currentTimeMillis();
        if (currentTimestamp > lastStartTime) {
            lastStartTime = currentTimestamp;
        }
        List<SearchBean> searchResults;
        // Queries starting with "#" go to the Google suggestion downloader with the "#" kept; all
        // others go to LastFM.
        if(searchTitle.startsWith("#")){
            searchResults = googleSuggestionDownloader.search(searchTitle);
        } else {
            searchResults = lastFMSearchManager.getSearchSuggestions(searchTitle);
        }
        if (currentTimestamp > lastRequestSuggestionTime && searchResults != null) {
            lastRequestSuggestionTime = currentTimestamp;
            updateArrayAdapter(searchResults);
            // to decide to hide the loading icon, I have to be sure that the last request is
            // currently executing in order to prevent the loading icon disappearing
            if(currentTimestamp == lastStartTime){
                mainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        setProgressBarVisibility(View.INVISIBLE);
                    }});
            }
        }
    }

    /**
     * Called from worker threads and from the expand listener. The first call builds the adapter
     * and reads the search view from the stored menu, so configureSearchView must have stored it;
     * later calls only swap the list.
     */
    private void updateArrayAdapter(List<SearchBean> list) {
        if (searchAdapter == null) {
            final SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
            // initialize list view and adapter
            searchAdapter = new SearchAdapter(list, mainActivity,  new OnSearchResultClickListener() {
                @Override
                public void onItemClick(SearchBean item) {
                    boolean isSearching = false;
                    switch (item.getSearchElementType()){
                        case SONG:
                            // The two text fields are sent as one string, second field first,
                            // joined by the "@@@" separator.
                            mainActivity.searchSong(item.getText2() + "@@@" + item.getText1(), SearchType.SONG);
                            isSearching = true;
                            break;
                        case ARTIST:
                            mainActivity.searchSong(item.getText1(), SearchType.ARTIST);
                            isSearching = true;
                            break;
                        case TAG:
                            // The tag is passed without "#" and lowercased with the English
                            // locale; its usage counter is updated on a separate thread.
                            mainActivity.searchSongByTag(item.getText1().replace("#", "").toLowerCase(Locale.ENGLISH), PlaylistType.TAG);
                            (new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    updateTagCounters(item.getText1());
                                }
                            })).start();
                            isSearching = true;
                            break;
                        case HISTORY:
                             // Fills the field without submitting; the text change triggers
                             // onQueryTextChange and so a new suggestion request.
                             searchView.setQuery(item.getText1(), false);
                            break;
                    }
                    // Only SONG, ARTIST and TAG items reach this point; a HISTORY item leaves the
                    // search view open.
                    if(isSearching){
                        StatisticsBackendHandler.sendSearchUsed(
                                "searchtab-" + item.getSearchElementType().toString(), mainActivity.getApplicationContext());
                        collapseSearchView();
                        mainActivity.getSupportActionBar().setTitle(mainActivity.getString(R.string.searching) + "...");
                        mainActivity.getSupportActionBar().setSubtitle(null);
                    }
                }
            });
            // Created on the calling thread and attached on the UI thread together with the
            // adapter.
            final RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManagerWithSmoothScroller(mainActivity.getApplicationContext(), LinearLayoutManager.VERTICAL, false);
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        recyclerView.setHasFixedSize(true);
                        recyclerView.setLayoutManager(mLayoutManager);
                        recyclerView.setItemAnimator(new DefaultItemAnimator());
                        recyclerView.setAdapter(searchAdapter);
                        ViewCompat.setNestedScrollingEnabled(recyclerView, false);
                        recyclerView.scrollToPosition(0);
                    } catch (Exception e) {
                    }

                }
            });
        } else {
            mainActivity.runOnUiThread(new Runnable() {
                // runs the list update on the main thread
                public void run() {
                    searchAdapter.changeElementList(list);
                    recyclerView.scrollToPosition(0);
                }
            });
        }
    }
    /**
     * Does nothing until configureSearchView has stored the menu; collapsing fires the collapse
     * listener and its fade-out.
     */
    public void collapseSearchView(){
        if (menu != null) {
            menu.findItem(R.id.action_search).collapseActionView();
        }
    }
    /**
     * Shown only the first time the toolbar search is opened and only for non-root users, after a
     * 500 ms pause on a worker thread.
     */
    private void showToolbarTips() {
        if (FirstTimesHandler.isFirstTimeInToolbarSearch(mainActivity.getApplicationContext())
                && !RootUserSingleton.getInstance().isRoot()) {
            (new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(1000 / 2);
                    } catch (InterruptedException e) {
                    }
                    DialogsHandler.showTipsDialog(R.string.toolbarTips, mainActivity);
                }
            })).start();

        }
    }
    /** Simulates an animated equalizer by updating the player tab icon every
     *  EQUALIZER_REFRESH_TIME ms while a song is playing.
     */
    public void startAnimateEqualizer(){
        // The flag keeps only one chain of delayed callbacks running; animateEqualizer clears it
        // when the chain stops.
        if(!isEqualizerAnimating && androidVersion >= 11){
            isEqualizerAnimating = true;
            handler.postDelayed(notification, EQUALIZER_REFRESH_TIME);
        }
    }
    /**
     * Reposted by animateEqualizer every EQUALIZER_REFRESH_TIME ms to form the animation loop.
     */
    private final Runnable notification = new Runnable() {
         public void run() {
             animateEqualizer();
         }
     };
    /**
     * Advances one frame per call, e.g. index 9 becomes (9 + 1) % 10 = 0. The next frame is
     * scheduled in finally, so a failed icon update does not stop the loop; when no song plays,
     * nothing is rescheduled and the flag is cleared so startAnimateEqualizer can restart it.
     */
    private void animateEqualizer() {
        if(mainActivity.isSongPlaying() && androidVersion >= 11){
            try {
                equalizerId = (equalizerId + 1) % EQUALIZER_RESOURCE_IDS.length;
                tabLayout.getTabAt(FragmentUtilitiesSingleton.getInstance().getPlayerPageId()).setIcon(equalizerImages[equalizerId]);
            } catch (Exception e){
            } finally {
                handler.postDelayed(notification, EQUALIZER_REFRESH_TIME);
            }
        } else {
            isEqualizerAnimating = false;
        }

    }
   /**
    * Retints every frame only when the color changes, then sets the current frame again so the tab
    * shows the new tint at once.
    */
   public void changeEqualizerColor(int color){
        if(color!=equalizerColor) {
            for (int i = 0; i < equalizerImages.length; i++) {
                equalizerImages[i].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
            equalizerColor = color;
            tabLayout.getTabAt(FragmentUtilitiesSingleton.getInstance().getPlayerPageId()).setIcon(equalizerImages[equalizerId]);
        }
    }
    /**
     * Counts the tag as a genre if the genre list contains it, else as a mood if the mood list
     * does; genres are checked first, and a tag in neither list is not counted.
     */
    private void updateTagCounters(String tag){
        // update the tag
        tag = tag.replace("#","").toLowerCase(Locale.ENGLISH);
        String tagType = null;
        if(GenresSingleton.getInstance(mainActivity.getApplicationContext().getAssets()).getAllGenres().contains(tag)){
            tagType = "genre";
        } else if(MoodsSingleton.getInstance(mainActivity.getApplicationContext().getAssets()).getAllMoods().contains(tag)){
            tagType = "mood";
        }
        if(tagType != null) {
            TagsHandler.updateTagCounter(tag, tagType, mainActivity.getApplicationContext());
        }
    }
    /**
     * Any value other than VISIBLE fades out. The view itself is made VISIBLE in both cases, so
     * "hidden" means alpha 0; the animation starts from the current alpha.
     */
    private void setProgressBarVisibility(final int visibilityToSet){
        float showParam = (visibilityToSet == View.VISIBLE) ? 1f : 0f;
        progressBarWrapper.setVisibility(View.VISIBLE);
        ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(progressBarWrapper, "alpha", showParam)
                .setDuration(PROGRESS_BAR_FADE_TIME);
        alphaAnimation.start();
        progressBarWrapper.invalidate();
    }
}
