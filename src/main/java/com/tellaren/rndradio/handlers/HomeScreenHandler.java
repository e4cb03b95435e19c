/*
 * Builds and refreshes the sections of the main activity's home screen: recently played songs,
 * suggested songs, recent playlists, a quote, genre and mood tags, and hot artists. configure must
 * run first, because it stores the activity, caches three recycler views and registers the handler
 * in the app-wide singleton; initializeHome then posts its work to the UI thread. That work fills
 * the song and playlist lists in place, then starts three threads for the quote, the tags and the
 * artists, which hand their view changes back through runOnUiThread. Each section's data comes
 * from a preferences handler, and an empty or missing list hides that section's wrapper view.
 */
package com.tellaren.rndradio.handlers;

import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.adapters.HomeItemAdapter;
import com.tellaren.rndradio.adapters.LatestSongsAdapter;
import com.tellaren.rndradio.beans.HomeItemBean;
import com.tellaren.rndradio.beans.LatestElementBean;
import com.tellaren.rndradio.beans.PlaylistBean;
import com.tellaren.rndradio.beans.SongChartBean;
import com.tellaren.rndradio.beans.SongInfo;
import com.tellaren.rndradio.common.utilities.CommonVariables;
import com.tellaren.rndradio.custom.views.Background;
import com.tellaren.rndradio.downloaders.PlaylistSearchDownloader;
import com.tellaren.rndradio.downloaders.QuoteDownloader;
import com.tellaren.rndradio.enums.ChartType;
import com.tellaren.rndradio.enums.PlaylistType;
import com.tellaren.rndradio.enums.SearchType;
import com.tellaren.rndradio.handlers.preferences.HotArtistsHandler;
import com.tellaren.rndradio.handlers.preferences.LatestSongsHandler;
import com.tellaren.rndradio.handlers.preferences.PlaylistUtilitiesHandler;
import com.tellaren.rndradio.handlers.preferences.QuotesHandler;
import com.tellaren.rndradio.handlers.preferences.SearchHistoryHandler;
import com.tellaren.rndradio.handlers.preferences.SuggestedSongsHandler;
import com.tellaren.rndradio.handlers.preferences.TagsHandler;
import com.tellaren.rndradio.interfaces.OnItemClickListener;
import com.tellaren.rndradio.interfaces.OnLatestItemClickListener;
import com.tellaren.rndradio.layout.LayoutUtilites;
import com.tellaren.rndradio.layout.LinearLayoutManagerWithSmoothScroller;
import com.tellaren.rndradio.singletons.CrossApplicationReferencesSingleton;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class HomeScreenHandler {

    public static final int IMAGES_SIZE_DP = 150;

    /**
     * Only loadQuote uses this, on its background thread, when no quote is saved.
     */
    private final QuoteDownloader quoteDownloader = new QuoteDownloader();
    private RecyclerView latestSongView;
    /**
     * Used only by startPlaylist, as the fallback source when no public playlist songs are stored
     * for an id.
     */
    private final PlaylistSearchDownloader playlistSearchDownloader = new PlaylistSearchDownloader();

    private RecyclerView genreView;
    private RecyclerView moodsView;

    /**
     * Set by configure and read by every method, so any call before configure fails on a null
     * reference.
     */
    private MainActivity mainActivity;

    /**
     * Filled in by initializeHome and read by adjustHomeSize to decide whether to widen the layout
     * and how many columns to allow for.
     */
    private boolean isTablet = false;
    private boolean isLandscapeView = false;

    private static final int ON_TABLET_COLUMNS = 3;
    private static final int ON_LANDSCAPE_COLUMNS = 4;


    /**
     * The three recycler views are looked up once here and reused for the life of the handler. The
     * later load methods look up their other views afresh on each call.
     */
    public void configure(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
        this.latestSongView = this.mainActivity.findViewById(R.id.recycler_view);
        this.genreView = this.mainActivity.findViewById(R.id.genres_recycler_view);
        this.moodsView = this.mainActivity.findViewById(R.id.moods_recycler_view);
        CrossApplicationReferencesSingleton.getInstance().setHomeScreenHandler(this);
    }

    public void initializeHome() {

        // Landscape means the display is wider than it is tall, so 1920x1080 pixels gives true and
        // 1080x1920 gives false.
        this.isTablet = this.mainActivity.getResources().getBoolean(R.bool.isTablet);
        DisplayMetrics metrics = new DisplayMetrics();
        this.mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        this.isLandscapeView = metrics.widthPixels > metrics.heightPixels;
        this.genreView.post(new Runnable() {
            // The counter is a field of this anonymous Runnable, so it keeps its value each time
            // the same instance is posted again.
            private int attempt = 0;

            @Override
            public void run() {
                // This body runs as a post on the UI thread, so while the wrappers are missing it
                // posts itself again, up to 10 x 500 ms, about 5 s, without blocking the UI. If they
                // never appear, the code carries on and relies on the null checks and try blocks
                // further down.
                if ((mainActivity.findViewById(R.id.suggestedSongsWrapper) == null ||
                        mainActivity.findViewById(R.id.latestSongsWrapper) == null) && attempt < 10) {
                    attempt = attempt + 1;
                    genreView.postDelayed(this, 500);
                    return;
                }

                // Phones skip the width adjustment, so their home layout keeps its size from the
                // layout file.
                if(isTablet) {
                    adjustHomeSize();
                }
                List<LatestElementBean> latestSongs = LatestSongsHandler.getLatestSongInfo(mainActivity.getApplicationContext());

                // When there is history, the list is shown scrolled to its last entry and the
                // player is prepared with the last song. The getLatestSongInfo call here is the
                // only read that decides the branch.
                if (latestSongs.size() > 0) {

                    loadLatestSongs(true);

                    SongInfo lastSong = LatestSongsHandler.getLastSong(mainActivity.getApplicationContext());

                    mainActivity.initializePlayer(lastSong, false);
                } else {
                    // With no history, the section is hidden and the cover background gets a null
                    // image. The catch covers views that are still missing after the retries.
                    try {
                        mainActivity.findViewById(R.id.latestSongsWrapper).setVisibility(View.GONE);
                        ((Background) mainActivity.findViewById(R.id.coverImage)).setImage(mainActivity.getApplicationContext(), null);
                    } catch (Exception e) {

                    }
                }

                // Both of these run synchronously on the UI thread before any of the three threads
                // below start.
                loadSuggestedSongs();

                loadLatestPlaylists();

                // The three loaders run on separate threads with no ordering between them. Each
                // one switches to the UI thread itself before it touches views.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        loadQuote();
                    }
                }).start();

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        loadGenresAndMoods();
                    }
                }).start();

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        loadHotArtists();
                    }
                }).start();
            }
        });
    }


    private void adjustHomeSize() {

        // Target width is 160 dp per column. At a density of 2.0, 160 dp is 320 px, so landscape
        // gives 4 × 320 = 1280 px and portrait gives 3 × 320 = 960 px.
        int targetWidth = CommonVariables.dpToPx(160, this.mainActivity.getApplicationContext()) * (this.isLandscapeView ? ON_LANDSCAPE_COLUMNS : ON_TABLET_COLUMNS);

        // The layout is only ever widened: if genreView is already at least the target width,
        // nothing changes.
        if (targetWidth > this.genreView.getWidth()) {

            //check if home already loaded


            int attempts = 0;
            // Checks for homeWrapper every 500 ms, up to 10 times (about 5 s), then goes on
            // whether or not it appeared.
            while (mainActivity.findViewById(R.id.homeWrapper) == null && attempts < 10) {
                try {
                    Thread.sleep(500);
                    attempts = attempts + 1;
                } catch (Exception e) {

                }
            }
            View homeWrapper = mainActivity.findViewById(R.id.homeWrapper);

            // The width is written into the existing params and then set again, because
            // setLayoutParams is what asks the view to lay out once more.
            ViewGroup.LayoutParams layoutParams = homeWrapper.getLayoutParams();
            layoutParams.width = targetWidth;
            homeWrapper.setLayoutParams(layoutParams);
        }

    }

    public void loadLatestSongs(boolean scrollToEnd) {
        // Waits up to 10 × 500 ms for the wrapper and then continues regardless. Later lookups of
        // the wrapper sit in try blocks for that reason.
        int attempt = 0;
        while (mainActivity.findViewById(R.id.latestSongsWrapper) == null && attempt < 10) {
            try {
                Thread.sleep(500);
                attempt = attempt + 1;
            } catch (Exception e) {

            }
        }

        // The list is read fresh from preferences on each call, so calling this again after a song
        // is played picks up the new entry.
        List<LatestElementBean> latestSongInfo = LatestSongsHandler.getLatestSongInfo(this.mainActivity.getApplicationContext());

        if (latestSongInfo != null && latestSongInfo.size() > 0) {
            // On the first call, the adapter and a horizontal layout manager are created. Later
            // calls keep both and only swap in the new list.
            if (this.latestSongView.getAdapter() == null) {
                LatestSongsAdapter latestAdapter = new LatestSongsAdapter(latestSongInfo, this.mainActivity, new OnLatestItemClickListener() {
                    @Override
                    public void onItemClick(LatestElementBean selectedElement) {
                        // The loading icon is shown straight away, while the search itself waits
                        // 100 ms below.
                        mainActivity.showLoadingIcon();
                        SongInfo song = selectedElement.getSongInfo();

                        // For a local file, the local songs queue is rebuilt around the tapped
                        // song before the search runs.
                        if (song.isLocalFile()) {
                            mainActivity.refreshLocalSongsQueueFromLatestSongsClick(song);
                        }

                        // The Handler is bound to the looper of the thread handling the click, so
                        // the delayed search runs on that same thread.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mainActivity.getFirstSearchResult(song, PlaylistType.SONG);
                                StatisticsBackendHandler.sendSearchUsed("latestSongs", mainActivity.getApplicationContext());
                            }
                        }, 100);
                    }
                });

                LinearLayoutManagerWithSmoothScroller mLayoutManager = new LinearLayoutManagerWithSmoothScroller(this.mainActivity.getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
                this.latestSongView.setLayoutManager(mLayoutManager);
                this.latestSongView.setItemAnimator(new DefaultItemAnimator());
                this.latestSongView.setAdapter(latestAdapter);
            } else {
                // The existing adapter's list is replaced and notifyDataSetChanged rebinds every
                // row, so the layout manager and item animator set earlier stay in place.
                LatestSongsAdapter adapter = ((LatestSongsAdapter) this.latestSongView.getAdapter());
                adapter.setLatestElementList(latestSongInfo);
                adapter.notifyDataSetChanged();
            }


            if (scrollToEnd) {
                // Jumps without animation to the last index; with 7 entries that is position 6.
                this.latestSongView.scrollToPosition(latestSongInfo.size() - 1);
            }

            try {
                this.mainActivity.findViewById(R.id.latestSongsWrapper).setVisibility(View.VISIBLE);   //show latest songs
            }catch(Exception e){

            }
            LayoutUtilites.setNestedScrollingEnabled(this.latestSongView, false);
        } else {
            // An empty or null list hides the whole section rather than showing an empty row.
            try {
                this.mainActivity.findViewById(R.id.latestSongsWrapper).setVisibility(View.GONE);
            } catch (Exception e) {

            }
        }
    }

    public void loadLatestPlaylists() {
        int attempt = 0;
        // This wait is 5 × 1000 ms, where the latest-songs wait is 10 × 500 ms; both allow about 5
        // s.
        while (mainActivity.findViewById(R.id.latestPlaylistWrapper) == null && attempt < 5) {
            try {
                Thread.sleep(1000);
                attempt += 1;
            } catch (Exception e) {

            }
        }

        // Unlike loadLatestSongs, a new adapter and layout manager are built on every call, and
        // the list is reset to its start with scrollTo(0, 0).
        List<LatestElementBean> latestPlaylists = LatestSongsHandler.getLatestPlaylists(this.mainActivity.getApplicationContext());
        if (latestPlaylists != null && latestPlaylists.size() > 0) {    //populate latest playlists
            RecyclerView playlistRecycleView = this.mainActivity.findViewById(R.id.playlist_recycler_view);

            LatestSongsAdapter adapter = new LatestSongsAdapter(latestPlaylists, this.mainActivity, new OnLatestItemClickListener() {
                @Override
                public void onItemClick(LatestElementBean selectedElement) {
                    // The explore-more entry opens the playlist screen with null. Any other entry
                    // opens it with its playlist bean, after the song's image URL has been copied
                    // onto that bean.
                    if (selectedElement.isExploreMorePlaylistButton()) {
                        mainActivity.startPlaylistActivity(null);
                    } else {
                        PlaylistBean playlistBean = selectedElement.getPlaylistBean();
                        playlistBean.setImageUrl(selectedElement.getSongInfo().getImageUrl());
                        mainActivity.startPlaylistActivity(playlistBean);
                    }

                }
            });
            LinearLayoutManagerWithSmoothScroller mLayoutManager = new LinearLayoutManagerWithSmoothScroller(this.mainActivity.getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
            playlistRecycleView.setLayoutManager(mLayoutManager);
            playlistRecycleView.setHasFixedSize(true);
            playlistRecycleView.setItemAnimator(new DefaultItemAnimator());
            playlistRecycleView.setAdapter(adapter);
            playlistRecycleView.scrollTo(0, 0);
            this.mainActivity.findViewById(R.id.latestPlaylistWrapper).setVisibility(View.VISIBLE);
            LayoutUtilites.setNestedScrollingEnabled(playlistRecycleView, false);
        } else {
            // runOnUiThread runs at once when it is already on the UI thread, as it is when
            // initializeHome calls this, so hiding happens without delay.
            this.mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mainActivity.findViewById(R.id.latestPlaylistWrapper).setVisibility(View.GONE);
                    } catch (Exception e) {

                    }
                }
            });
        }
    }


    private void loadSuggestedSongs() {
        int attempt = 0;
        // Waits for the recycler view itself, not its wrapper, up to 5 × 1000 ms.
        while (mainActivity.findViewById(R.id.suggestionRecycleView) == null && attempt < 5) {
            try {
                Thread.sleep(1000);
                attempt += 1;
            } catch (Exception e) {

            }
        }
        List<LatestElementBean> suggestedSongs = SuggestedSongsHandler.getSuggestedElements(this.mainActivity.getApplicationContext());

        if (suggestedSongs != null && suggestedSongs.size() > 0) {    //populate suggested songs
            // Any exception during setup, such as a view still being missing, hides the suggested
            // section instead of leaving it half built.
            try {
                RecyclerView suggestionsSongRecycleView = this.mainActivity.findViewById(R.id.suggestionRecycleView);

                LatestSongsAdapter adapter = new LatestSongsAdapter(suggestedSongs, this.mainActivity, new OnLatestItemClickListener() {
                    @Override
                    public void onItemClick(final LatestElementBean me) {

                        // The whole click is handled 100 ms later, including the loading icon,
                        // unlike the latest-songs click, which shows the icon at once.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                SongInfo song = me.getSongInfo();
                                // CHART entries open as a playlist with the song's image attached.
                                // Other entries start a song search.
                                if (me.getPlaylistType() == PlaylistType.CHART) {

                                    PlaylistBean playlistBean = me.getPlaylistBean();
                                    playlistBean.setImageUrl(me.getSongInfo().getImageUrl());
                                    mainActivity.startPlaylistActivity(playlistBean);
                                } else {
                                    mainActivity.showLoadingIcon();
                                    // The query joins artist and title with "@@@", so artist "A"
                                    // and title "B" become "A@@@B".
                                    mainActivity.searchSong(song.getArtist() + "@@@" + song.getSong(), SearchType.SONG);
                                }
                                // The usage event is sent for both branches once the action has
                                // started.
                                StatisticsBackendHandler.sendSearchUsed("suggestedSongs", mainActivity.getApplicationContext());
                            }
                        }, 100);
                    }
                });
                LinearLayoutManagerWithSmoothScroller mLayoutManager = new LinearLayoutManagerWithSmoothScroller(this.mainActivity.getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
                suggestionsSongRecycleView.setLayoutManager(mLayoutManager);
                suggestionsSongRecycleView.setHasFixedSize(true);
                suggestionsSongRecycleView.setItemAnimator(new DefaultItemAnimator());
                suggestionsSongRecycleView.setAdapter(adapter);
                suggestionsSongRecycleView.scrollTo(0, 0);
                this.mainActivity.findViewById(R.id.suggestedSongsWrapper).setVisibility(View.VISIBLE);
                LayoutUtilites.setNestedScrollingEnabled(suggestionsSongRecycleView, false);
            } catch (Exception e) {
                this.mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mainActivity.findViewById(R.id.suggestedSongsWrapper).setVisibility(View.GONE);
                        } catch (Exception e) {

                        }
                    }
                });
            }
        } else {
            this.mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mainActivity.findViewById(R.id.suggestedSongsWrapper).setVisibility(View.GONE);
                    } catch (Exception e) {

                    }
                }
            });
        }
    }

    /**
     * Fades the view's alpha from 0 to 1 over 500 ms, slowing toward the end. The nineoldandroids
     * ObjectAnimator drives the alpha property by name, and callers run this on the UI thread.
     */
    private void setAppearAnimation(View view) {
        DecelerateInterpolator interpolator = new DecelerateInterpolator();
        ObjectAnimator oa = ObjectAnimator.ofFloat(view, "alpha", 0, 1);
        oa.setDuration(500);
        oa.setInterpolator(interpolator);
        oa.start();
    }

    /**
     * Runs on the worker thread started in initializeHome, so the download below blocks only that
     * thread.
     */
    private void loadQuote() {

        // A saved non-empty quote is shown without any download.
        String savedQuote = QuotesHandler.getSavedQuote(this.mainActivity.getApplicationContext());
        if (savedQuote != null && !savedQuote.equals("")) {   //quote already saved
            showQuote(savedQuote);
        } else {
            // Before downloading, the quote view shows the loading string followed by "..." and
            // the author view is cleared.
            this.mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        TextView quoteTv = mainActivity.findViewById(R.id.quoteTextView);
                        quoteTv.setText(mainActivity.getString(R.string.loading) + "...");
                        TextView authorTv = mainActivity.findViewById(R.id.authorTextView);
                        authorTv.setText("");
                    } catch (Exception e) {

                    }
                }
            });
            String quote = this.quoteDownloader.getQuote(this.mainActivity.getApplicationContext());      //load new quote to show
            // A null or empty download hides the whole quote section.
            if (quote != null && !quote.equals("")) {  //new quote loaded, show it
                showQuote(quote);
            } else {

                // The catch keeps a missing quoteWrapper from throwing on the UI thread.
                this.mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mainActivity.findViewById(R.id.quoteWrapper).setVisibility(View.GONE);
                        } catch (Exception e) {

                        }
                    }
                });
            }
        }
    }

    private void showQuote(String quote) {
        // Called from a worker thread, so the 10 × 500 ms wait for both text views blocks only
        // that thread.
        int attempt = 0;
        while (!((mainActivity.findViewById(R.id.quoteTextView) != null) &&
                (mainActivity.findViewById(R.id.authorTextView) != null)) && attempt < 10) {
            try {
                Thread.sleep(500);
                attempt = attempt + 1;
            } catch (Exception e) {

            }
        }

        // The views are fetched once here and captured as finals for the UI-thread Runnable.
        final TextView quoteTv = mainActivity.findViewById(R.id.quoteTextView);
        final TextView authorTv = mainActivity.findViewById(R.id.authorTextView);

        final String finalQuote = quote;
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The quote text and the author are separated by "000": "Text000Name" shows
                    // "Text" and "Name". With no "000", split returns one element, so the whole
                    // string is set as the quote and the exception from index 1 skips the author
                    // and both fades.
                    quoteTv.setText(finalQuote.split("000")[0]);
                    authorTv.setText(finalQuote.split("000")[1]);
                    setAppearAnimation(quoteTv);
                    setAppearAnimation(authorTv);
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Called from a worker thread, but the whole body is handed to the UI thread, so TagsHandler
     * is called and the views are updated there.
     */
    public void loadGenresAndMoods() {

        this.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // TagsHandler receives the target view and this handler as well as the activity.
                // Genres are filled before moods.
                List<HomeItemBean> genres = TagsHandler.getHomeItemList(mainActivity, PlaylistType.GENRE, genreView, HomeScreenHandler.this);
                populateRecycleView(genres, genreView, PlaylistType.GENRE);

                List<HomeItemBean> moods = TagsHandler.getHomeItemList(mainActivity, PlaylistType.MOOD, moodsView, HomeScreenHandler.this);
                populateRecycleView(moods, moodsView, PlaylistType.MOOD);
            }
        });
    }

    /**
     * Already on the UI thread when called from loadGenresAndMoods, so the runOnUiThread calls
     * below run immediately.
     */
    private void populateRecycleView(List<HomeItemBean> homeItems, final RecyclerView targetRecycleView, final PlaylistType playlistType) {

        // The first call creates the adapter and layout manager. Later calls only replace the
        // items and rebind the rows.
        if (targetRecycleView.getAdapter() == null) {
            final HomeItemAdapter tagsAdapter = new HomeItemAdapter(homeItems, this.mainActivity, playlistType, new OnItemClickListener() {
                @Override
                public void onItemClick(HomeItemBean singleItemBean) {

                    final HomeItemBean item = singleItemBean;
                    // Tag names are lowercased with Locale.ENGLISH, so "Rock" becomes "rock"
                    // whatever the device locale. This avoids locale-specific rules such as the
                    // Turkish dotless i.
                    mainActivity.searchSongByTag(singleItemBean.getDisplayName().toLowerCase(Locale.ENGLISH), playlistType);
                    // The history entry gets a "#" prefix, so a tap on "Rock" stores "#rock"; hot
                    // artists are stored without it.
                    SearchHistoryHandler.addSearch("#" + singleItemBean.getDisplayName().toLowerCase(Locale.ENGLISH), mainActivity.getApplicationContext());

                    //increment tag
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String tag = item.getDisplayName().toLowerCase(Locale.ENGLISH);
                            // Any type other than GENRE is counted as "mood". The counter update
                            // and the usage event run on a new thread, off the click handler.
                            String tagType = playlistType == PlaylistType.GENRE ? "genre" : "mood";
                            TagsHandler.updateTagCounter(tag, tagType, mainActivity.getApplicationContext());
                            StatisticsBackendHandler.sendSearchUsed(tagType, mainActivity.getApplicationContext());
                        }
                    }).start();
                }

                // The other three callbacks of the listener do nothing for tag items.
                @Override
                public void onItemClick(SongChartBean hotArtist) {

                }

                @Override
                public void onItemClick(SongInfo songInfo) {

                }

                @Override
                public void onItemClick(Integer id) {

                }
            });
            this.mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LinearLayoutManagerWithSmoothScroller mLayoutManager = new LinearLayoutManagerWithSmoothScroller(mainActivity.getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
                    targetRecycleView.setLayoutManager(mLayoutManager);
                    targetRecycleView.setItemAnimator(new DefaultItemAnimator());
                    targetRecycleView.setAdapter(tagsAdapter);
                }
            });

        } else {
            this.mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    HomeItemAdapter adapter = (HomeItemAdapter) targetRecycleView.getAdapter();
                    adapter.setHomeItems(homeItems);
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    public void loadHotArtists() {
        // Runs on its own thread from initializeHome, so the artist list is fetched and the
        // adapter built off the UI thread. Only attaching it happens on the UI thread.
        List<HomeItemBean> hotArtists = HotArtistsHandler.getHotArtists(this.mainActivity.getApplicationContext(), this);

        if (hotArtists != null && hotArtists.size() > 0) {
            final HomeItemAdapter adapter = new HomeItemAdapter(hotArtists, this.mainActivity, PlaylistType.ARTIST, new OnItemClickListener() {
                @Override
                public void onItemClick(HomeItemBean hotArtist) {

                    // Artist taps search by the display name as given, with SearchType.ARTIST.
                    // History stores the lowercased name with no "#" prefix.
                    mainActivity.searchSong(hotArtist.getDisplayName(), SearchType.ARTIST);
                    SearchHistoryHandler.addSearch(hotArtist.getDisplayName().toLowerCase(Locale.ENGLISH), mainActivity.getApplicationContext());
                    StatisticsBackendHandler.sendSearchUsed("popularArtists", mainActivity.getApplicationContext());
                }

                @Override
                public void onItemClick(SongChartBean hotArtist) {

                }

                @Override
                public void onItemClick(SongInfo songInfo) {

                }

                @Override
                public void onItemClick(Integer id) {

                }
            });
            // The wrapper is made visible before the recycler is set up, and the catch leaves it
            // visible if the setup fails.
            this.mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mainActivity.findViewById(R.id.hotArtistWrapper).setVisibility(View.VISIBLE);
                        LinearLayoutManagerWithSmoothScroller mLayoutManager = new LinearLayoutManagerWithSmoothScroller(mainActivity.getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
                        RecyclerView hotArtistRecycleView = mainActivity.findViewById(R.id.hotArtitsRecycleView);
                        hotArtistRecycleView.setLayoutManager(mLayoutManager);
                        hotArtistRecycleView.setItemAnimator(new DefaultItemAnimator());
                        hotArtistRecycleView.setAdapter(adapter);
                    } catch (Exception e) {

                    }
                }
            });
        } else {
            // An empty or null artist list hides the section.
            this.mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mainActivity.findViewById(R.id.hotArtistWrapper).setVisibility(View.GONE);
                    } catch (Exception e) {

                    }
                }
            });
        }
    }

    /**
     * Returns true when the lookup throws, for example if the view cannot be found, so a failure
     * reads as visible.
     */
    public boolean isHotArtistWrapperVisible() {
        try {
            return mainActivity.findViewById(R.id.hotArtistWrapper).getVisibility() == View.VISIBLE;
        } catch (Exception e) {

        }
        return true;
    }

    private void startPlaylist(PlaylistBean playlistBean, SongInfo selectedSong) {
        // Stored public playlist songs come first, and the downloader is asked only when that list
        // is null or empty.
        List<SongChartBean> songs = PlaylistUtilitiesHandler.getPublicPlaylistSongs(this.mainActivity.getApplicationContext(), playlistBean.getId());
        if (songs == null || songs.size() == 0) {
            songs = playlistSearchDownloader.getPlaylistSong(playlistBean.getId());
        }
        // The loop finds the first song whose title and artist both match, ignoring case.
        int pos = -1;
        try {
            for (int u = 0; u < songs.size(); u++) {
                if (songs.get(u).getSong().equalsIgnoreCase(selectedSong.getSong()) &&
                        songs.get(u).getArtist().equalsIgnoreCase(selectedSong.getArtist())) {
                    pos = u;
                    break;
                }
            }
        } catch (Exception e) {

        }
        // Rotating by -pos moves the match to the front and keeps the rest in wrap-around order:
        // with [a,b,c,d,e] and a match at 2, the list becomes [c,d,e,a,b].
        Collections.rotate(songs, -pos);

        final SongChartBean firstSong = songs.get(0);
        ChartType chartType = ChartType.PLAYLIST;
        // The chart type, the rotated song list and the playlist are stored in the shared
        // singleton before playback starts, for other code to read.
        CrossApplicationReferencesSingleton.getInstance().setSelectedChartType(chartType);
        CrossApplicationReferencesSingleton.getInstance().setSelectedSongList(songs);
        CrossApplicationReferencesSingleton.getInstance().setPlaylistBean(playlistBean);
        StatisticsBackendHandler.sendSearchUsed(chartType.toString(), this.mainActivity.getApplicationContext());
        try {
            // The activity used to start playback is read from the singleton instead of the field,
            // and the first song's link is searched as a CHART on the UI thread.
            final MainActivity mainActivity = CrossApplicationReferencesSingleton.getInstance().getMainActivity();
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mainActivity.searchSong(firstSong.getLink(), SearchType.CHART);
                    } catch (Exception e) {

                    }
                }
            });
        } catch (Exception e) {

        }

        // The usage event and the listen report for the playlist id run on a separate thread, so
        // neither network call holds up the caller.
        new Thread(new Runnable() {
            @Override
            public void run() {
                StatisticsBackendHandler.sendSearchUsed("latestSongs", mainActivity.getApplicationContext());
                PlaylistUtilitiesHandler.sendListenToServer(playlistBean.getId());
            }
        }).start();
    }


}
