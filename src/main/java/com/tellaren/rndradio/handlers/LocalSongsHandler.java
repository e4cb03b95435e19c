/*
 * Drives the local-music browser and the play queue built from local songs. initialize picks the
 * grid column count from the tablet flag and orientation, creates and registers the manager, and
 * waits for the list view. A background thread then loads all songs, builds the queue from the
 * last played local song, and reloads the last chosen element type for display on the UI thread.
 * Spinner picks, item clicks, the back button and refreshViewInformation replace the shared
 * songList and currentFilterType, then rebuild the recycler view, normally behind a fade.
 * configureSongQueue rotates songList into songQueue, and sendNextSong pops from it, refilling
 * from playedQueue when repeat is on.
 */
package com.tellaren.rndradio.handlers;

import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.adapters.LocalSongsAdapter;
import com.tellaren.rndradio.beans.LocalSongBean;
import com.tellaren.rndradio.beans.SongInfo;
import com.tellaren.rndradio.enums.FilterType;
import com.tellaren.rndradio.enums.LocalElementsType;
import com.tellaren.rndradio.enums.PlaylistType;
import com.tellaren.rndradio.handlers.preferences.LatestSongsHandler;
import com.tellaren.rndradio.handlers.preferences.LocalPlaySettingsHandler;
import com.tellaren.rndradio.handlers.preferences.ThemeHandler;
import com.tellaren.rndradio.interfaces.OnSongClickListener;
import com.tellaren.rndradio.layout.LinearLayoutManagerWithSmoothScroller;
import com.tellaren.rndradio.singletons.CrossApplicationReferencesSingleton;
import com.tellaren.rndradio.singletons.LocalPlaySettingsSingleton;
import com.tellaren.rndradio.songs.local.LocalSongsManager;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Handler to manage all operations about the local songs selected by the user
 */
public class LocalSongsHandler {

    /**
     * Every lookup of the list view goes through this id, so the view must exist in the activity
     * layout before any rebuild.
     */
    private static final int RECYCLE_VIEW_ID = R.id.local_songs_recycler_view;
    /**
     * Duration in milliseconds of each half of the fade, out and then in.
     */
    private static final int FADE_ANIMATION_TIME = 150;
    /**
     * Grid column counts chosen by colsIndex: 0 on phones (2 columns), 1 on tablets in portrait
     * (3) and 2 on tablets in landscape (4). The same count is also added to lastScrollY when the
     * view scrolls back.
     */
    private static final int[] COLS_ON_SCREEN = {2, 3, 4};
    private final MainActivity mainActivity;
    private int colsIndex = 0;
    private boolean isTablet = false;
    private final String[] spinnerOptions;
    private final LocalElementsType[] spinnerValues;
    /**
     * Stays null until initialize runs, which is why refreshLocalSongsInformation checks it.
     */
    private LocalSongsManager localSongsManager;
    /**
     * The items on screen right now: songs, albums, artists or folders. The queue is also built
     * from it, so its contents depend on the last navigation step.
     */
    private List<LocalSongBean> songList = null;
    /**
     * Null while a top-level list is shown; ALBUM, ARTIST or FOLDER after the user opens one item
     * and sees only its songs.
     */
    private FilterType currentFilterType = null;
    /**
     * Holds the index in songList of the last clicked item, not a pixel offset. It is used to
     * scroll back after leaving a filtered list.
     */
    private int lastScrollY = 0;
    private LocalElementsType lastLocalElementType;
    /**
     * Songs not yet sent for playback; sent songs move to playedQueue, which refills songQueue
     * when repeat is on.
     */
    private final List<SongInfo> songQueue = new ArrayList<>();
    private final List<SongInfo> playedQueue = new ArrayList<>();
    private String playlistHeader = "";
    /**
     * Guard that keeps sendNextSong from running twice at the same time.
     */
    private boolean isSendNextSongRunning = false;
    private PersonalPlaylistHandler personalPlaylistHandler;

