/*
 * Runs the charts section of the main screen: a horizontal selector of chart sources, a list of
 * top entries for the selected source, up to two filter spinners, a second list used with the
 * LASTFM_ARTISTS chart, and a "play all" button that exists as an inline copy and a fixed copy.
 * configure must run first, because it stores the activity and refresh handler and builds the
 * selector and spinner adapters that later calls rely on. initialize then fills songListsMap from
 * saved charts and background downloads, and wires the play-all button; initializeChartsVisibility
 * shows the saved selection once. Picking a chart fades the list out, rebuilds it through
 * updateChartInfo on a worker thread, and fades it back in. The saved selected-chart index, read
 * through SavedChartsHandler, indexes the three parallel arrays below, and songListsMap is shared
 * by download threads and the UI thread.
 */
package com.tellaren.rndradio.handlers;

import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.adapters.ChartChoiceAdapter;
import com.tellaren.rndradio.adapters.TopSongsAdapter;
import com.tellaren.rndradio.animations.ClickScaleAnimator;
import com.tellaren.rndradio.beans.HomeItemBean;
import com.tellaren.rndradio.beans.SongChartBean;
import com.tellaren.rndradio.beans.SongInfo;
import com.tellaren.rndradio.common.utilities.ChartSpinnersCreator;
import com.tellaren.rndradio.downloaders.ChartsDownloader;
import com.tellaren.rndradio.enums.ChartType;
import com.tellaren.rndradio.enums.SearchType;
import com.tellaren.rndradio.enums.SpinnerType;
import com.tellaren.rndradio.handlers.preferences.SavedChartsHandler;
import com.tellaren.rndradio.handlers.preferences.ThemeHandler;
import com.tellaren.rndradio.interfaces.OnItemClickListener;
import com.tellaren.rndradio.layout.LinearLayoutManagerWithSmoothScroller;
import com.tellaren.rndradio.singletons.AudiusChartIntervalSingleton;
import com.tellaren.rndradio.singletons.ChartMusicGenresSingleton;
import com.tellaren.rndradio.singletons.CrossApplicationReferencesSingleton;
import com.tellaren.rndradio.singletons.ItunesSingleton;
import com.tellaren.rndradio.singletons.ShufflyMusicChartIntervalSingleton;
import com.tellaren.rndradio.singletons.SpotifyCountriesSingleton;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChartsHandler {

    /**
     * Parallel arrays: index i in CHART_SELECTOR_RESOURCE_IDS, CHART_TITLES and CHART_TYPES
     * describes the same chart, and the saved selected-chart index points into all three, so a new
     * chart must be added at the same position in each. The drawable id also identifies a selector
     * item: getSelectedByResId maps it back to an index, and adaptChartSelectorView compares it
     * with the image view's tag.
     */
    private static final Integer[] CHART_SELECTOR_RESOURCE_IDS = new Integer[]{R.drawable.shufflymusic_chart, R.drawable.itunes, R.drawable.spotify, R.drawable.lastfm, R.drawable.soundcloud_round, R.drawable.audius};
    private static final Integer[] CHART_TITLES = new Integer[]{R.string.shufflyMusicTopSongs, R.string.itunesTopSongs, R.string.spotifyTopSongs, R.string.lastfmTopArtists, R.string.soundcloudTopSongs, R.string.audiusTopSongs};
    private static final ChartType[] CHART_TYPES = new ChartType[]{ChartType.SHUFFLY_MUSIC, ChartType.ITUNES, ChartType.SPOTIFY, ChartType.LASTFM_ARTISTS, ChartType.SOUNDCLOUD, ChartType.AUDIUS};
    /**
     * Milliseconds, used both for the selector highlight animation and for the fade-in after a
     * refresh.
     */
    private static final int SELECTOR_ANIMATION_TIME = 500;
    /**
     * Scale of the selected selector icon. Unselected icons use scale 1 and alpha SELECTOR_ALPHA,
     * and the selected one uses alpha 1.
     */
    private static final float SELECTOR_SCALE = 1.4f;
    private static final float SELECTOR_ALPHA = 0.7f;
    /**
     * The chart wrapper slides by its width divided by this factor, using integer division; a 1080
     * px wide wrapper moves 108 px.
     */
    private static final int SLIDE_WIDTH_FACTOR = 10;

    private MainActivity mainActivity;
    /**
     * One downloader instance is shared by every download thread that downloadChart runs on.
     */
    private final ChartsDownloader chartsDownloader = new ChartsDownloader();
    /**
     * Kept so that setChartSelectorAlpha can look up selector children by position. It stays null
     * until configure runs, and setChartSelectorAlpha then does nothing.
     */
    private RecyclerView.LayoutManager chartSelectorLayout;
    /**
     * Makes initializeChartsVisibility do its work only once, and only after its posting step
     * succeeds.
     */
    private boolean firstShow = true;
    private ViewPager viewPager;
    private View playAllButton;
    private View playAllFixedButton;
    /**
     * Tracks which play-all copy is showing, so adjustPlayAllVisibility changes visibility only
     * when the inline button crosses the fixed one, not on every scroll event.
     */
    private boolean isFixedVisible = false;
    private SwipeRefreshHandler swipeRefreshHandler;
    /**
     * ChartType to List<ArrayAdapter<String>>. It is filled only by intializeSpinners and holds
     * only types with at least one adapter, so a missing key means that chart has no spinners.
     */
    private final Map<ChartType, Object> spinnersMap = new HashMap<>();
    /**
     * ChartType to List<SongChartBean>, stored as Object and cast on read. It is synchronized
     * because initialize's loop, the download threads, spinner-triggered refreshes and UI click
     * handlers all read or write it.
     */
    private final Map<ChartType, Object> songListsMap = Collections.synchronizedMap(new HashMap<>());


    /**
     * Does nothing. configure must be called before any other method, because each of them uses
     * mainActivity.
     */
    public ChartsHandler() {

    }

    /**
     * mainActivity must be assigned before the two setup calls, since both look up views or
     * resources through it.
     */
    public void configure(MainActivity mainActivity, SwipeRefreshHandler swipeRefreshHandler) {
        this.mainActivity = mainActivity;
        this.swipeRefreshHandler = swipeRefreshHandler;
        configureChartSelector();
        intializeSpinners();
    }

    /**
     * Expects configure to have run. Chart loading goes to background threads at minimum priority,
     * while padding and the play-all setup run on the calling thread.
     */
    public void initialize() {
        viewPager = mainActivity.findViewById(R.id.pager);
        Thread chartsThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // For each chart type in the charts section, the saved list is read first. A
                // download starts when there is no saved list, when it is empty, or when
                // shouldRefreshChart reports it stale. A non-empty saved list is still put into
                // the map right away, so the UI has something to show while the refresh runs.
                for (final ChartType chartType : ChartType.getListForChartsSection()) {
                    final List<SongChartBean> savedList = SavedChartsHandler.getSavedChart(chartType, mainActivity.getApplicationContext());
                    final boolean shouldRefreshList = SavedChartsHandler.shouldRefreshChart(chartType, mainActivity.getApplicationContext());
                    if (savedList == null || savedList.size() == 0 || shouldRefreshList) {
                        Thread downloadChartThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Passing true makes downloadChart save the result, put it into
                                // the map and redraw the currently selected chart.
                                List<SongChartBean> chart = downloadChart(chartType, true);
                                // The map is written from several download threads and from this
                                // loop. A list that downloads quickly can also be overwritten
                                // below by the older saved list if the loop reaches this chart
                                // afterwards.
                                songListsMap.put(chartType, chart);
                                // LASTFM_SONGS is not shown in the main list; it feeds the second
                                // list view that appears next to the LASTFM_ARTISTS grid.
                                if (chartType == ChartType.LASTFM_SONGS) {
                                    configureLastFmSecondAdapter(chart);
                                }
                            }
                        });
                        // Minimum priority keeps these network threads from competing with the UI
                        // thread.
                        downloadChartThread.setPriority(Thread.MIN_PRIORITY);
                        downloadChartThread.start();
                    }
                    if (savedList != null && savedList.size() > 0) {
                        songListsMap.put(chartType, savedList);
                        if (chartType == ChartType.LASTFM_SONGS) {
                            configureLastFmSecondAdapter(savedList);
                        }
                    }
                }
            }
        });
        chartsThread.setPriority(Thread.MIN_PRIORITY);
        chartsThread.start();
        DisplayMetrics metrics = new DisplayMetrics();
        mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Portrait when the width is not larger than the height: 1200x1920 gives 0, and 1920x1200
        // gives 1.
        int orientation = (metrics.widthPixels <= metrics.heightPixels) ? 0 : 1;//0 is vertical, 1 is horizontal
        // On tablets in portrait, both chart lists get side padding of a sixth of the screen width
        // on each side; a 1200 px wide screen gives 200 px on the left and right, leaving 800 px
        // for content. The padding is posted so it runs on the UI thread once the views are
        // attached, and any exception, such as a view that is not found, skips the padding.
        if (mainActivity.getResources().getBoolean(R.bool.isTablet) && orientation == 0) {
            try {
                final View recycleView = mainActivity.findViewById(R.id.top_songs_recycler_view);
                final int paddingSize = metrics.widthPixels / 6;
                recycleView.post(new Runnable() {
                    @Override
                    public void run() {
                        recycleView.setPadding(paddingSize, 0, paddingSize, 0);
                    }
                });
                final View recycleView2 = mainActivity.findViewById(R.id.top_songs_second_recycler_view);
                recycleView2.post(new Runnable() {
                    @Override
                    public void run() {
                        recycleView2.setPadding(paddingSize, 0, paddingSize, 0);
                    }
                });
            } catch (Exception ignored) {
            }
        }
        initializePlayAllButton();
    }

    /**
     * Finds the inline play-all header and the fixed copy, colors both with the theme's primary
     * color, keeps them in step with scrolling, and gives both copies the same click handler. The
     * lookup loop repeats, without sleeping, while both views are still null.
     */
    private void initializePlayAllButton() {
        while (playAllButton == null && playAllFixedButton == null) {
            try {
                playAllButton = mainActivity.findViewById(R.id.playall_header_view);
                playAllFixedButton = mainActivity.findViewById(R.id.playall_fixed_header_view);
                if(playAllButton != null && playAllFixedButton != null) {
                    break;
                }
            } catch (Exception ignored) {
            }
        }
        // Posted to the UI thread: the fixed copy starts hidden, and both backgrounds are cast to
        // GradientDrawable, so the layouts must give them shape drawables.
        playAllFixedButton.post(new Runnable() {
            @Override
            public void run() {
                playAllFixedButton.setVisibility(View.GONE);
                ((GradientDrawable) playAllButton.getBackground()).setColor(ThemeHandler.getPrimaryColor(mainActivity.getApplicationContext()));
                ((GradientDrawable) playAllFixedButton.getBackground()).setColor(ThemeHandler.getPrimaryColor(mainActivity.getApplicationContext()));
            }
        });
        ((ScrollView) mainActivity.findViewById(R.id.topSongsMainView)).getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Runs on every scroll change of topSongsMainView, so the two play-all copies swap
                // as the inline one passes the fixed one.
                adjustPlayAllVisibility();
            }
        });
        // Shared by both copies, so a tap behaves the same whichever copy is visible.
        View.OnClickListener onPlayAllClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int selectedChart = SavedChartsHandler.getSelectedChart(mainActivity.getApplicationContext());
                // Clamps an out-of-range saved index to the last chart; a saved 7 becomes 5, which
                // is AUDIUS.
                selectedChart = selectedChart >= CHART_TYPES.length ? CHART_TYPES.length - 1 : selectedChart;
                ChartType chartType = CHART_TYPES[selectedChart];
                // The artists chart has no playable song list of its own, so play-all uses the
                // LASTFM_SONGS list shown in the second list view.
                if (chartType == ChartType.LASTFM_ARTISTS) {
                    chartType = ChartType.LASTFM_SONGS;
                }
                List<SongChartBean> chart = (List<SongChartBean>) songListsMap.get(chartType);
                // Nothing happens if the list has not loaded yet or is empty.
                if (chart != null && chart.size() > 0) {
                    if (playAllButton.getVisibility() == View.VISIBLE) {
                        ClickScaleAnimator.addAnimation(playAllButton);
                    }
                    if (playAllFixedButton.getVisibility() == View.VISIBLE) {
                        ClickScaleAnimator.addAnimation(playAllFixedButton);
                    }
                    // The chart type and the full list are stored in the shared singleton before
                    // the search starts. Playback then begins with the link of the first entry,
                    // using SearchType.CHART.
                    CrossApplicationReferencesSingleton.getInstance().setSelectedChartType(chartType);
                    CrossApplicationReferencesSingleton.getInstance().setSelectedSongList(chart);
                    mainActivity.searchSong(chart.get(0).getLink(), SearchType.CHART);
                    // The statistics tag is built from the enum name, for example
                    // "chart-playall-ITUNES".
                    StatisticsBackendHandler.sendSearchUsed("chart-playall-" + chartType.toString(), mainActivity.getApplicationContext());
                }
            }
        };
        playAllButton.findViewById(R.id.playAllTouchableView).setOnClickListener(onPlayAllClick);
        playAllFixedButton.findViewById(R.id.playAllTouchableView).setOnClickListener(onPlayAllClick);
    }

    /**
     * Compares the on-screen y positions of the two copies. Once the inline button reaches or
     * passes the fixed one (inline y <= fixed y), the inline copy becomes INVISIBLE, which keeps
     * its layout space so the content does not jump, and the fixed copy is shown. When the inline
     * button moves back below, they swap again. For example, with the fixed copy at y 120, the
     * inline copy at 300 stays visible, and at 110 they swap.
     */
    private void adjustPlayAllVisibility() {
        //adjust play all buttons visibility
        int[] locationOptions = new int[2];
        playAllButton.getLocationOnScreen(locationOptions);
        int[] locationFixed = new int[2];
        playAllFixedButton.getLocationOnScreen(locationFixed);
        if (locationOptions[1] <= locationFixed[1] && !isFixedVisible) {
            playAllButton.setVisibility(View.INVISIBLE);
            playAllFixedButton.setVisibility(View.VISIBLE);
            isFixedVisible = true;
        } else if (locationOptions[1] > locationFixed[1] && isFixedVisible) {
            playAllButton.setVisibility(View.VISIBLE);
            playAllFixedButton.setVisibility(View.GONE);
            isFixedVisible = false;
        }
    }


    /**
     * Builds the horizontal list of source icons. A tap maps the icon's drawable id to an index.
     * If the index differs from the saved selection, the list scrolls to it, the highlight
     * animates, the chart layout animates out and in, and the new index is saved on a background
     * thread. Tapping the already selected icon does nothing.
     */
    private void configureChartSelector() {
        final RecyclerView recyclerView = mainActivity.findViewById(R.id.chart_choice_recycler_view);
        final ChartChoiceAdapter adapter = new ChartChoiceAdapter(Arrays.asList(CHART_SELECTOR_RESOURCE_IDS), new OnItemClickListener() {
            @Override
            public void onItemClick(Integer resourceId) {
                int selected = getSelectedByResId(resourceId);
                if (SavedChartsHandler.getSelectedChart(mainActivity.getApplicationContext()) != selected) {
                    recyclerView.smoothScrollToPosition(selected);
                    setChartSelectorAlpha(selected, true);
                    animateChartLayout(selected);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Saved off the UI thread. animateChartLayout and updateChartInfo
                            // receive the index as a parameter, so they do not depend on this
                            // write having finished.
                            SavedChartsHandler.saveSelectedChart(selected, mainActivity.getApplicationContext());
                        }
                    }).start();
                }
            }

            // The selector's listener uses only the Integer overload; this and the other overloads
            // do nothing here.
            @Override
            public void onItemClick(HomeItemBean homeItemBean) {

            }

            @Override
            public void onItemClick(SongInfo songInfo) {

            }

            @Override
            public void onItemClick(SongChartBean songChartBean) {

            }
        });
        recyclerView.setHasFixedSize(true);
        // Also kept in chartSelectorLayout for setChartSelectorAlpha's lookups by position.
        chartSelectorLayout =
                new LinearLayoutManagerWithSmoothScroller(mainActivity.getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(chartSelectorLayout);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        // Every child attached while scrolling goes through adaptChartSelectorView, so a recycled
        // view does not keep the enlarged look of the selected icon.
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                adaptChartSelectorView(view);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {

            }
        });
    }

    /**
     * Asks ChartSpinnersCreator for adapters for every ChartType value. Only non-empty results are
     * stored, and updateChartInfo later uses them to decide whether to show two, one or no
     * spinners.
     */
    private void intializeSpinners() {
        for (ChartType chartType : ChartType.values()) {
            List<ArrayAdapter<String>> spinnerList = ChartSpinnersCreator.create(chartType, mainActivity);
            if (spinnerList != null && spinnerList.size() > 0) {
                spinnersMap.put(chartType, spinnerList);
            }
        }
    }

    /*dims and resets the scale of an attached selector item that isn't the selected chart*/
    private void adaptChartSelectorView(View view) {
        // Clamps the saved index the same way as the play-all handler, so an out-of-range value
        // highlights the last icon.
        int selectedChart = SavedChartsHandler.getSelectedChart(mainActivity.getApplicationContext());
        selectedChart = selectedChart >= CHART_SELECTOR_RESOURCE_IDS.length ? CHART_SELECTOR_RESOURCE_IDS.length - 1 : selectedChart;
        int resourceId = CHART_SELECTOR_RESOURCE_IDS[selectedChart];
        // The image view's tag is unboxed and compared with the selected drawable id. Only icons
        // that are not selected are reset; the selected one keeps whatever scale and alpha it has.
        if (((Integer) view.findViewById(R.id.chartChoiceImageView).getTag()) != resourceId) {
            View imageView = view.findViewById(R.id.chartChoiceImageView);
            OvershootInterpolator interpolator = new OvershootInterpolator(3);
            // A 1 ms duration applies alpha SELECTOR_ALPHA and scale 1 practically at once.
            ObjectAnimator.ofFloat(imageView, "alpha", SELECTOR_ALPHA).setDuration(1).start();
            ObjectAnimator scaleXObject = ObjectAnimator.ofFloat(imageView, "scaleX", 1).setDuration(1);
            scaleXObject.setInterpolator(interpolator);
            scaleXObject.start();
            ObjectAnimator scaleYObject = ObjectAnimator.ofFloat(imageView, "scaleY", 1).setDuration(1);
            scaleYObject.setInterpolator(interpolator);
            scaleYObject.start();
        }
    }

    /**
     * Runs once per handler. It waits on the calling thread up to 5 × 500 ms = 2.5 s for the
     * selector list to exist. firstShow is cleared only after the post succeeds; if the view is
     * still not found, the exception is caught and the next call tries again.
     */
    public void initializeChartsVisibility() {
        if (firstShow) {
            //hard loop
            int i = 0;
            while (mainActivity.findViewById(R.id.chart_choice_recycler_view) == null && i < 5) {
                try {
                    Thread.sleep(500);
                    i++;
                } catch (Exception ignored) {
                }
            }
            final RecyclerView recyclerView = mainActivity.findViewById(R.id.chart_choice_recycler_view);
            try {
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        final int selected = SavedChartsHandler.getSelectedChart(mainActivity.getApplicationContext());
                        // The list is scrolled first, and the highlight is posted again
                        // afterwards, because setChartSelectorAlpha only affects children that
                        // findViewByPosition can return once the layout for the new position has
                        // run.
                        recyclerView.scrollToPosition(selected);
                        recyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                setChartSelectorAlpha(selected, false);
                                // refresh false: the list comes from songListsMap and no network
                                // call is made.
                                updateChartInfo(selected, false);
                            }
                        });
                    }
                });
                firstShow = false;
            } catch (final Exception ignored) {
            }
        }
    }

    /**
     * Shows the title and logo, picks the list, either cached from songListsMap (refresh false) or
     * downloaded (refresh true), and waits up to 2.5 s for the main list view. It then reuses or
     * creates the adapter, rebuilds the spinners when refresh is false, and posts the list setup
     * to the UI thread. With refresh true the download runs on the calling thread, which is why
     * callers run it on worker threads.
     */
    private void updateChartInfo(final int selected, final boolean refresh) {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ((TextView) mainActivity.findViewById(R.id.chartTopTitle)).setText(CHART_TITLES[selected]);
                    ((ImageView) mainActivity.findViewById(R.id.chartLogo)).setImageResource(CHART_SELECTOR_RESOURCE_IDS[selected]);
                } catch (Exception ignored) {
                }
            }
        });
        // Clamps the index for CHART_TYPES; a selection of 6 or more becomes 5 (AUDIUS).
        int selectedIndex = selected >= CHART_TYPES.length ? CHART_TYPES.length - 1 : selected;
        final ChartType chartType = CHART_TYPES[selectedIndex];
        List<SongChartBean> songList;
        if (!refresh) {
            songList = (List<SongChartBean>) songListsMap.get(chartType);
            // An empty list stands in when the chart has not loaded yet, so the adapter always
            // gets a non-null list.
            if (songList == null) {
                songList = new ArrayList<>();
            }
        } else {
            // withNotification is false here: with true, downloadChart would call updateChartInfo
            // itself and redraw a second time.
            songList = downloadChart(chartType, false);
            if (songList == null) {
                songList = new ArrayList<>();
            }
            // An empty list is stored even when the download returned null, so later reads of the
            // map show an empty chart.
            songListsMap.put(chartType, songList);
        }
        int i = 0;
        while (mainActivity.findViewById(R.id.top_songs_recycler_view) == null && i < 5) {
            try {
                Thread.sleep(500);
                i++;
            } catch (Exception ignored) {
            }
        }
        final RecyclerView recyclerView = mainActivity.findViewById(R.id.top_songs_recycler_view);
        RecyclerView.LayoutManager mLayoutManager;
        // Artists are shown in a two-column grid; every other chart uses a vertical list.
        if (chartType == ChartType.LASTFM_ARTISTS) {
            mLayoutManager = new GridLayoutManager(mainActivity, 2);
        } else {
            mLayoutManager =
                    new LinearLayoutManagerWithSmoothScroller(mainActivity.getApplicationContext(), LinearLayoutManager.VERTICAL, false);

        }
        final RecyclerView.LayoutManager layoutManager = mLayoutManager;
        final boolean shouldCreateAdapter;
        final TopSongsAdapter adapter;
        // The first call creates the adapter, which is only attached in the posted block below
        // (shouldCreateAdapter). Later calls reuse the attached adapter and swap in the new list,
        // chart type and listener, so clicks dispatch by the newly selected type.
        if (recyclerView == null || recyclerView.getAdapter() == null) {
            adapter = new TopSongsAdapter(songList, mainActivity, chartType, new OnItemClickListener() {
                @Override
                public void onItemClick(SongChartBean songChartBean) {
                    // Link-based charts open the entry's link as an INTENT search. LASTFM_ARTISTS
                    // searches "artist song" as an ARTIST search. Song charts join artist and
                    // title with "@@@" for a SONG search, for example "Artist@@@Title". JAMENDO
                    // also uses the link. Each click then sends a "chart-" plus enum name
                    // statistics event.
                    switch (chartType) {
                        case SOUNDCLOUD:
                        case FANBURST:
                        case SHUFFLY_MUSIC:
                        case AUDIUS:
                            mainActivity.searchSong(songChartBean.getLink(), SearchType.INTENT);
                            break;
                        case LASTFM_ARTISTS:
                            mainActivity.searchSong(songChartBean.getArtist() + " " + songChartBean.getSong(), SearchType.ARTIST);
                            break;
                        case LASTFM_SONGS:
                        case ITUNES:
                        case SPOTIFY:
                            mainActivity.searchSong(songChartBean.getArtist() + "@@@" + songChartBean.getSong(), SearchType.SONG);
                            break;
                        case JAMENDO:
                            mainActivity.searchSong(songChartBean.getLink(), SearchType.INTENT);
                            break;
                    }
                    StatisticsBackendHandler.sendSearchUsed("chart-" + chartType.toString(), mainActivity.getApplicationContext());
                }

                @Override
                public void onItemClick(Integer integer) {
                }

                @Override
                public void onItemClick(HomeItemBean homeItemBean) {
                }

                @Override
                public void onItemClick(SongInfo songInfo) {
                }
            });
            shouldCreateAdapter = true;
        } else {
            shouldCreateAdapter = false;
            adapter = (TopSongsAdapter) recyclerView.getAdapter();
            // The same dispatch as in the new-adapter branch, so the click behaviour is the same
            // whether the adapter is new or reused.
            adapter.changeSongList(songList, chartType, new OnItemClickListener() {
                @Override
                public void onItemClick(SongChartBean songChartBean) {
                    switch (chartType) {
                        case SOUNDCLOUD:
                        case FANBURST:
                        case SHUFFLY_MUSIC:
                        case AUDIUS:
                            mainActivity.searchSong(songChartBean.getLink(), SearchType.INTENT);
                            break;
                        case LASTFM_ARTISTS:
                            mainActivity.searchSong(songChartBean.getArtist() + " " + songChartBean.getSong(), SearchType.ARTIST);
                            break;
                        case ITUNES:
                        case LASTFM_SONGS:
                        case SPOTIFY:
                            mainActivity.searchSong(songChartBean.getArtist() + "@@@" + songChartBean.getSong(), SearchType.SONG);
                            break;
                        case JAMENDO:
                            mainActivity.searchSong(songChartBean.getLink(), SearchType.INTENT);
                            break;
                    }
                    StatisticsBackendHandler.sendSearchUsed("chart-" + chartType.toString(), mainActivity.getApplicationContext());
                }

                @Override
                public void onItemClick(Integer integer) {
                }

                @Override
                public void onItemClick(HomeItemBean homeItemBean) {
                }

                @Override
                public void onItemClick(SongInfo songInfo) {
                }
            });
        }
        // Spinners are rebuilt only when refresh is false. A refresh that a spinner change
        // triggered therefore leaves the spinners and their listeners as they are.
        if (!refresh) {
            //now need to rebuild the spinners
            final List<ArrayAdapter<String>> spinnerList = (List<ArrayAdapter<String>>) spinnersMap.get(chartType);
            if (spinnerList != null) {
                // At most two spinners: index j picks spinner1 or spinner2, the j-th SpinnerType
                // and the j-th adapter, so the spinner types for a chart must line up with the
                // adapters created for it.
                final int[] spinnerId = new int[]{R.id.spinner1, R.id.spinner2};
                final List<SpinnerType> spinnerTypes = ChartSpinnersCreator.getSpinnerTypeForChart(chartType);
                for (int j = 0; j < spinnerTypes.size(); j++) {
                    final int finalJ = j;
                    //make sure UI thread
                    final Spinner spinner = mainActivity.findViewById(spinnerId[j]);
                    if(spinner!=null){
                        // Posted so that changing the adapter, selection and listener happens on
                        // the UI thread even when updateChartInfo runs on a worker thread.
                        spinner.post(new Runnable() {
                            @Override
                            public void run() {
                                spinner.setVisibility(View.VISIBLE);
                                //and now set the right data
                                spinner.setAdapter(spinnerList.get(finalJ));
                                // Restores the saved selection for this spinner type, so downloads
                                // and the visible filter agree.
                                spinner.setSelection(SavedChartsHandler.getSpinnerSelection(spinnerTypes.get(finalJ), mainActivity.getApplicationContext()));
                                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    // Each rebuild installs a new listener, so the count starts
                                    // again at 0 for every new listener.
                                    int counter = 0;
                                    @Override
                                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                        //the first selection event comes from setting up the spinner and is skipped
                                        if (++counter > 1) {
                                            // The selection is saved before the refresh, because
                                            // downloadChart reads the saved spinner selections to
                                            // build its request.
                                            SavedChartsHandler.saveSpinnerSelection(spinnerTypes.get(finalJ), i, mainActivity.getApplicationContext());
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The loading indicator is shown only while the
                                                    // pager is on item 1. The chart is then downloaded
                                                    // again with the same selected index.
                                                    if (viewPager.getCurrentItem() == 1) {
                                                        swipeRefreshHandler.showLoading();
                                                    }
                                                    updateChartInfo(selected, true);
                                                }
                                            }).start();
                                        }
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> adapterView) {

                                    }
                                });
                            }
                        });
                    }
                }
            }
            // With no adapters both spinners are hidden; with one, only spinner2 is hidden. With
            // two, both were already made visible by the posted blocks above.
            if (spinnerList == null || spinnerList.size() == 0) {
                //hide spinners
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mainActivity.findViewById(R.id.spinner1).setVisibility(View.GONE);
                            mainActivity.findViewById(R.id.spinner2).setVisibility(View.GONE);
                        } catch (Exception ignored) {
                        }
                    }
                });
            }else if(spinnerList.size() == 1){
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mainActivity.findViewById(R.id.spinner2).setVisibility(View.GONE);
                        } catch (Exception ignored) {
                        }
                    }
                });
            }

        }
        try {
            // Runs on the UI thread. The loading indicator is always hidden, and the layout
            // manager is replaced every time because the chart may switch between grid and list. A
            // reused adapter has its recycled view pool cleared first, so view holders built for
            // the previous chart type are not reused before notifyDataSetChanged.
            // secondChartWrapper is shown only for LASTFM_ARTISTS, and the fade-in runs only after
            // a refresh.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshHandler.hideLoading();
                    try {
                        recyclerView.setHasFixedSize(true);
                        recyclerView.setLayoutManager(layoutManager);
                        recyclerView.setItemAnimator(new DefaultItemAnimator());
                        if (shouldCreateAdapter) {
                            recyclerView.setAdapter(adapter);
                        } else {
                            recyclerView.getRecycledViewPool().clear();
                            adapter.notifyDataSetChanged();
                        }
                        ViewCompat.setNestedScrollingEnabled(recyclerView, false);
                        try {
                            //special view for lastFM, the second chart is currently important
                            if (chartType == ChartType.LASTFM_ARTISTS) {
                                mainActivity.findViewById(R.id.secondChartWrapper).setVisibility(View.VISIBLE);
                            } else {
                                mainActivity.findViewById(R.id.secondChartWrapper).setVisibility(View.GONE);
                            }
                        } catch (Exception ignored) {
                        }

                        if (refresh) {
                            setAppearAnimation(recyclerView);
                        }
                    } catch (Exception ignored) {
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Fades the view from alpha 0 to 1 over SELECTOR_ANIMATION_TIME (500 ms), slowing down towards
     * the end.
     */
    private void setAppearAnimation(View view) {
        DecelerateInterpolator interpolator = new DecelerateInterpolator();
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 0, 1);
        animator.setDuration(SELECTOR_ANIMATION_TIME);
        animator.setInterpolator(interpolator);
        animator.start();
    }

    /**
     * For each selector position whose view is currently laid out, the selected index gets alpha 1
     * and scale SELECTOR_SCALE (1.4), and the others get alpha 0.7 and scale 1. The change takes
     * 500 ms when animated and 1 ms otherwise, and the overshoot interpolator with tension 3 makes
     * the scale pass its target before settling. Positions without a view are skipped;
     * adaptChartSelectorView dims them when they attach.
     */
    private void setChartSelectorAlpha(int selected, boolean animate) {
        if (chartSelectorLayout != null) {
            for (int i = 0; i < CHART_SELECTOR_RESOURCE_IDS.length; i++) {
                View childView = chartSelectorLayout.findViewByPosition(i);
                if (childView != null) {
                    View imageView = childView.findViewById(R.id.chartChoiceImageView);
                    float scale;
                    float alpha;
                    if (i == selected) {
                        alpha = 1;
                        scale = SELECTOR_SCALE;
                    } else {
                        alpha = SELECTOR_ALPHA;
                        scale = 1;
                    }
                    int animationTime;
                    if (animate) {
                        animationTime = SELECTOR_ANIMATION_TIME;
                    } else {
                        animationTime = 1;
                    }
                    OvershootInterpolator overshootInterpolator = new OvershootInterpolator(3);
                    ObjectAnimator.ofFloat(imageView, "alpha", alpha).setDuration(animationTime).start();
                    ObjectAnimator xAnimation = ObjectAnimator.ofFloat(imageView, "scaleX", scale).setDuration(animationTime);
                    xAnimation.setInterpolator(overshootInterpolator);
                    xAnimation.start();
                    ObjectAnimator yAnimation = ObjectAnimator.ofFloat(imageView, "scaleY", scale).setDuration(animationTime);
                    yAnimation.setInterpolator(overshootInterpolator);
                    yAnimation.start();
                }
            }
        }
    }

    /**
     * Linear search over the drawable ids using equals, since they are boxed Integers. An unknown
     * id returns 0, the first chart.
     */
    private int getSelectedByResId(Integer resourceId) {
        for (int i = 0; i < CHART_SELECTOR_RESOURCE_IDS.length; i++) {
            if (CHART_SELECTOR_RESOURCE_IDS[i].equals(resourceId))
                return i;
        }
        return 0;
    }

    /**
     * Fades chartWrapper out over 250 ms while sliding its left edge right by
     * width/SLIDE_WIDTH_FACTOR. When the fade ends, a worker thread rebuilds the content through
     * updateChartInfo, which may block on its view waits. After that, the fade-in and a slide back
     * from -width/10 to 0 are posted. For a 1080 px wrapper, it moves 0 to 108 px out and -108 to
     * 0 px in.
     */
    private void animateChartLayout(final int selected) {
        final View chartWrapper = mainActivity.findViewById(R.id.chartWrapper);
        ObjectAnimator animator = ObjectAnimator.ofFloat(chartWrapper, "alpha", 1, 0).setDuration(250);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                Thread chartDownloaderThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        updateChartInfo(selected, false);
                        ((RecyclerView) mainActivity.findViewById(R.id.top_songs_recycler_view)).post(new Runnable() {
                            @Override
                            public void run() {
                                ObjectAnimator.ofFloat(chartWrapper, "alpha", 0, 1).setDuration(250).start();
                                ObjectAnimator slideAnimation = ObjectAnimator.ofInt(chartWrapper, "left", -chartWrapper.getWidth() / SLIDE_WIDTH_FACTOR, 0).setDuration(250);
                                slideAnimation.setInterpolator(new DecelerateInterpolator());
                                slideAnimation.start();
                            }
                        });
                    }
                });
                chartDownloaderThread.setPriority(Thread.MIN_PRIORITY);
                chartDownloaderThread.start();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animator.start();
        ObjectAnimator slideAnimation = ObjectAnimator.ofInt(chartWrapper, "left", 0, chartWrapper.getWidth() / SLIDE_WIDTH_FACTOR).setDuration(250);
        slideAnimation.setInterpolator(new AccelerateInterpolator());
        slideAnimation.start();
    }

    /**
     * Builds each request from saved spinner indexes, mapped to codes, intervals or genres through
     * the singletons, and downloads on the calling thread. A non-null result is saved. Types
     * without a case here, such as JAMENDO, keep the initial empty list, which is then saved. A
     * null from the downloader is returned as is, and nothing is saved.
     */
    private List<SongChartBean> downloadChart(ChartType chartType, boolean withNotification) {
        List<SongChartBean> chart = new ArrayList<>();
        switch (chartType) {
            case AUDIUS:
                // The saved AUDIUS_INTERVAL spinner index is turned into the interval string the
                // downloader expects.
                String audiusInterval = AudiusChartIntervalSingleton.getInstance().getInterval(SavedChartsHandler.getSpinnerSelection(SpinnerType.AUDIUS_INTERVAL, mainActivity.getApplicationContext()));
                chart = chartsDownloader.downloadAudiusChart(audiusInterval);
                break;
            case LASTFM_ARTISTS:
                chart = chartsDownloader.downloadLastFMChart();
                break;
            case LASTFM_SONGS:
                chart = chartsDownloader.downloadLastFMSongsChart();
                break;
            case ITUNES:
                String isoCode = ItunesSingleton.getInstance(mainActivity).getIsoCode(SavedChartsHandler.getSpinnerSelection(SpinnerType.ITUNES_COUNTRY, mainActivity.getApplicationContext()));
                String genreCode = ItunesSingleton.getInstance(mainActivity).getGenreCode(SavedChartsHandler.getSpinnerSelection(SpinnerType.ITUNES_GENRE, mainActivity.getApplicationContext()));
                chart = chartsDownloader.downloadItunesChart(isoCode, genreCode);
                break;
            case SHUFFLY_MUSIC:
                String interval = ShufflyMusicChartIntervalSingleton.getInstance().getInterval(SavedChartsHandler.getSpinnerSelection(SpinnerType.SHUFFLY_MUSIC_INTERVAL, mainActivity.getApplicationContext()));
                chart = chartsDownloader.downloadShufflyMusicChart(interval);
                break;
            case SOUNDCLOUD:
                int genre = SavedChartsHandler.getSpinnerSelection(SpinnerType.SOUNDCLOUD_GENRE, mainActivity.getApplicationContext());
                chart = chartsDownloader.downloadSoundcloudChart(ChartMusicGenresSingleton.getInstance().getGenre(genre));
                break;
            case FANBURST:
                chart = chartsDownloader.downloadFanburstChart();
                break;
            case SPOTIFY:
                String spotifyIsoCode = SpotifyCountriesSingleton.getInstance().getIsoCode(SavedChartsHandler.getSpinnerSelection(SpinnerType.SPOTIFY_COUNTRY, mainActivity.getApplicationContext()));
                chart = chartsDownloader.downloadSpotifyChart(spotifyIsoCode);
                break;
        }
        // A null result leaves the previously saved chart and the map entry unchanged.
        if (chart != null) {
            SavedChartsHandler.saveChart(chart, chartType, mainActivity.getApplicationContext());
            if (withNotification) {
                // This redraws whichever chart is currently selected, not necessarily the one that
                // was just downloaded. The list for the downloaded chart is put into the map first
                // so that the redraw can read it.
                songListsMap.put(chartType, chart);
                updateChartInfo(SavedChartsHandler.getSelectedChart(mainActivity.getApplicationContext()), false);
            }
        }
        return chart;
    }

    /**
     * Builds a new adapter for the LASTFM_SONGS list in the second list view, replacing any
     * earlier one, and attaches it on the UI thread. It is called from initialize's background
     * threads, so its wait does not block the UI.
     */
    private void configureLastFmSecondAdapter(List<SongChartBean> list) {
        final ChartType chartType = ChartType.LASTFM_SONGS;
        final TopSongsAdapter adapter = new TopSongsAdapter(list, mainActivity, chartType, new OnItemClickListener() {
            @Override
            public void onItemClick(SongChartBean songChartBean) {
                // chartType is fixed to LASTFM_SONGS, so every click takes the SONG branch with
                // "artist@@@song".
                switch (chartType) {
                    case SOUNDCLOUD:
                    case FANBURST:
                    case SHUFFLY_MUSIC:
                        mainActivity.searchSong(songChartBean.getLink(), SearchType.INTENT);
                        break;
                    case LASTFM_ARTISTS:
                        mainActivity.searchSong(songChartBean.getArtist() + " " + songChartBean.getSong(), SearchType.ARTIST);
                        break;
                    case ITUNES:
                    case LASTFM_SONGS:
                    case SPOTIFY:
                        mainActivity.searchSong(songChartBean.getArtist() + "@@@" + songChartBean.getSong(), SearchType.SONG);
                        break;
                    case JAMENDO:
                        mainActivity.searchSong(songChartBean.getLink(), SearchType.INTENT);
                        break;
                }
                StatisticsBackendHandler.sendSearchUsed("chart-" + chartType.toString(), mainActivity.getApplicationContext());
            }

            @Override
            public void onItemClick(Integer integer) {
            }

            @Override
            public void onItemClick(HomeItemBean homeItemBean) {
            }

            @Override
            public void onItemClick(SongInfo songInfo) {
            }
        });
        int i = 0;
        // Created before the wait but attached only inside the posted block, on the UI thread.
        final RecyclerView.LayoutManager mLayoutManager =
                new LinearLayoutManagerWithSmoothScroller(mainActivity.getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        // Waits up to 10 × 1 s = 10 s for the second list view to exist, which is longer than the
        // main list's 2.5 s wait.
        while (mainActivity.findViewById(R.id.top_songs_second_recycler_view) == null && i < 10) {
            try {
                Thread.sleep(1000);
                i++;
            } catch (Exception ignored) {
            }
        }
        try {
            final RecyclerView recyclerView = mainActivity.findViewById(R.id.top_songs_second_recycler_view);
            // If the view is still not found, the exception is caught and the second list stays
            // without an adapter until a later call.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    recyclerView.setHasFixedSize(true);
                    recyclerView.setLayoutManager(mLayoutManager);
                    recyclerView.setItemAnimator(new DefaultItemAnimator());
                    recyclerView.setAdapter(adapter);
                    ViewCompat.setNestedScrollingEnabled(recyclerView, false);
                }
            });
        } catch (Exception ignored) {
        }
    }
}
