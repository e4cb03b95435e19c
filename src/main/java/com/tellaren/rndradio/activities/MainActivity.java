/*
 * Runs the main screen of a music player that builds playlists from search results, local files
 * and charts. onCreate builds a tabbed pager and may ask for storage permission;
 * registerGlobalLayoutListener then finishes setup on the first layout pass, shows the splash,
 * starts background sync threads and either searches a launch link, toggles playback for the
 * widget or runs the intro animation. The shared queue songsArray holds the current song at index
 * 0. getFirstSearchResult resets the queue, and each getSimilarSearchResult adds one song and
 * starts the next search until PLAYLIST_SIZE is reached. playSong, nextSong and pauseOrResumeSong
 * drive the player, notification and widget, often from worker threads.
 */
package com.tellaren.rndradio.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.tellaren.rndradio.R;
import com.tellaren.rndradio.beans.PlaylistBean;
import com.tellaren.rndradio.beans.SongInfo;
import com.tellaren.rndradio.call.intercepters.ReceiversManager;
import com.tellaren.rndradio.common.utilities.CommonVariables;
import com.tellaren.rndradio.common.utilities.InternetUtilityClass;
import com.tellaren.rndradio.common.utilities.StreamUtilities;
import com.tellaren.rndradio.common.utilities.StringUtilities;
import com.tellaren.rndradio.common.utilities.TLSSocketFactory;
import com.tellaren.rndradio.context.MyContextWrapper;
import com.tellaren.rndradio.custom.views.Background;
import com.tellaren.rndradio.custom.views.CustomProgressBar;
import com.tellaren.rndradio.custom.views.CustomTextView;
import com.tellaren.rndradio.database.handlers.FavouritesDbSingleton;
import com.tellaren.rndradio.database.handlers.LocalSongsDbSingleton;
import com.tellaren.rndradio.database.handlers.PlaylistDbSingleton;
import com.tellaren.rndradio.database.handlers.SuggestedDbSingleton;
import com.tellaren.rndradio.database.handlers.TemporaryInfoDbSingleton;
import com.tellaren.rndradio.downloaders.AlbumCoverDownloaderWrapper;
import com.tellaren.rndradio.enums.PlaylistType;
import com.tellaren.rndradio.enums.SearchType;
import com.tellaren.rndradio.enums.SongVote;
import com.tellaren.rndradio.handlers.BlurredBackgroundManager;
import com.tellaren.rndradio.handlers.ChartsHandler;
import com.tellaren.rndradio.handlers.DownloadSongHandler;
import com.tellaren.rndradio.handlers.ExceptionHandler;
import com.tellaren.rndradio.handlers.HomeScreenHandler;
import com.tellaren.rndradio.handlers.LocalSongsHandler;
import com.tellaren.rndradio.handlers.PlayerHandler;
import com.tellaren.rndradio.handlers.ScrobblingHandler;
import com.tellaren.rndradio.handlers.SongInfoTextViewsHandler;
import com.tellaren.rndradio.handlers.SplashScreenHandler;
import com.tellaren.rndradio.handlers.StatisticsBackendHandler;
import com.tellaren.rndradio.handlers.SwipeRefreshHandler;
import com.tellaren.rndradio.handlers.ToolbarHandler;
import com.tellaren.rndradio.handlers.preferences.ApplicationVersionHandler;
import com.tellaren.rndradio.handlers.preferences.CommunitySuggestionHandler;
import com.tellaren.rndradio.handlers.preferences.LatestPlayedSongsHandler;
import com.tellaren.rndradio.handlers.preferences.LatestSongsHandler;
import com.tellaren.rndradio.handlers.preferences.PlaylistUtilitiesHandler;
import com.tellaren.rndradio.handlers.preferences.SavedChartsHandler;
import com.tellaren.rndradio.handlers.preferences.SearchHistoryHandler;
import com.tellaren.rndradio.handlers.preferences.SongUtilites;
import com.tellaren.rndradio.handlers.preferences.StreamersUtilizationHandler;
import com.tellaren.rndradio.handlers.preferences.UserSuggestionHandler;
import com.tellaren.rndradio.layout.LayoutAdjuster;
import com.tellaren.rndradio.layout.SelectableBackgroundApplier;
import com.tellaren.rndradio.music.player.local.server.LocalServerMusicPlayer;
import com.tellaren.rndradio.notifications.NotificationWrapper;
import com.tellaren.rndradio.preferences.PreferenceUtilities;
import com.tellaren.rndradio.refactoring.utilities.RefactoringWrapper;
import com.tellaren.rndradio.singletons.CommunitySuggestionsSingleton;
import com.tellaren.rndradio.singletons.CrossApplicationReferencesSingleton;
import com.tellaren.rndradio.singletons.FragmentUtilitiesSingleton;
import com.tellaren.rndradio.singletons.MoodsSingleton;
import com.tellaren.rndradio.singletons.RootUserSingleton;
import com.tellaren.rndradio.singletons.ServerInfoSingleton;
import com.tellaren.rndradio.singletons.SongVotesSingleton;
import com.tellaren.rndradio.song.searchers.SongSearcherWrapper;
import com.tellaren.rndradio.viewPager.objects.CustomPageTransformer;
import com.tellaren.rndradio.viewPager.objects.CustomViewPager;
import com.tellaren.rndradio.viewPager.objects.ScreenSlidePagerAdapter;
import com.tellaren.rndradio.widgets.PlayerWidget;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.nineoldandroids.animation.ObjectAnimator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Besides its views, the activity owns the playback queue and the player, and it is the callback
 * target for searches, downloads and key events. The static isRunning flag is read by the delayed
 * shutdown thread in onDestroy.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Number of played songs kept in prevSongArray, and the size of the window getRandomSong picks
     * from.
     */
    private final static int PREV_SONG_MAX_SIZE = 5;
    /**
     * Target length of the queue: searchSimilarSong and getSimilarSearchResult stop starting
     * searches once songsArray holds this many songs, and nextSong restarts the search when a skip
     * drops a full queue to one below it.
     */
    private final static int PLAYLIST_SIZE = 15;

    /**
     * Set in onStart and cleared in onDestroy. The shutdown thread started by onDestroy checks it
     * one second later, so a new instance started within that second keeps the databases open and
     * the process alive.
     */
    public static boolean isRunning = false;

    private final SongSearcherWrapper songSearcherWrapper = new SongSearcherWrapper(this);

    /**
     * Random value in the range 0 to 999999, drawn whenever a new playlist starts, and passed with
     * the current song to LatestSongsHandler.saveSong.
     */
    private int playlistSeed = 0;

    /**
     * Playback queue: index 0 is the song being played or prepared, later entries are upcoming
     * songs. It is read and changed both on the UI thread and on worker threads, and many methods
     * assume it is non-empty.
     */
    private List<SongInfo> songsArray = new ArrayList<>();
    /**
     * Songs skipped past with nextSong, trimmed to the newest PREV_SONG_MAX_SIZE entries; cleared
     * when a new first search result arrives.
     */
    private List<SongInfo> prevSongArray = new ArrayList<>();
    /**
     * One "artist song|||||" entry for each song added to the current playlist, reset to the first
     * result's entry in getFirstSearchResult. It is the seed for startSimilarSearch, and
     * onBackPressed treats a non-empty value as a reason to keep running in the background.
     */
    private String previousSongsList = "";
    /**
     * Space-separated links of songs started by playSong; playSong appends the head's links, and
     * nextSong empties the buffer right after its own playSong call. searchAnotherVersion passes
     * the contents to the version search.
     */
    private final StringBuffer previousStreamList = new StringBuffer();

    /**
     * Repeat-one toggle, flipped by switchRepeatOneValue and reset to false by nextSong and by
     * each new first search result.
     */
    private boolean repeatCurrentSong = false;

    /**
     * True from the start of a search until getFirstSearchResult handles the result; while true,
     * Back moves the task to the background instead of closing.
     */
    private boolean firstSearchStarted = false;
    private boolean stoppedForFocus = false;

    /**
     * The player is created with the activity, so it exists before any view setup and outlives
     * nothing beyond onDestroy, which closes it.
     */
    private final LocalServerMusicPlayer musicPlayer = new LocalServerMusicPlayer(this);
    /**
     * Created on the thread that constructs the activity, so the progress runnable it posts runs
     * on that thread.
     */
    private final Handler handler = new Handler();
    private final ReceiversManager receiversManager = new ReceiversManager();
    private final LayoutAdjuster layoutAdjuster = new LayoutAdjuster(this);
    private final AlbumCoverDownloaderWrapper albumCoverDownloaderWrapper = new AlbumCoverDownloaderWrapper(this);
    private final ToolbarHandler toolbarHandler = new ToolbarHandler(this);
    private final SwipeRefreshHandler swipeRefreshHandler = new SwipeRefreshHandler();
    private final SongInfoTextViewsHandler songInfoTextViewsHandler = new SongInfoTextViewsHandler();
    private final HomeScreenHandler homeScreenHandler = new HomeScreenHandler();
    private final PlayerHandler playerHandler = new PlayerHandler();
    private final ChartsHandler chartsHandler = new ChartsHandler();
    private final ScrobblingHandler scrobblingHandler = new ScrobblingHandler(this);
    private final BlurredBackgroundManager blurredBackgroundManager = new BlurredBackgroundManager(this);
    private final DownloadSongHandler downloadSongHandler = new DownloadSongHandler();

    /**
     * Created only in registerGlobalLayoutListener; methods that use it must not run before that
     * step.
     */
    private LocalSongsHandler localSongsHandler;

    /**
     * Assigned inside the splash runnable; until then updateProgressBarPlaying would dereference
     * null.
     */
    private CustomProgressBar customProgressBar;
    private NotificationWrapper notificationWrapper;

    private ScreenSlidePagerAdapter pagerAdapter;

    private AudioManager mAudioManager;

    /**
     * False between onPause and onResume; while false, the progress bar and equalizer are not
     * refreshed, though scrobbling keeps counting.
     */
    private boolean isForeground = true;

    /**
     * Key of the cover last applied to the background. "localCoverImage" marks the no-remote-cover
     * case; setCoverImage and tryToUpdateCoverImage compare against it to skip reapplying the same
     * image.
     */
    private String previousCoverUrl = "localCoverImage";

    /**
     * Counts onResume calls so the first resume after creation can be told apart from later ones.
     */
    private int counter = 0;

    @Override
    protected void onStart() {
        super.onStart();
        // Set here rather than in onCreate, so a fresh instance marks itself running before the
        // previous instance's shutdown thread checks the flag.
        isRunning = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The drawer layout must be set before any findViewById call in this method.
        setContentView(R.layout.drawer_main);

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        final CrossApplicationReferencesSingleton singleton = CrossApplicationReferencesSingleton.getInstance();

        // Registers this instance so other components reach it through the shared singleton.
        singleton.setMainActivity(this);

        // From API 21 the status bar is translucent and the layout extends beneath it;
        // getStatusBarHeight and getHeaderHeight supply the offsets needed for that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        // Tabs in order: home, charts, the optional local folder tab, and the player tab with the
        // equalizer icon, always last.
        final TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.ic_home_white_24dp));
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.ic_whatshot_white_24dp));

        if (FragmentUtilitiesSingleton.getInstance().isLocalFragmentAvailable()) {
            tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.ic_music_folder_white_24dp));
        }

        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.equ8));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        // Tabs other than the first start tinted black as unselected. Without the local tab, index
        // 2 is the player tab; with it, index 3 is, so the tint at index 3 is only needed then.
        tabLayout.getTabAt(1).getIcon().setColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_ATOP);
        tabLayout.getTabAt(2).getIcon().setColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_ATOP);

        if (FragmentUtilitiesSingleton.getInstance().isLocalFragmentAvailable()) {
            tabLayout.getTabAt(3).getIcon().setColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_ATOP);
        }

        // Writes first-run defaults and applies the forced locale before the pager creates its
        // fragments.
        PreferenceUtilities.setFirstTimeOptions(this.getApplicationContext());
        PreferenceUtilities.forceLocale(this.getApplicationContext());

        final CustomViewPager viewPager = findViewById(R.id.pager);
        pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());

        // With three pages kept on each side and at most four tabs, every page stays created,
        // which lets findViewById reach views on pages that are not shown.
        viewPager.setOffscreenPageLimit(3);

        viewPager.setAdapter(pagerAdapter);
        // Pager swipes update the selected tab, and the tab listener below moves the pager,
        // keeping both in step.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The player tab shows its state through the toolbar equalizer color instead of
                // its own icon tint.
                if (tab.getPosition() == FragmentUtilitiesSingleton.getInstance().getPlayerPageId()) {
                    toolbarHandler.changeEqualizerColor(Color.WHITE);
                } else {
                    tab.getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                }

                // Moving the pager here is what makes tapping a tab change the page.
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Unselected tabs go back to black, mirroring the white tint given on selection.
                if (tab.getPosition() == FragmentUtilitiesSingleton.getInstance().getPlayerPageId()) {
                    toolbarHandler.changeEqualizerColor(Color.parseColor("#000000"));
                } else {
                    tab.getIcon().setColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_ATOP);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        notificationWrapper = new NotificationWrapper();
        notificationWrapper.setMainActivity(this);
        // Removes notifications left over from an earlier run before a new one is shown.
        notificationWrapper.clearNotifications();

        toolbarHandler.configureToolbar();
        swipeRefreshHandler.configure(this);

        // On API 19 and below, HTTPS connections get a TLSSocketFactory wrapped around a default
        // TLS context. Any failure is ignored and the platform default stays in place.
        try {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                SSLContext sslcontext = SSLContext.getInstance("TLS");
                sslcontext.init(null, null, null);
                HttpsURLConnection.setDefaultSSLSocketFactory(new TLSSocketFactory(sslcontext.getSocketFactory()));
            }
        } catch (Exception e) {

        }

        // The notification is initialized two seconds later on its own thread, so startup is not
        // held up by it; errors are ignored.
        final Thread initiateNotification = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                    notificationWrapper.initialize(MainActivity.this);
                } catch (Exception e) {

                }
            }
        });

        initiateNotification.start();

        // When a permission request is pending, the rest of setup waits for
        // onRequestPermissionsResult, which either restarts the app or calls
        // registerGlobalLayoutListener.
        final boolean requestingPermission = askUserPermission();
        if (!requestingPermission) {
            registerGlobalLayoutListener();
        }
    }

    /**
     * Second setup phase, run once either directly from onCreate or after the storage permission
     * is denied. It creates localSongsHandler, installs the crash handler and defers
     * view-dependent setup to the first layout pass.
     */
    private void registerGlobalLayoutListener() {
        // Must come first: later steps, Back handling and queue methods dereference
        // localSongsHandler.
        localSongsHandler = new LocalSongsHandler(this);
        musicPlayer.initializeIntentIntegrationHandler();

        // Uncaught exceptions are reported from a new thread. Once the report has been attempted,
        // notifications are cleared and the process is killed.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, final Throwable e) {
                Thread thr = new Thread(new Runnable() {
                    public void run() {
                        try {
                            ExceptionHandler.saveAndSendException(getApplicationContext(), e);
                        } catch (Exception e1) {
                        } finally {
                            notificationWrapper.clearNotifications();
                            android.os.Process.killProcess(android.os.Process.myPid());
                            System.exit(1);
                        }
                    }
                });
                thr.start();
            }
        });

        // Needs storage access, which is why this phase waits for the permission result.
        createAppFolder();

        // Creating these singletons here loads moods, votes and community suggestions before any
        // screen uses them.
        MoodsSingleton.getInstance(getApplicationContext().getAssets());
        SongVotesSingleton.getInstance(getApplicationContext());
        CommunitySuggestionsSingleton.getInstance(getApplicationContext());

        CommonVariables.addAccess(getApplicationContext());

        final CustomViewPager viewPager = findViewById(R.id.pager);

        final Intent intent = getIntent();
        // Data string of the launching intent, such as a shared song link; a non-null, non-empty
        // value later starts an INTENT search.
        final String link = intent.getDataString();

        final boolean startedFromIntent = link != null && !link.equals("");
        // Set by the home screen widget; such a launch toggles play and pause instead of animating
        // the intro.
        final boolean startedFromWidget = intent.getBooleanExtra("startedFromWidget", false);

        final View yourLayout = findViewById(R.id.mainLayout);
        ViewTreeObserver viewTreeObserver = yourLayout.getViewTreeObserver();

        // Global layout listeners fire once views have been measured, so handlers that depend on
        // view sizes are configured here. The listener removes itself at the end, so this block
        // runs only on the first layout.
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                downloadSongHandler.initialize(MainActivity.this);
                viewPager.setPageTransformer(true, new CustomPageTransformer(MainActivity.this));
                songInfoTextViewsHandler.configure(MainActivity.this);
                homeScreenHandler.configure(MainActivity.this);
                playerHandler.configure(MainActivity.this, swipeRefreshHandler);
                chartsHandler.configure(MainActivity.this, swipeRefreshHandler);
                // Counters are initialized here so searches started from a launch link below
                // already have them.
                songSearcherWrapper.initializeCounters();

                StreamersUtilizationHandler.checkForReset(getApplicationContext());
                StatisticsBackendHandler.sendAppOpened(getApplicationContext());

                SplashScreenHandler.checkNewSplashImageAvailable(getApplicationContext());

                // Placeholders are adapted before the splash hides the rest of the screen.
                playerHandler.adaptSongInfoPlaceholders();

                final Background backgroundImageView = findViewById(R.id.coverImage);
                backgroundImageView.setExpandeImageHorizontal(false);

                SplashScreenHandler.setSplashImage(MainActivity.this);

                final View splashWrapper = MainActivity.this.findViewById(R.id.splashWrapper);

                splashWrapper.setVisibility(View.VISIBLE);
                // Brought to the front so it covers the app bar and pager, which are still hidden
                // at this point.
                splashWrapper.bringToFront();

                // Returning true consumes every touch, so nothing beneath the splash reacts while
                // it is shown.
                splashWrapper.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        return true;
                    }
                });

                // Animates the splash alpha to 1 over 10 ms so it is fully opaque before the
                // content underneath is revealed.
                final ObjectAnimator animator = ObjectAnimator.ofFloat(splashWrapper, "alpha", 1);
                animator.setDuration(10);
                animator.start();

                splashWrapper.invalidate();
                // Posted to the splash view so it runs after the splash is laid out and visible;
                // the app bar and pager are then revealed beneath it and every handler is
                // initialized.
                splashWrapper.post(new Runnable() {
                    public void run() {
                        MainActivity.this.findViewById(R.id.appBarLayout).setVisibility(View.VISIBLE);
                        MainActivity.this.findViewById(R.id.viewPagerLayout).setVisibility(View.VISIBLE);
                        layoutAdjuster.adjustComponents();

                        // Home is initialized before charts and local songs; local songs only when
                        // its tab exists.
                        homeScreenHandler.initializeHome();

                        if (FragmentUtilitiesSingleton.getInstance().isLocalFragmentAvailable()) {
                            localSongsHandler.initialize();
                        }

                        chartsHandler.initialize();
                        customProgressBar = findViewById(R.id.customProgressBar);

                        final RefactoringWrapper refactoring = new RefactoringWrapper();
                        refactoring.run(MainActivity.this);

                        // Only makes sure the server information singleton exists; the returned
                        // instance is not kept.
                        ServerInfoSingleton.getInstance();

                        final Intent intent = new Intent(MainActivity.this, NotificationWrapper.class);
                        // Starts NotificationWrapper as a service in addition to using it
                        // directly.
                        MainActivity.this.startService(intent);

                        // The three background threads wait 10 s, 4 s and 1 s, so community,
                        // version and personal playlist syncs are spread out after startup.
                        final Thread manageFromCommunity = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(10000);
                                } catch (InterruptedException e) {

                                }

                                CommunitySuggestionHandler.updateSuggestionFromCommunity(getApplicationContext());
                            }
                        });

                        manageFromCommunity.start();

                        final Thread manageFromUsers = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(4000);
                                } catch (InterruptedException e) {

                                }

                                final boolean isCurrentVersion = ApplicationVersionHandler.checkAppVersion(MainActivity.this);

                                // Unread responses are checked only when checkAppVersion returns
                                // false and checkFirstTimeNewVersionOpened also returns false.
                                if (!isCurrentVersion && !ApplicationVersionHandler.checkFirstTimeNewVersionOpened(MainActivity.this)) {
                                    UserSuggestionHandler.checkUnreadResponses(MainActivity.this);
                                }
                            }
                        });

                        manageFromUsers.start();

                        final Thread updatePersonalSongs = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(1000);
                                } catch (Exception e) {

                                }

                                // Favourites are validated before playlists are refreshed from the
                                // server, all on this worker thread.
                                SongUtilites.checkValidityFavouriteSongs(getApplicationContext());
                                PlaylistUtilitiesHandler.updatePlaylistFromServer(getApplicationContext(), false);
                                PlaylistUtilitiesHandler.updateFavouritePlaylistInfo(getApplicationContext(), false);
                                PlaylistUtilitiesHandler.updatePersonalPlaylistsFromServer(getApplicationContext());
                            }
                        });

                        updatePersonalSongs.start();

                        // Exactly one entry path runs: a launch link starts an INTENT search, a
                        // widget launch toggles playback after 500 ms on the UI thread, and a
                        // normal launch plays the intro animation. The first two skip the
                        // animation.
                        if (startedFromIntent) {
                            layoutAdjuster.initiateWithoutAnimation();
                            MainActivity.this.searchSong(link, SearchType.INTENT);
                        } else if (startedFromWidget) {
                            layoutAdjuster.initiateWithoutAnimation();

                            final Thread sendPlayResume = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException e) {

                                    }

                                    MainActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            pauseOrResumeSong();
                                        }
                                    });
                                }
                            });

                            sendPlayResume.start();
                        } else {
                            layoutAdjuster.startInitialAnimation();
                        }
                    }
                });

                // Before API 16 only the deprecated removal method exists; both remove this
                // listener so it fires only once.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    yourLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    yourLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        // Receivers are registered right away, without waiting for the layout pass; onDestroy
        // unregisters them.
        receiversManager.registerReceivers(this);
    }

    /**
     * Sets up the drawer menu; the Next button starts disabled until the queue holds a second
     * song.
     */
    public void addButtonListeners() {
        playerHandler.disableNextButton();

        final ListView listView = findViewById(R.id.left_drawer);
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item id selects the action: 0 opens playlists, 1 favourites, 2 settings with
                // request code 1, 3 closes the app. Other ids do nothing.
                switch ((int) id) {
                    case 0:
                        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();
                        startPlaylistActivity(null);
                        break;
                    case 1:
                        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();

                        // The favourites check runs on a worker thread; the activity opens from
                        // there when songs exist, and otherwise the toast is posted back to the UI
                        // thread.
                        final Thread favouriteSongs = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (SongUtilites.areSongsPresent(getApplicationContext())) {
                                    try {
                                        final Intent intent = new Intent(getApplicationContext(), FavouriteSongsActivity.class);
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.activity_slide, 0);
                                    } catch (Exception e) {

                                    }
                                } else {
                                    MainActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            final String text = MainActivity.this.getString(R.string.noSongSaved);
                                            Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        });

                        favouriteSongs.start();
                        break;
                    case 2:
                        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();
                        final Intent preferencesFragmentActivity = new Intent(getApplicationContext(), SettingActivity.class);
                        MainActivity.this.startActivityForResult(preferencesFragmentActivity, 1);
                        break;
                    case 3:
                        closeApp();
                        break;
                }

                listView.setItemChecked(-1, true);
            }
        });
    }

    /**
     * A null bean opens the playlist screen without a preselected playlist.
     */
    public void startPlaylistActivity(PlaylistBean playlistBean) {
        final Intent intent = new Intent(getApplicationContext(), PlaylistActivity.class);

        if (playlistBean != null) {
            intent.putExtra("playlistBean", playlistBean);
        }

        startActivity(intent);
        overridePendingTransition(R.anim.activity_slide, 0);
    }

    /**
     * Starts playback of the queue head. Views are updated through runOnUiThread, so callers may
     * be worker threads, as in getFirstSearchResult. With an empty queue only the loading
     * animation starts.
     */
    public void playSong() {
        final CustomProgressBar customProgressBar = findViewById(R.id.customProgressBar);

        try {
            // findViewById can return null after its retries; the failure is ignored and playback
            // still proceeds.
            customProgressBar.startLoading();
        } catch (Exception e) {

        }

        if (this.songsArray.size() > 0) {
            try {
                // Captured once so the UI update and the player thread use the same song even if
                // the queue changes meanwhile; the notifier thread below reads index 0 again when
                // it runs.
                final SongInfo tmpSong = this.songsArray.get(0);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            toolbarHandler.showSongTitle(tmpSong.getSong(), tmpSong.getArtist());
                            playerHandler.disablePlayButton();
                            playerHandler.setPlayButtonIcon(musicPlayer, false);
                            songInfoTextViewsHandler.setViewsForSong(tmpSong);
                            customProgressBar.invalidate();
                        } catch (Exception e) {

                        }
                    }
                });

                // The cover download is started here; its result reaches tryToUpdateCoverImage,
                // which applies it only if the song is still the head.
                albumCoverDownloaderWrapper.downloadImage(tmpSong);

                // The player call runs on its own thread; any failure it throws is dropped.
                final Thread playerThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            musicPlayer.playSong(tmpSong.getUrl(), tmpSong.getLinks());
                        } catch (Exception e) {

                        }
                    }
                });

                playerThread.start();

                // Records the links now playing; nextSong clears this buffer right after its own
                // playSong call.
                previousStreamList.append(songsArray.get(0).getLinks()).append(" ");

                // Adds the head to the latest played list through LatestPlayedSongsHandler.
                LatestPlayedSongsHandler.addSong(songsArray.get(0).getArtist(), songsArray.get(0).getSong(), getApplicationContext());

                final Thread notifierThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final Bitmap bitmap = MainActivity.this.songsArray.get(0).getBitmapImage();

                            MainActivity.this.notificationWrapper.displayNotification(
                                    MainActivity.this.songsArray.get(0).getArtist(),
                                    MainActivity.this.songsArray.get(0).getSong(),
                                    bitmap,
                                    true,
                                    false);

                            PlayerWidget.updateWidget(MainActivity.this, musicPlayer.isPreparingOrPlayingForWidgets());
                        } catch (Exception e) {

                        }
                    }
                });

                notifierThread.start();

                // With no upcoming song, Next is disabled and the playlist button hidden;
                // getSimilarSearchResult turns them back on when a second song arrives.
                if (this.songsArray.size() == 1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            playerHandler.disableNextButton();
                            playerHandler.hidePlaylistButton(true);
                        }
                    });
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Skips to the next queued song and needs at least two songs; otherwise nothing happens. The
     * old head is checked for a skip scrobble and copied to prevSongArray before it is removed,
     * then the new head plays.
     */
    public void nextSong() {
        if (this.songsArray.size() > 1) {
            scrobblingHandler.checkToSendSongSkipped(this.songsArray.get(0));
            this.refreshPreviousSongsArray();
            playerHandler.notifyNextSong();

            try {
                this.songsArray.remove(0);
            } catch (Exception e) {

            }

            this.repeatCurrentSong = false;

            this.playSong();

            this.previousStreamList.setLength(0);

            // Reaching PLAYLIST_SIZE - 1 means the queue was full before this skip, and full
            // queues have no search running, so one is restarted. Example: 15 songs minus the
            // played one leaves 14. Otherwise a local-file head asks the local handler for its
            // next song.
            if (this.songsArray.size() == (PLAYLIST_SIZE - 1)) {
                searchSimilarSong();
            } else if (this.songsArray.size() > 0 && this.songsArray.get(0) != null && this.songsArray.get(0).isLocalFile() && !songSearcherWrapper.isSearchingFromLocalList()) {
                localSongsHandler.sendNextSong();
            }
        }
    }

    /**
     * Copies the current head into prevSongArray before nextSong removes it; an empty queue throws
     * inside the try and changes nothing.
     */
    private void refreshPreviousSongsArray() {
        try {
            this.prevSongArray.add(songsArray.get(0));

            if (this.prevSongArray.size() > PREV_SONG_MAX_SIZE) {
                int removeListsize = this.prevSongArray.size() - PREV_SONG_MAX_SIZE;
                // This keeps only the newest PREV_SONG_MAX_SIZE entries. For example, with 6
                // entries removeListsize is 1, and the list becomes subList(1, 6). The result is
                // copied into a new list.
                this.prevSongArray = new ArrayList<>(this.prevSongArray.subList(removeListsize, this.prevSongArray.size()));
            }
        } catch (Exception e) {

        }
    }

    /**
     * Saves state and stops playback first, then hands the final shutdown to a thread that closes
     * the databases and exits one second later if no new instance has set isRunning. If a step
     * before super.onDestroy throws, the remaining steps are skipped and the catch calls
     * super.onDestroy.
     */
    @Override
    protected void onDestroy() {

        try {
            isRunning = false;

            // The widget is shown as stopped because the player closes next.
            PlayerWidget.updateWidget(this, false);

            musicPlayer.closePlayer();
            receiversManager.unregisterAll(this);
            songSearcherWrapper.stopAll();
            notificationWrapper.clearNotifications();

            SongVotesSingleton.getInstance(getApplicationContext()).saveOnSD(getApplicationContext());

            // The current song is saved as a latest song, with the current seed, only if the
            // player has started.
            if (this.songsArray.size() > 0 && this.musicPlayer.isStarted()) {
                LatestSongsHandler.saveSong(playlistSeed, this.songsArray.get(0), this.getApplicationContext());
            }

            super.onDestroy();

            final Thread closeDb = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);

                        // Only exits when no new MainActivity has marked itself running during the
                        // one-second wait.
                        if (!MainActivity.isRunning) {
                            FavouritesDbSingleton.getInstance(getApplicationContext()).close();
                            SuggestedDbSingleton.getInstance(getApplicationContext()).close();
                            TemporaryInfoDbSingleton.getInstance(getApplicationContext()).close();
                            PlaylistDbSingleton.getInstance(getApplicationContext()).close();
                            LocalSongsDbSingleton.getInstance(getApplicationContext()).close();

                            System.exit(0);
                        }
                    } catch (Exception e) {

                    }
                }
            });

            closeDb.start();
        } catch (Exception e) {
            super.onDestroy();
        }
    }

    private void showConnectionError() {
        final String text = getString(R.string.connectionError);
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }

    /**
     * Runs a loop that stops by itself: while the player is playing, each call updates the display
     * and scrobble counter and posts the notification runnable again 200 ms later. Once playback
     * stops the loop ends, and something outside this method must call it again.
     */
    public void updateProgressBarPlaying() {
        if (musicPlayer.isPlaying()) {
            if (isForeground) {
                customProgressBar.setProgress(musicPlayer.getPercentPosition());
                toolbarHandler.startAnimateEqualizer();
            }

            // Scrobble progress counts even in the background, since only the view updates depend
            // on isForeground.
            scrobblingHandler.updateCounter(musicPlayer.getPercentPosition());

            handler.postDelayed(notification, 200);
        }
    }

    /**
     * A single runnable kept in a field, so the same instance is posted on every tick.
     */
    private final Runnable notification = new Runnable() {
        public void run() {
            updateProgressBarPlaying();
        }
    };

    public void resetScrobbling() {
        // Restarts scrobble counting based on the current song's duration.
        scrobblingHandler.resetCounter(musicPlayer.getDuration());
    }

    /**
     * Playback is stopped, not paused, when a call comes in, and only if it is playing.
     */
    public void manageIncomingCall() {
        if (musicPlayer.isPlaying()) {
            musicPlayer.stopPlayer();
        }
    }

    @Override
    protected void onResume() {

        // Exceptions from the superclass resume are swallowed so the flags below are still
        // updated.
        try {
            super.onResume();
        } catch (Exception e) {

        }

        this.isForeground = true;

        counter++;

        // Skips the first resume, which comes right after creation. On later resumes, the song
        // title is reassigned to itself so the view refreshes.
        if (counter > 1 && findViewById(R.id.textView3) != null) {
            final TextView songTextView = (CustomTextView) findViewById(R.id.textView3);
            songTextView.setText(songTextView.getText());
        }
    }

    /**
     * A link delivered to the running activity starts an INTENT search, just as a launch link
     * does.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        final String link = intent.getDataString();

        if (link != null && !link.equals("")) {
            this.searchSong(link, SearchType.INTENT);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.isForeground = false;

        // After one second the drawer is closed and the search view collapsed, even if the
        // activity was resumed within that second.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawers();
                }

                toolbarHandler.collapseSearchView();
            }
        }, 1000);
    }


    /**
     * Callback for the first search of a new playlist. A worker thread saves the current song and
     * fetches the result's image; then the UI thread either reports that the song was not found or
     * rebuilds the queue around the result. A result counts as valid only with non-empty artist
     * and song that StreamUtilities reports as streamable.
     */
    public void getFirstSearchResult(final SongInfo songInfo, final PlaylistType playlistType) {
        final Thread retrieveSongImage = new Thread(new Runnable() {
            @Override
            public void run() {

                if (songInfo != null && songInfo.getArtist().compareTo("") != 0 && songInfo.getSong().compareTo("") != 0 && StreamUtilities.isSongStreammable(songInfo)) {
                    // The song that was playing is saved with the old seed before the seed and
                    // queue are replaced.
                    if (MainActivity.this.songsArray.size() > 0 && MainActivity.this.musicPlayer.isStarted()) {
                        final SongInfo song = MainActivity.this.songsArray.get(0);
                        LatestSongsHandler.saveSong(playlistSeed, song, MainActivity.this.getApplicationContext());
                    }

                    songSearcherWrapper.searchSongImage(songInfo);
                }

                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshHandler.hideLoading();
                        firstSearchStarted = false;

                        songSearcherWrapper.stopFirstSearch();

                        // Same validity test as on the worker thread; a rejected result leaves the
                        // current queue and playback untouched.
                        if (songInfo == null || songInfo.getArtist().compareTo("") == 0 || songInfo.getSong().compareTo("") == 0 || !StreamUtilities.isSongStreammable(songInfo)) {
                            Toast.makeText(getApplicationContext(), getString(R.string.songNotFound), Toast.LENGTH_LONG).show();

                            // The toolbar falls back to the current song's title if something is
                            // playing, otherwise to the default title.
                            if (musicPlayer.isPreparingOrPlaying() && songsArray.size() != 0) {
                                try {
                                    toolbarHandler.showSongTitle(songsArray.get(0).getSong(), songsArray.get(0).getArtist());
                                } catch (Exception e) {

                                }
                            } else {
                                toolbarHandler.restoreToolbarTitle();
                            }
                        } else {
                            // New playlist: a fresh seed and a queue holding only the result, with
                            // repeat-one and previous songs reset.
                            playlistSeed = new Random().nextInt(1000000);

                            try {
                                songsArray.clear();
                                repeatCurrentSong = false;
                                prevSongArray.clear();
                            } catch (Exception e) {

                            }

                            playerHandler.disableNextButton();
                            playerHandler.configurePlaylistInfoView(songInfo, playlistType, songSearcherWrapper.getLastTag());
                            playerHandler.hidePlaylistButton(true);

                            // Running searches are stopped before the queue is rebuilt, so late
                            // results from an older playlist are less likely to be added to the
                            // new one.
                            songSearcherWrapper.stopAll();

                            songsArray.add(songInfo);

                            playerHandler.notifySongQueueClear();
                            musicPlayer.clearQueueList();

                            songSearcherWrapper.updateStreamingCounters(songInfo);

                            // Song and artist playlists reset tag search and become the reference
                            // for similar searches; chart references are dropped for every type
                            // except CHART.
                            if (playlistType == PlaylistType.SONG || playlistType == PlaylistType.ARTIST) {
                                songSearcherWrapper.resetTagSearch();
                                songSearcherWrapper.setFirstSearchResult(songInfo);
                            }

                            if (playlistType != PlaylistType.CHART) {
                                songSearcherWrapper.resetChartPlaylistRefences();
                            }

                            // The seed for similar searches restarts from this song alone.
                            previousSongsList = songInfo.getArtist() + " " + songInfo.getSong() + "|||||";

                            // playSong runs off the UI thread here; it posts its own view updates
                            // back.
                            final Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    playSong();
                                }
                            });

                            thread.start();

                            final CustomViewPager viewPager = MainActivity.this.findViewById(R.id.pager);
                            viewPager.setActive(true);

                            layoutAdjuster.animateToPlayerLayout();

                            try {
                                refreshLatestSongsAndPlaylistsSection();
                                // Saved with the new seed, after the home lists were asked to
                                // refresh.
                                LatestSongsHandler.saveSong(playlistSeed, songsArray.get(0), getApplicationContext());
                            } catch (Exception e) {

                            }

                            // Starts the chain of similar searches that fills the queue toward
                            // PLAYLIST_SIZE.
                            searchSimilarSong();
                        }
                    }
                });
            }
        });

        retrieveSongImage.start();
    }

    /**
     * Callback for one similar search result. The running search is stopped, a streamable result
     * is appended, idle playback is started, and a new search is launched while the queue is below
     * PLAYLIST_SIZE. Example: after the first result there is 1 song, and each call here adds one
     * until 15.
     */
    public void getSimilarSearchResult(SongInfo songInfo) {
        songSearcherWrapper.stopSimilarSearch();

        // Results that cannot be streamed are dropped, but the search chain below still continues.
        if (StreamUtilities.isSongStreammable(songInfo)) {
            songsArray.add(songInfo);
            songSearcherWrapper.updateStreamingCounters(songInfo);

            final Thread retrieveImages = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Image search is run over the whole queue, not only the new song.
                    songSearcherWrapper.searchForSongImages(songsArray);
                }
            });

            retrieveImages.start();

            if (songsArray.size() > 1) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        playerHandler.enableNextButton();
                        playerHandler.showPlaylistButton();

                        // Exactly two songs is the first time an upcoming song exists, so the
                        // widget is refreshed once then.
                        if (songsArray.size() == 2) {
                            PlayerWidget.updateWidget(MainActivity.this, musicPlayer.isPreparingOrPlayingForWidgets());
                        }
                    }
                });
            }

            try {
                // Each accepted song becomes part of the seed for the next similar search.
                previousSongsList += (songInfo.getArtist() + " " + songInfo.getSong() + "|||||");
            } catch (Exception e) {

            }
        }

        // If nothing is playing or preparing, the head starts; this also starts a queue whose
        // first playback failed.
        if (!musicPlayer.isPreparingOrPlaying()) {
            playSong();
        }

        if (songsArray.size() < PLAYLIST_SIZE) {
            searchSimilarSong();
        }
    }

    @Override
    public void onBackPressed() {
        // The player page and the local songs page get the first chance to consume Back.
        if (playerHandler.handleBackButton()) {
            return;
        }

        final CustomViewPager viewPager = findViewById(R.id.pager);

        if (viewPager.getCurrentItem() == FragmentUtilitiesSingleton.getInstance().getLocalSongsPageId() && localSongsHandler.handleBackButton()) {
            return;
        }

        // Once a search was started or a playlist exists, Back keeps the app running in the
        // background; otherwise it goes through closeApp and may show the vote dialog.
        if (firstSearchStarted || previousSongsList.compareTo("") != 0) {
            this.moveTaskToBack(true);
        } else {
            closeApp();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The menu key toggles the navigation drawer; dispatchKeyEvent routes the release here.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU: {
                final DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawers();
                } else {
                    drawerLayout.openDrawer(GravityCompat.START);
                }

                return true;
            }

            default:
                break;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Both the media next key and the media previous key call nextSong, and play/pause toggles
        // playback. The event is still passed to the superclass afterwards.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                ((event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT) || (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PREVIOUS))) {
            nextSong();
        } else if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            pauseOrResumeSong();
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Finishes the activity, or first shows the vote dialog when CommonVariables says it should be
     * shown.
     */
    public void closeApp() {

        final boolean showVoteDialog = CommonVariables.shouldShowVoteDialog(getApplicationContext());

        if (showVoteDialog) {
            showVoteDialog();
        } else {
            finish();
        }
    }

    /**
     * Shows the vote dialog only if an app can handle the store link; otherwise the activity
     * finishes at once. Every button dismisses the dialog and finishes the activity.
     */
    private void showVoteDialog() {

        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=com.tellaren.rndradio"));

        if (CommonVariables.isIntentValid(intent, getApplicationContext())) {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.new_vote_dialog_layout);
            // Not cancelable, so the dialog can only be left through one of its three buttons.
            dialog.setCancelable(false);

            final DisplayMetrics dm = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(dm);

            dialog.getWindow().getAttributes().windowAnimations = R.style.SimpleDialogAnimation;

            final View emptyTextView = dialog.findViewById(R.id.emptytextView);
            ViewGroup.LayoutParams params = emptyTextView.getLayoutParams();
            // Width is four fifths of the shorter screen side, whatever the orientation. Example:
            // a 1080 by 1920 pixel screen gives 1080 * 4 / 5 = 864 pixels.
            params.width = Math.min(dm.widthPixels, dm.heightPixels) * 4 / 5;
            emptyTextView.setLayoutParams(params);

            final Button voteScore = dialog.findViewById(R.id.button1);

            voteScore.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Opening the store page also stores the don't-show option, so the dialog will
                    // not appear again.
                    MainActivity.this.startActivity(intent);

                    CommonVariables.saveDontShowOption(getApplicationContext(), true);

                    dialog.dismiss();

                    finish();
                }
            });

            SelectableBackgroundApplier.apply(voteScore, this);

            final Button closeButton = dialog.findViewById(R.id.button2);

            // Close only finishes, without saving the option, so the dialog may appear again on a
            // later exit.
            closeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();

                    finish();
                }
            });

            SelectableBackgroundApplier.apply(closeButton, this);

            final Button neverShowButton = dialog.findViewById(R.id.button3);

            neverShowButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    CommonVariables.saveDontShowOption(getApplicationContext(), true);

                    dialog.dismiss();

                    finish();
                }
            });

            SelectableBackgroundApplier.apply(neverShowButton, this);

            dialog.show();

        } else {
            finish();
        }
    }

    /**
     * Applies a cover to the background, skipping the work when the cover key has not changed. The
     * key is "localCoverImage" with no bitmap or an empty queue, otherwise the head's image URL.
     * Example: the same URL applied twice changes the background only the first time.
     */
    private void setCoverImage(final Bitmap bitmap) {
        String currentCoverUrl = null;

        if (bitmap == null || songsArray.size() == 0) {
            currentCoverUrl = "localCoverImage";
        } else {
            try {
                currentCoverUrl = songsArray.get(0).getImageUrl();
            } catch (Exception e) {

            }
        }

        final Background backgroundImageView = findViewById(R.id.coverImage);

        // A null key, for example when reading the head fails, always applies the image.
        if (currentCoverUrl == null || !currentCoverUrl.equals(previousCoverUrl)) {
            backgroundImageView.setImage(getApplicationContext(), bitmap);
        }

        // The notification gets the cover only after the player has started, and on its own
        // thread.
        if (musicPlayer.isStarted()) {
            final Thread setImageToNotification = new Thread(new Runnable() {
                @Override
                public void run() {
                    setCoverImageToNotification(bitmap);
                }
            });

            setImageToNotification.start();
        }

        final String coverImage = currentCoverUrl;

        // The stored key is updated on the UI thread, after the background is invalidated.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                backgroundImageView.invalidate();
                MainActivity.this.previousCoverUrl = coverImage;
            }
        });
    }

    public void setCoverImageToNotification(Bitmap bitmap) {
        // Errors while updating the notification are ignored, and an empty queue skips the update.
        if (songsArray.size() > 0) {
            try {
                notificationWrapper.displayNotification(songsArray.get(0).getArtist(), songsArray.get(0).getSong(), bitmap, musicPlayer.isPreparingOrPlayingForWidgets(), false);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Returns the view with the specified id.
     * Falls back to the pager adapter when the activity
     * has no such view, and retries a few times if the lookup throws.
     *
     * @param id Identifier
     * @param <T> Return type
     * @return The view with specified id.
     */
    @Override
    public <T extends View> T findViewById(int id) {
        int count = 0;

        // At most five attempts are made: each failure sleeps 500 ms, and the fifth returns null,
        // about two seconds of sleep in total, taken on the calling thread even when that is the
        // UI thread.
        while (true){
            try {
                View returnedView = super.findViewById(id);

                // Views living inside pager fragments are looked up through the adapter when the
                // activity's own hierarchy lacks them.
                if (returnedView == null && pagerAdapter != null) {
                    returnedView = pagerAdapter.findViewById(id);
                }

                // The cast is unchecked, so a wrong expected type shows up as a ClassCastException
                // at the caller, not here.
                return (T) returnedView;
            } catch (Exception e) {
                count++;
            }

            if (count >= 5) {
                return null;
            }

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {

            }
        }
    }

    /**
     * Posted to the UI thread so player callbacks on other threads can enable the button.
     */
    public void enablePauseButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playerHandler.enablePlayButton();
                playerHandler.setPlayButtonIcon(musicPlayer, false);
                PlayerWidget.updateWidget(MainActivity.this, musicPlayer.isPreparingOrPlayingForWidgets());
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        final int action = event.getAction();
        final int keyCode = event.getKeyCode();

        try {
            // The volume keys always adjust the music stream and show the volume UI on press; both
            // press and release are consumed.
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    if (action == KeyEvent.ACTION_DOWN) {
                        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                    }
                    return true;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    if (action == KeyEvent.ACTION_DOWN) {
                        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                    }
                    return true;
                case KeyEvent.KEYCODE_MENU:
                    // the toolbar set as action bar takes the menu key before onKeyUp
                    return action != KeyEvent.ACTION_UP || onKeyUp(keyCode, event);
                default:
                    // Every other key takes the normal path, which reaches onKeyDown for media
                    // keys.
                    return super.dispatchKeyEvent(event);
            }
        } catch (Exception e) {
            return super.dispatchKeyEvent(event);
        }
    }

    public boolean isAppVisible() {
        return this.isForeground;
    }

    @Override
    public boolean moveTaskToBack(boolean nonRoot) {
        try {
            // Exceptions from the platform call are turned into a false result.
            return super.moveTaskToBack(nonRoot);
        } catch (Exception e) {
            return false;
        }
    }

    public void activatePager() {
        final CustomViewPager viewPager = findViewById(R.id.pager);
        viewPager.setActive(true);
    }

    public void deactivatePager() {
        final CustomViewPager viewPager = findViewById(R.id.pager);
        viewPager.setActive(false);
    }

    /**
     * Asks the searcher for another version of the head, passing the links already recorded in
     * previousStreamList; needs a non-empty queue.
     */
    public void searchAnotherVersion() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefreshHandler.showLoading();
                songSearcherWrapper.startOtherVersionSearch(songsArray.get(0), previousStreamList.toString());
            }
        });
    }

    public void stopSearchAnotherVersion() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefreshHandler.hideLoading();
            }
        });

        // Stops the search right away, while the loading indicator is hidden later on the UI
        // thread.
        songSearcherWrapper.stopOtherVersionSearch();
    }

    /**
     * Saves the head locally, sends a LIKE vote for it and confirms with a toast; needs a
     * non-empty queue.
     */
    public void saveSong() {
        SongUtilites.saveSong(songsArray.get(0), this.getApplicationContext());
        CommunitySuggestionHandler.sendSongVote(songsArray.get(0), SongVote.LIKE, false);

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final String text = MainActivity.this.getString(R.string.songSaved);
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void hideLoadingIcon() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefreshHandler.hideLoading();
            }
        });
    }

    /**
     * Swaps the head for another version of the same song. The loading indicator is hidden in
     * every case, but the swap only happens when the new song is non-null and differs from the
     * head in both social title and social user.
     */
    public void changeSongVersion(final SongInfo songInfo) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefreshHandler.hideLoading();
            }
        });

        if (songInfo != null && !songInfo.getSocialTitle().equals(this.songsArray.get(0).getSocialTitle()) && !songInfo.getSocialUser().equals(this.songsArray.get(0).getSocialUser())) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A local-file head is replaced together with every upcoming song, leaving
                    // only the new version; otherwise only index 0 is replaced and the upcoming
                    // songs stay.
                    if (MainActivity.this.songsArray.get(0).isLocalFile()) {
                        MainActivity.this.songsArray.clear();
                        MainActivity.this.songsArray.add(songInfo);
                    } else {
                        String previousUrl = "";

                        if (MainActivity.this.songsArray.get(0).getLinks() != null) {
                            previousUrl = MainActivity.this.songsArray.get(0).getLinks().split(" ")[0];
                        }

                        MainActivity.this.songsArray.set(0, songInfo);

                        // For users that RootUserSingleton does not mark as root, sendSongSkipped
                        // is called with the replacement song on a separate thread.
                        if (!RootUserSingleton.getInstance().isRoot()) {
                            final Thread sendSkipped = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    CommunitySuggestionHandler.sendSongSkipped(songInfo);
                                }
                            });

                            sendSkipped.start();
                        }
                    }

                    // The new head is played and a similar search requested; searchSimilarSong
                    // does nothing if the queue is already full.
                    MainActivity.this.playSong();
                    MainActivity.this.searchSimilarSong();
                }
            });
        }
    }

    /**
     * Shares only when the head has links; the text uses the first of its space-separated links.
     */
    public void shareSong() {
        if (songsArray.get(0).getLinks().compareTo("") != 0) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final Intent sharingIntent = new Intent();
                    sharingIntent.setAction(android.content.Intent.ACTION_SEND);
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Listen " + songsArray.get(0).getSong());
                    sharingIntent.putExtra(Intent.EXTRA_TEXT,
                            "Via Shuffly Music: " + songsArray.get(0).getSocialTitle() + " - " + songsArray.get(0).getLinks().split(" ")[0]);
                    sharingIntent.setType("text/plain");

                    MainActivity.this.startActivity(Intent.createChooser(sharingIntent, "Share"));
                }
            });
        }
    }

    public void downloadSong() {
        // Scrobbling is triggered before the download check, so it happens even when the download
        // is refused.
        this.addSongToScrobbling();

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Root users may download songs marked not downloadable. The source name is
                // lowercased with Locale.ENGLISH so device locales such as Turkish cannot change
                // its letters, and then capitalized for the message.
                if (!songsArray.get(0).isDownloadable() && !RootUserSingleton.getInstance().isRoot()) {
                    String textToUse = MainActivity.this.getString(R.string.notDownloadable).
                            replace("@source@", StringUtilities.capitalizeString(songsArray.get(0).getSource().toString().toLowerCase(Locale.ENGLISH)));
                    Toast.makeText(getApplicationContext(), textToUse, Toast.LENGTH_LONG).show();
                } else {
                    // Downloads need mounted external storage; otherwise a toast explains why
                    // nothing happens.
                    final Boolean isExternalStorageAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

                    if (!isExternalStorageAvailable) {
                        Toast.makeText(getApplicationContext(), getString(R.string.sdCardNotPresent), Toast.LENGTH_LONG).show();
                    } else {
                        downloadSongHandler.downloadSong(MainActivity.this, songsArray.get(0));
                    }
                }
            }
        });
    }

    /**
     * Throws on an empty queue; getFirstSong returns null instead.
     */
    public SongInfo getCurrentSong() {
        return this.songsArray.get(0);
    }

    /**
     * Picks a random song from the queue. With five or fewer songs any of them can be chosen;
     * otherwise the pick comes from subList(size - 6, size - 1). Example: with 10 songs that is
     * indices 4 to 8. An empty queue or any exception falls back to a random saved chart song.
     */
    public SongInfo getRandomSong() {
        try {
            List<SongInfo> returnArray = new ArrayList<>();

            if (this.songsArray.size() <= PREV_SONG_MAX_SIZE) {
                returnArray.addAll(this.songsArray);
            } else {
                returnArray.addAll(this.songsArray.subList(songsArray.size() - 1 - PREV_SONG_MAX_SIZE, songsArray.size() - 1));
            }

            if (returnArray.size() > 0) {
                return returnArray.get(new Random().nextInt(returnArray.size()));
            } else {
                return SavedChartsHandler.getRandomSong(this.getApplicationContext());
            }
        } catch (Exception e) {
            return SavedChartsHandler.getRandomSong(this.getApplicationContext());
        }
    }

    /**
     * Starts or toggles playback. With a player that never started, the head becomes a new song
     * playlist with a fresh seed and similar search. With a started player the pause state is
     * flipped, unless the player is still preparing, in which case nothing happens.
     */
    public void pauseOrResumeSong() {
        if (!musicPlayer.isStarted()) {
            if (songsArray.size() > 0) {
                songSearcherWrapper.setFirstSearchResult(this.getCurrentSong());

                playlistSeed = new Random().nextInt(1000000);

                this.searchSimilarSong();

                try {
                    playerHandler.configurePlaylistInfoView(songsArray.get(0), PlaylistType.SONG, "");
                } catch (Exception e) {

                }

                this.playSong();

                playerHandler.setPlayButtonIcon(musicPlayer, false);
            }
        } else {
            if (!musicPlayer.isPreparing()) {
                musicPlayer.pauseAndResume();
                playerHandler.setPlayButtonIcon(musicPlayer, false);

                // Notification and widget are refreshed on a worker thread with the state after
                // the toggle.
                final Thread notifierThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (songsArray.size() > 0) {
                            final SongInfo currentSongInfo = songsArray.get(0);
                            final Bitmap bitmap = currentSongInfo.getBitmapImage();
                            notificationWrapper.displayNotification(currentSongInfo.getArtist(), currentSongInfo.getSong(), bitmap, musicPlayer.isPlaying(), true);
                            PlayerWidget.updateWidget(MainActivity.this, musicPlayer.isPlaying());
                        }
                    }
                });

                notifierThread.start();
            }
        }
    }

    /**
     * Called when a cover image is ready. It is applied only if it still belongs to the head,
     * matched by artist and song, and its URL differs from the last applied cover; the player
     * handler is notified either way. Needs a non-empty queue.
     */
    public void tryToUpdateCoverImage(SongInfo songInfo) {
        if (songInfo.getArtist().equals(this.songsArray.get(0).getArtist()) && songInfo.getSong().equals(this.songsArray.get(0).getSong())) {
            if (!previousCoverUrl.equals(songInfo.getImageUrl())) {
                setCoverImage(songInfo.getBitmapImage());

                // After a new cover, the external intent, widget and blurred background are
                // refreshed too.
                musicPlayer.sendExternalIntent();
                PlayerWidget.updateWidget(this, musicPlayer.isPreparingOrPlayingForWidgets());

                blurredBackgroundManager.setBlurredBackground(songInfo);
            }
        }

        playerHandler.notifyImageDownloaded(songInfo);
    }

    public void stopProgresBarLoading() {
        final CustomProgressBar customProgessBar = findViewById(R.id.customProgressBar);
        customProgessBar.stopLoading();
    }

    public int getSongDuration() {
        return musicPlayer.getDuration();
    }

    public long getSongPosition() {
        return musicPlayer.getPosition();
    }

    public void seekSongTo(float percent) {
        musicPlayer.seekTo(percent);
    }

    /**
     * Total height above the content: the system status bar height plus the app bar height.
     * Example: a 72 pixel status bar and a 168 pixel app bar give 240. If the system dimension is
     * missing, only the app bar counts.
     */
    public int getHeaderHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }

        result += ((AppBarLayout) findViewById(R.id.appBarLayout)).getHeight();
        return result;
    }

    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");

        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs on every menu preparation, so the search view is configured again each time.
        toolbarHandler.configureSearchView(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Starts a first search for a non-empty query; a null or empty query is ignored and being
     * offline shows a toast. Results arrive in getFirstSearchResult, and Back keeps the app in the
     * background from here on.
     */
    public void searchSong(final String query, final SearchType searchType) {
        if (query != null && !query.equals("")) {
            boolean connected = InternetUtilityClass.isConnected(getApplicationContext());

            if (connected) {
                swipeRefreshHandler.showLoading();

                // Every running search is stopped first, so the similar search of the old playlist
                // cannot add to the upcoming new one.
                songSearcherWrapper.stopAll();
                songSearcherWrapper.startFirstSearch(query, searchType);

                firstSearchStarted = true;

                // Queries from launch links and charts are kept out of the search history.
                if (searchType != SearchType.INTENT && searchType != SearchType.CHART) {
                    SearchHistoryHandler.addSearch(query, this);
                }

                // Favourites and playlist screens are closed so the result is shown on this
                // screen.
                if (CrossApplicationReferencesSingleton.getInstance().getFavouriteSongsActivity() != null) {
                    CrossApplicationReferencesSingleton.getInstance().getFavouriteSongsActivity().finish();
                }

                if (CrossApplicationReferencesSingleton.getInstance().getPlaylistActivity() != null) {
                    CrossApplicationReferencesSingleton.getInstance().getPlaylistActivity().finish();
                }
            } else {
                showConnectionError();
            }
        }
    }

    /**
     * Like searchSong, but without the empty-query check; the history entry is prefixed with "#",
     * so "rock" is stored as "#rock".
     */
    public void searchSongByTag(final String query, final PlaylistType playlistType) {
        boolean connected = InternetUtilityClass.isConnected(getApplicationContext());

        if (connected) {
            swipeRefreshHandler.showLoading();

            songSearcherWrapper.stopAll();
            songSearcherWrapper.startSearchByTag(query, playlistType);

            firstSearchStarted = true;

            SearchHistoryHandler.addSearch("#"+query, this);
        } else {
            showConnectionError();
        }
    }

    /**
     * Appends lastSong to the queue without clearing it, shows its details and starts its cover
     * download; playback and similar search start only when startPlayer is true.
     */
    public void initializePlayer(final SongInfo lastSong, final boolean startPlayer) {
        songsArray.add(lastSong);

        albumCoverDownloaderWrapper.downloadImage(lastSong);
        // An empty key differs from every real URL and from "localCoverImage", so the next cover
        // is always applied.
        previousCoverUrl = "";

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                songInfoTextViewsHandler.setViewsForSong(lastSong);
            }
        });

        if (startPlayer) {
            songSearcherWrapper.stopAll();
            this.searchSimilarSong();
            this.playSong();
        }
    }

    public boolean isSeekAvailable() {
        return musicPlayer.isStarted();
    }

    public SongInfo getFirstSong() {
        if (songsArray.size() > 0) {
            return songsArray.get(0);
        } else {
            return null;
        }
    }

    public int getSongArraySize() {
        return songsArray.size();
    }

    public void initializeChartView() {
        chartsHandler.initializeChartsVisibility();
    }

    public boolean isSongPlaying() {
        return musicPlayer.isPlaying();
    }

    /**
     * Runs on a minimum-priority thread so scrobbling does not compete with playback work.
     */
    public void addSongToScrobbling() {
        final Thread addSongToScrobbling = new Thread(new Runnable() {
            @Override
            public void run() {
                scrobblingHandler.addSongToScrobbling(false);
            }
        });

        addSongToScrobbling.setPriority(Thread.MIN_PRIORITY);
        addSongToScrobbling.start();
    }

    public boolean isNextSongButtonEnabled() {
        return playerHandler.isNextButtonEnabled();
    }

    public boolean isPlayButtonEnabled() {
        return playerHandler.isPlayButtonEnabled();
    }

    /**
     * Adds to the queue only while it is below PLAYLIST_SIZE. A local-file head, when not already
     * searching from the local list, has all searches stopped and gets its next song from the
     * local handler on a thread; every other case starts a similar search seeded with
     * previousSongsList.
     */
    public void searchSimilarSong() {
        if (songsArray.size() < PLAYLIST_SIZE) {
            if (this.songsArray.size() > 0 && this.songsArray.get(0).isLocalFile() && !songSearcherWrapper.isSearchingFromLocalList()) {
                final Thread localSending = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        songSearcherWrapper.stopAll();
                        localSongsHandler.sendNextSong();
                    }
                });

                localSending.start();

            } else {
                songSearcherWrapper.startSimilarSearch(previousSongsList);
            }
        }
    }

    /**
     * Runs on a worker thread: rebuilds the local song queue from the head, trims songsArray to
     * its first two songs, and asks for the next local song if the player has started. Example: a
     * queue of 5 keeps indices 0 and 1.
     */
    public void refreshLocalSongsQueue() {
        final Thread initialize = new Thread(new Runnable() {
            @Override
            public void run() {
                localSongsHandler.initializeSongQueue(songsArray.get(0), false);

                final ListIterator<SongInfo> iterator = songsArray.listIterator();

                // keeps only the first two songs of the queue
                while (iterator.hasNext()) {
                    try {
                        // The index check runs after next(), so every element from index 2 onward
                        // is removed while indices 0 and 1 stay.
                        iterator.next();

                        if (iterator.previousIndex() > 1) {
                            iterator.remove();
                        }
                    } catch (Exception e) {

                    }
                }

                if (musicPlayer.isStarted()) {
                    localSongsHandler.sendNextSong();
                }
            }
        });

        initialize.start();
    }

    public void refreshLocalSongsQueueFromLatestSongsClick(final SongInfo songInfo) {
        localSongsHandler.initializeSongQueue(songInfo, true);
    }

    public String getLocalPlaylistHeader() {
        return localSongsHandler.getPlayerHeader();
    }

    public void refreshLocalSongs(boolean force) {
        localSongsHandler.refreshLocalSongsInformation(force);
    }

    /**
     * Returns the queue itself rather than a copy, so callers share and can change it.
     */
    public List<SongInfo> getSongArray() {
        return this.songsArray;
    }

    /**
     * Creates a folder named after the app_name string at the root of external storage; failures
     * are ignored.
     */
    private void createAppFolder() {
        try {
            File folder = new File(Environment.getExternalStorageDirectory(), getApplicationContext().getString(R.string.app_name));
            if (!folder.exists()) {
                folder.mkdirs();
            }
        } catch (Exception e) {

        }
    }

    public void showLoadingIcon() {
        swipeRefreshHandler.showLoading();
    }

    /**
     * Reconfigures the player views and layout after a configuration change, with up to three
     * attempts; setting count to 10 ends the loop after a success.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);

        int count = 0;

        while (count < 3) {
            try {
                playerHandler.configure(MainActivity.this, swipeRefreshHandler);
                layoutAdjuster.adjustComponents();
                count = 10;
            } catch (Exception e) {
                count++;
            }
        }
    }

    /**
     * Returns true only when storage permission was requested with code 123, which happens from
     * API 23 on when the permission is missing. The result arrives in onRequestPermissionsResult.
     */
    private boolean askUserPermission() {

        boolean requestingPermission = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            123);
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            123);
                }

                requestingPermission = true;
            }
        }

        return requestingPermission;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The request code is not checked. When granted, the app restarts in a new task and the
        // process exits so the next start has the permission; when denied, setup continues without
        // it.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            final Intent mStartActivity = Intent.makeRestartActivityTask(getApplicationContext().getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName()).getComponent());
            getApplicationContext().startActivity(mStartActivity);
            Runtime.getRuntime().exit(0);
        } else {
            registerGlobalLayoutListener();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // From API 26 the base context is wrapped by MyContextWrapper before it is attached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            super.attachBaseContext(MyContextWrapper.wrap(base));
        } else {
            super.attachBaseContext(base);
        }
    }

    public LocalServerMusicPlayer getMusicPlayer() {
        return this.musicPlayer;
    }

    public void returnToSongInit() {
        // Seeks to 0 percent, the start of the song.
        this.musicPlayer.seekTo(0);
    }

    /**
     * Posted to the UI thread so it can be called from worker threads.
     */
    public void refreshLatestSongsAndPlaylistsSection() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                homeScreenHandler.loadLatestSongs(false);
                homeScreenHandler.loadLatestPlaylists();
            }
        });
    }

    public boolean isRepeatCurrentSong() {
        return repeatCurrentSong;
    }

    /**
     * Flips repeat-one, recolors its button and redisplays the notification with no bitmap;
     * failures, including an empty queue, are ignored.
     */
    public void switchRepeatOneValue() {
        repeatCurrentSong = !repeatCurrentSong;

        songInfoTextViewsHandler.setRepeatOneButtonColor();

        try {
            notificationWrapper.displayNotification(songsArray.get(0).getArtist(), songsArray.get(0).getSong(),
                    null, musicPlayer.isPreparingOrPlayingForWidgets(), true);
        } catch (Exception e) {

        }
    }
}