    public LocalSongsHandler(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
        // Labels and enum constants are paired by position, so the order of the string array must
        // match the declaration order of LocalElementsType.
        spinnerOptions = mainActivity.getResources().getStringArray(R.array.localSongTypes);
        spinnerValues = LocalElementsType.values();
        personalPlaylistHandler = new PersonalPlaylistHandler(mainActivity);
    }

    /**
     * Initialize to define the default elements type, local songs manager, screen orientation
     */
    public void initialize() {
        DisplayMetrics metrics = new DisplayMetrics();
        mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        if (mainActivity.getResources().getBoolean(R.bool.isTablet)) {
            // Tablets in landscape (wider than tall) get index 2 (4 columns), in portrait index 1
            // (3 columns). Phones keep index 0 (2 columns).
            if (metrics.widthPixels > metrics.heightPixels) colsIndex = 2;
            else colsIndex = 1;
            isTablet = true;
        }

        //Set the last LocalElementType used from user
        lastLocalElementType = LocalPlaySettingsHandler.getLastLocalElementType(mainActivity.getApplicationContext());
        currentFilterType = null;

        localSongsManager = new LocalSongsManager(mainActivity, this);
        // Publishes the manager so other parts of the app can reach it through the singleton.
        CrossApplicationReferencesSingleton.getInstance().setLocalSongsManager(localSongsManager);

        //Set initial song list from last song played or the first song
        final SongInfo lastSong = LatestSongsHandler.getLastSong(mainActivity.getApplicationContext());

        lastScrollY = 0;

        //Wait till the screen is completely displayed
        int count = 0;
        // Polls for the list view up to ten times with a one-second sleep each, blocking the
        // calling thread for up to about ten seconds. Afterwards it goes on even if the view is
        // still missing.
        while (mainActivity.findViewById(R.id.local_songs_recycler_view) == null && count < 10) {
            try {
                Thread.sleep(1000);
                count++;
            } catch (Exception ex) {
            }
        }

        //Set apps theme colors
        if (mainActivity.findViewById(R.id.local_songs_recycler_view) != null) {
            ((FastScrollRecyclerView) mainActivity.findViewById(R.id.local_songs_recycler_view)).setPopupBgColor(ThemeHandler.getPrimaryColor(mainActivity.getApplicationContext()));
        }

        //Configure recycle view for the song list
        new Thread(new Runnable() {

            @Override
            public void run() {
                //Wait till the screen is completely displayed
                try {
                    // Gives the screen another two seconds before loading, since the view is
                    // refreshed at the end of this thread.
                    Thread.sleep(2000);
                } catch (Exception ex) {
                }

                // The queue is always built from the full song list, whatever type is displayed,
                // so every song is loaded before the queue is set up.
                songList = localSongsManager.getLocalElements(LocalElementsType.SONG, null, null);
                // Starts the queue at the last played song only if it was a local file; otherwise
                // configureSongQueue starts at the first song.
                if (lastSong != null && lastSong.isLocalFile()) {
                    initializeSongQueue(lastSong, false);
                } else {
                    configureSongQueue(null, false);
                }

                // After the queue is built, songList is replaced by the elements of the type the
                // user last chose, which is what the view shows.
                songList = localSongsManager.getLocalElements(lastLocalElementType, null, null);

                mainActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // A non-null scroll argument makes the refresh scroll to min(lastScrollY +
                        // columns, size). With lastScrollY reset to 0 and 2 columns, that is
                        // position 2.
                        refreshRecycleView(lastLocalElementType, 0);
                    }
                });
            }
        }).start();
    }

    /**
     * Initialize a song queue which is started with this song.
     *
     * @param lastSong Song where the queue should be started
     */
    public void initializeSongQueue(SongInfo lastSong, boolean isPlaylistSearch) {
        //Refresh local songs list
        if (isPlaylistSearch) {
            // During a playlist search songList may hold albums or a filtered subset, so the full
            // song list is fetched again. If that fails, the old list is kept.
            try {
                songList = localSongsManager.getLocalElements(LocalElementsType.SONG, null, null);
            } catch (Exception ex) {
            }
        }

        //Set initial song list from last song played or the first song
        LocalSongBean startSong;
        // With no songs, the method returns and leaves the current queue untouched.
        if (songList != null && songList.size() > 0) {
            startSong = songList.get(0);
            for (int i = 0; i < songList.size(); i++) {
                // Songs are matched by comparing the stored URL with the local path. If nothing
                // matches, the queue starts at the first song. lastSong must not be null.
                if (lastSong.getUrl().equals(songList.get(i).getSongPath())) {
                    startSong = songList.get(i);
                    break;
                }
            }
        } else return;

        // Builds the queue only; playback is not started here.
        configureSongQueue(startSong, false);
    }

    /**
     * Method to set the correct Spinner information
     *
     * @param spinner to manipulate
     */
    public void configureSpinner(final Spinner spinner, LocalElementsType localElementsType) {
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(mainActivity, R.layout.spinner_item, spinnerOptions);
        arrayAdapter.setDropDownViewResource(R.layout.spinner_dropbown_item);
        if (spinner != null) {
            spinner.setAdapter(arrayAdapter);
            spinner.setTag("done");

            // Finds the spinner position of the requested type, falling back to position 0 if it
            // is absent.
            int startItem = 0;
            for (int i = 0; i < spinnerValues.length; i++) {
                if (spinnerValues[i] == localElementsType) {
                    startItem = i;
                    break;
                }
            }
            // Selects the item without an animation.
            spinner.setSelection(startItem, false);

            spinner.post(new Runnable() {

                @Override
                public void run() {
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // A choice loads every element of the chosen type, drops any
                            // album/artist/folder filter and resets the saved index, so no scroll
                            // position is restored.
                            songList = localSongsManager.getLocalElements(spinnerValues[position], null, null);
                            currentFilterType = null;

                            lastScrollY = 0;
                            refreshRecycleView(spinnerValues[position], null);

                            //Save new last data type
                            LocalPlaySettingsHandler.saveLastLocalElementType(mainActivity.getApplicationContext(), spinnerValues[position]);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {
                        }
                    });
                }
            });
        }
    }

    /**
     * Method to configure correctly the recycle view which should both be able to show a grid with the information but also is able to display a list view
     */
    private void configureRecycleView(LocalElementsType localElementsType) {
        lastLocalElementType = localElementsType;

        // The adapter gets the current songList, the active filter and the element type. Its click
        // callback either opens an item's songs or starts playback.
        final LocalSongsAdapter songsAdapter = new LocalSongsAdapter(songList, mainActivity, currentFilterType, localElementsType, new OnSongClickListener() {

            @Override
            public void onItemClick(LocalSongBean localSongBean) {
                // Remembers where the clicked item sits so handleBackButton can scroll back near
                // it.
                lastScrollY = songList.indexOf(localSongBean);

                switch (localElementsType) {
                    case ALBUM: {
                        // The album filter value joins album and artist with ";;;" so the manager
                        // receives both.
                        songList = localSongsManager.getLocalElements(LocalElementsType.SONG, FilterType.ALBUM, localSongBean.getAlbum() + ";;;" + localSongBean.getArtist());
                        currentFilterType = FilterType.ALBUM;
                        refreshRecycleView(LocalElementsType.SONG, null);
                        break;
                    }
                    case ARTIST: {
                        songList = localSongsManager.getLocalElements(LocalElementsType.SONG, FilterType.ARTIST, localSongBean.getArtist());
                        currentFilterType = FilterType.ARTIST;
                        refreshRecycleView(LocalElementsType.SONG, null);
                        break;
                    }
                    case FOLDER: {
                        // Folders are filtered by their full path.
                        songList = localSongsManager.getLocalElements(LocalElementsType.SONG, FilterType.FOLDER, localSongBean.getCompletePath());
                        currentFilterType = FilterType.FOLDER;
                        refreshRecycleView(LocalElementsType.SONG, null);
                        break;
                    }
                    case SONG: {
                        // Clicking a song rebuilds the queue starting at that song and starts
                        // playback at once.
                        configureSongQueue(localSongBean, true);
                        StatisticsBackendHandler.sendSearchUsed("localSongs", mainActivity.getApplicationContext());
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }

        }, this);

        //Wait till the screen is completely displayed
        int count = 0;
        while (mainActivity.findViewById(RECYCLE_VIEW_ID) == null && count < 10) {
            try {
                Thread.sleep(1000);
                count++;
            } catch (Exception ex) {
            }
        }

        final RecyclerView srvRecycleView = mainActivity.findViewById(RECYCLE_VIEW_ID);
        RecyclerView.LayoutManager layoutManager;
        // Songs and folders are a one-column list on phones and a two-column grid on tablets.
        // Albums and artists always use a grid whose width comes from COLS_ON_SCREEN.
        if (localElementsType == LocalElementsType.SONG || localElementsType == LocalElementsType.FOLDER) {
            if (!isTablet) {
                layoutManager = new LinearLayoutManagerWithSmoothScroller(mainActivity.getApplicationContext(), LinearLayoutManager.VERTICAL, false);
            } else {
                layoutManager = new GridLayoutManager(mainActivity, 2);
                ((GridLayoutManager) layoutManager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

                    @Override
                    public int getSpanSize(int position) {
                        // Header rows span the full width so they sit on their own line; every
                        // other item takes one cell.
                        return (songsAdapter.isHeader(position)) ? ((GridLayoutManager) layoutManager).getSpanCount() : 1;
                    }
                });
            }
        } else {
            layoutManager = new GridLayoutManager(mainActivity, COLS_ON_SCREEN[colsIndex]);
            ((GridLayoutManager) layoutManager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

                @Override
                public int getSpanSize(int position) {
                    return (songsAdapter.isHeader(position)) ? ((GridLayoutManager) layoutManager).getSpanCount() : 1;
                }
            });
        }

        // Any exception here, including a null view after the wait ran out, is ignored and the
        // previous adapter stays in place.
        try {
            srvRecycleView.setLayoutManager(layoutManager);
            srvRecycleView.setItemAnimator(new DefaultItemAnimator());
            srvRecycleView.setAdapter(songsAdapter);
            // Lets the list scroll on its own instead of handing scroll events to a parent.
            ViewCompat.setNestedScrollingEnabled(srvRecycleView, false);
        } catch (Exception ex) {
        }
    }

    /**
     * Only whether newScrollY is null matters: the position used comes from lastScrollY, not from
     * this value.
     */
    private void refreshRecycleView(final LocalElementsType localElementsType, final Integer newScrollY) {
        final RecyclerView recyclerView = mainActivity.findViewById(RECYCLE_VIEW_ID);

        // Define all views to manipulate
        ObjectAnimator fadeOutAnimator = ObjectAnimator.ofFloat(recyclerView, "alpha", 1f, 0f);

        AnimatorSet fadeAnimSet = new AnimatorSet();
        fadeAnimSet.playTogether(fadeOutAnimator);
        fadeAnimSet.setDuration(FADE_ANIMATION_TIME);

        fadeAnimSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                configureRecycleView(localElementsType);
                // Posted so the scroll and fade-in run after the new adapter has been attached.
                recyclerView.post(new Runnable() {

                    @Override
                    public void run() {
                        if (newScrollY != null) {
                            // Scrolls a row's worth past the saved index so the item stays
                            // visible. Example: index 10 with 3 columns gives 13, capped at
                            // songList.size().
                            int scrollPosition = Math.min(lastScrollY + COLS_ON_SCREEN[colsIndex], songList.size());
                            recyclerView.scrollToPosition(scrollPosition);
                        }

                        final ObjectAnimator fadeInAnimator = ObjectAnimator.ofFloat(recyclerView, "alpha", 0f, 1f);
                        AnimatorSet showAnimSet = new AnimatorSet();
                        showAnimSet.playTogether(fadeInAnimator);
                        showAnimSet.setDuration(FADE_ANIMATION_TIME);
                        showAnimSet.start();
                    }
                });
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        // If the animation cannot start, the view is rebuilt directly, without the fade.
        try {
            fadeAnimSet.start();
        } catch (Exception ex) {
            configureRecycleView(localElementsType);
        }
    }

    /**
     * Method called when the user presses the back button.
     *
     * @return True if the event has been handled, otherwise false
     */
    public boolean handleBackButton(){
        // Back is only consumed while the songs of one album, artist or folder are shown. From a
        // top-level list the caller handles it.
        if (currentFilterType == FilterType.ALBUM || currentFilterType == FilterType.ARTIST || currentFilterType == FilterType.FOLDER) {
            LocalElementsType targetType;
            switch (currentFilterType) {
                case ALBUM:
                    targetType = LocalElementsType.ALBUM;
                    break;
                case FOLDER:
                    targetType = LocalElementsType.FOLDER;
                    break;
                // The only remaining filter in this branch is ARTIST.
                default:
                    targetType = LocalElementsType.ARTIST;
                    break;
            }
            songList = localSongsManager.getLocalElements(targetType, null, null);
            currentFilterType = null;
            // Passing the saved index makes the refresh scroll back near the item the user opened.
            refreshRecycleView(targetType, lastScrollY);

            return true; // Event handled
        } else return false; // Event not handled yet
    }

    /**
     * Method to configure everything necessary when a user selects a song in the local mode.
     *
     * @param localSong       Selected song
     */
    private void configureSongQueue(LocalSongBean localSong, boolean startPlayback) {
        // Both queues are rebuilt from scratch, so songs played before this selection are dropped.
        songQueue.clear();
        playedQueue.clear();

        //Get start song from queue
        int startPosition = 0;
        // Finds the chosen song in songList using equals. If it is null or not found, the queue
        // starts at index 0.
        if (localSong != null) { //Assign first song
            for (int i = 0; i < songList.size(); i++) {
                if (songList.get(i).equals(localSong)) {
                    startPosition = i;
                    break;
                }
            }
        }

        String albumInfo = "";
        String artistInfo = "";
        if (songList != null && songList.size() > 0) {
            albumInfo = songList.get(startPosition).getAlbum();
            artistInfo = songList.get(startPosition).getArtist();

            // Walks songList in a circle from the start song until every song is queued. Example:
            // 5 songs starting at 3 give the order 3, 4, 0, 1, 2.
            while (songQueue.size() < songList.size()) {
                // albumInfo and artistInfo survive only if every queued song has the same album or
                // artist; a single difference blanks the value.
                if (!albumInfo.equals(songList.get(startPosition).getAlbum())) {
                    albumInfo = "";
                }

                if (!artistInfo.equals(songList.get(startPosition).getArtist())) {
                    artistInfo = "";
                }

                songQueue.add(songList.get(startPosition).createSongInfo());
                startPosition = (startPosition + 1) % songList.size();
            }

            // The header reads "album - artist" when all songs share an album (the artist part may
            // be empty), otherwise the shared artist or an empty string.
            if (!albumInfo.equals("")) {
                artistInfo = albumInfo + " - " + artistInfo;
            } else if (artistInfo.equals("")) {
                artistInfo = "";
            }
            playlistHeader = artistInfo;

            // The first queued song is the one being played, so it moves straight into
            // playedQueue.
            if (songQueue.size() > 0) {
                SongInfo firstSong = songQueue.get(0);
                songQueue.remove(0);
                playedQueue.add(firstSong);

                if (startPlayback) {
                    // Clears the guard so the next sendNextSong after this fresh queue is not
                    // skipped.
                    isSendNextSongRunning = false;
                    // An unfiltered list plays as a SONG playlist; any album, artist or folder
                    // filter is passed on as ARTIST.
                    PlaylistType playlistType = (currentFilterType == null) ? PlaylistType.SONG : PlaylistType.ARTIST;
                    mainActivity.getFirstSearchResult(firstSong, playlistType);
                }
            }
        }
    }

    /**
     * Method to send the next right song from the queue to the service
     */
    public void sendNextSong() {
        if (!isSendNextSongRunning) {
            isSendNextSongRunning = true;

            //Decide if the queue should be filled with old played songs again
            if (songQueue.size() == 0) {
                if (LocalPlaySettingsSingleton.getInstance(mainActivity.getApplicationContext()).isRepeatActivated()) {
                    songQueue.addAll(playedQueue);
                } else {
                    isSendNextSongRunning = false;
                    return;
                }
            }

            int nextSong = 0;
            // Shuffle picks a random index in the queue; without it the queue is played in order
            // from its head.
            if (LocalPlaySettingsSingleton.getInstance(mainActivity.getApplicationContext()).isShuffleActivated()) {
                if (songQueue.size() > 0) {
                    nextSong = new Random().nextInt(songQueue.size());
                }
            }

            try {
                SongInfo currentSong = songQueue.get(nextSong);
                songQueue.remove(nextSong);

                // Avoids duplicates in playedQueue so a repeat refill contains each song once.
                if (!playedQueue.contains(currentSong)) {
                    playedQueue.add(currentSong);
                }

                try {
                    // Waits half a second before asking the activity for the next song.
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                }

                mainActivity.getSimilarSearchResult(currentSong);
                isSendNextSongRunning = false;
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Method to refresh all view information from the latest selected filter.
     */
    public void refreshViewInformation() {
        final RecyclerView recyclerView = mainActivity.findViewById(RECYCLE_VIEW_ID);

        if (recyclerView != null) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The pixel offset is read before the adapter is replaced, so the same place
                    // can be restored with scrollBy afterwards.
                    final int scrollY = recyclerView.computeVerticalScrollOffset();

                    //Get information about the latest selected filter
                    String[] filterInformation = LocalPlaySettingsHandler.getLatestLocalFilter(mainActivity.getApplicationContext()).split("@@@", -1);
                    currentFilterType = (filterInformation[0].equals("")) ? null : FilterType.valueOf(filterInformation[0]);
                    String filterValue = (filterInformation[1].equals("")) ? null : filterInformation[1];
                    // Always reloads songs through the stored filter, but rebuilds the view with
                    // the last element type rather than SONG.
                    songList = localSongsManager.getLocalElements(LocalElementsType.SONG, currentFilterType, filterValue);
                    configureRecycleView(lastLocalElementType);

                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            recyclerView.scrollBy(0, scrollY);
                        }
                    });
                }
            });
        }
    }

    /**
     * Method to get the header information from the playlist played.
     *
     * @return String value to show in the header of the view
     */
    public String getPlayerHeader() {
        // Set by configureSongQueue; empty until a queue has been built.
        return playlistHeader;
    }

    /**
     * Method to execute the refresh of the local songs information
     *
     * @param updateAllSongs True if the update should be done for all songs, otherwise false
     */
    public void refreshLocalSongsInformation(boolean updateAllSongs) {
        // Ignored before initialize has created the manager.
        if (localSongsManager != null) localSongsManager.refresh(updateAllSongs);
    }

    /**
     * Method to open the dialog showing all the options to add a song to a playlist
     *
     * @param localSong song that should be added to a playlist
     */
    public void addLocalSongToPlaylist(LocalSongBean localSong) {
        // The song is converted to a SongInfo before the add-to-playlist dialog opens.
        personalPlaylistHandler.showAddToPlaylistDialog(localSong.createSongInfo());
    }
}
