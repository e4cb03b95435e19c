/*
 * A single shared holder for references that several screens and helpers need: activities, views,
 * the media player, handlers, layout behaviors and small pieces of UI state. One component stores
 * a reference with a setter, and others fetch it later through getInstance. Other singletons in
 * this package call getMainActivity in their constructors or methods, so setMainActivity must run
 * before those are used. Values stay until a setter overwrites them.
 */
package com.tellaren.rndradio.singletons;

import android.media.MediaPlayer;
import android.view.View;

import com.tellaren.rndradio.activities.FavouriteSongsActivity;
import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.activities.PlaylistActivity;
import com.tellaren.rndradio.activities.SongInfoActivity;
import com.tellaren.rndradio.beans.PlaylistBean;
import com.tellaren.rndradio.beans.SongChartBean;
import com.tellaren.rndradio.custom.views.HeaderView;
import com.tellaren.rndradio.enums.ChartType;
import com.tellaren.rndradio.enums.PlaylistType;
import com.tellaren.rndradio.handlers.HomeScreenHandler;
import com.tellaren.rndradio.layout.CustomFabBehavior;
import com.tellaren.rndradio.layout.ViewBehavior;
import com.tellaren.rndradio.notifications.NotificationHelper;
import com.tellaren.rndradio.preferences.GridPreference;
import com.tellaren.rndradio.songinfo.handlers.FabHandler;
import com.tellaren.rndradio.songs.local.LocalSongsManager;

import java.util.List;

public class CrossApplicationReferencesSingleton
{
    private static CrossApplicationReferencesSingleton instance;

    /**
     * Getters return the stored object itself, not a copy. Setters replace it without checks,
     * except setPlayButtonHeight.
     */
    private MainActivity mainActivity;
    private FavouriteSongsActivity favouriteSongsActivity;
    private FabHandler fabHandler;
    private MediaPlayer mediaPlayer;
    private HomeScreenHandler homeScreenHandler;
    private GridPreference gridPreference;
    private HeaderView headerView;
    private PlaylistBean playlistBean;
    private LocalSongsManager localSongsManager;
    private PlaylistType lastPlaylistType;
    private PlaylistActivity playlistActivity;
    private SongInfoActivity songInfoActivity;
    private ViewBehavior viewBehavior;
    private CustomFabBehavior customFabBehavior;
    private NotificationHelper notificationHelper;
    private String tagName;
    private String soundcloudToken = null;
    private ChartType selectedChartType;
    private List<SongChartBean> selectedSongList;
    private View playPlaylistView;
    private View playShufflyFavouritesView;
    private String albumName;
    private int playButtonHeight;
    /**
     * Starts at -1 rather than 0, so getTitleLeftMargin returns -1 until setTitleLeftMargin is
     * called.
     */
    private int titleLeftMargin = -1;

    /**
     * Setting viewBehavior and fabHandler to null matches Java's default. Every other reference
     * field also starts null, and the ints start at 0 except titleLeftMargin.
     */
    private CrossApplicationReferencesSingleton()
    {
        viewBehavior = null;
        fabHandler = null;
    }

    /**
     * Creates the holder on the first call and returns the same object afterwards, so each caller
     * reads and writes one shared set of fields.
     */
    public static CrossApplicationReferencesSingleton getInstance()
    {
        if(instance == null)
        {
            instance = new CrossApplicationReferencesSingleton();
        }

        return instance;
    }

    public int getTitleLeftMargin() {
        return titleLeftMargin;
    }

    public void setTitleLeftMargin(int titleLeftMargin) {
        this.titleLeftMargin = titleLeftMargin;
    }

    public ViewBehavior getViewBehavior() {
        return viewBehavior;
    }

    public void setViewBehavior(ViewBehavior viewBehavior) {
        this.viewBehavior = viewBehavior;
    }

    /**
     * Returns null until setMainActivity is called. AudiusChartIntervalSingleton,
     * ChartMusicGenresSingleton and CommunitySuggestionsSingleton dereference this result.
     */
    public MainActivity getMainActivity() {
        return mainActivity;
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public FabHandler getFabHandler() {
        return fabHandler;
    }

    public void setFabHandler(FabHandler fabHandler) {
        this.fabHandler = fabHandler;
    }

    public ChartType getSelectedChartType() {
        return selectedChartType;
    }

    public void setSelectedChartType(ChartType selectedChartType) {
        this.selectedChartType = selectedChartType;
    }

    public List<SongChartBean> getSelectedSongList() {
        return selectedSongList;
    }

    public void setSelectedSongList(List<SongChartBean> selectedSongList) {
        this.selectedSongList = selectedSongList;
    }

    public FavouriteSongsActivity getFavouriteSongsActivity() {
        return favouriteSongsActivity;
    }

    public void setFavouriteSongsActivity(FavouriteSongsActivity favouriteSongsActivity) {
        this.favouriteSongsActivity = favouriteSongsActivity;
    }

    public View getPlayShufflyFavouritesView() {
        return playShufflyFavouritesView;
    }

    public void setPlayShufflyFavouritesView(View playShufflyFavouritesView) {
        this.playShufflyFavouritesView = playShufflyFavouritesView;
    }

    public String getAlbumName() {
        return albumName;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    public int getPlayButtonHeight() {
        return playButtonHeight;
    }

    /**
     * While the stored height is 0, any value is accepted; otherwise only positive values are. For
     * example, with 120 stored, setPlayButtonHeight(0) keeps 120 and 150 replaces it, and a
     * negative value is taken only while the stored height is 0.
     */
    public void setPlayButtonHeight(int playButtonHeight) {
        if(this.playButtonHeight == 0 || playButtonHeight > 0)
        {
            this.playButtonHeight = playButtonHeight;
        }
    }

    public HeaderView getHeaderView() {
        return headerView;
    }

    public void setHeaderView(HeaderView headerView) {
        this.headerView = headerView;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    /**
     * Replaces the shared player reference without touching the previous one, so a caller swapping
     * players handles the old one itself.
     */
    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    public HomeScreenHandler getHomeScreenHandler() {
        return homeScreenHandler;
    }

    public void setHomeScreenHandler(HomeScreenHandler homeScreenHandler) {
        this.homeScreenHandler = homeScreenHandler;
    }

    public GridPreference getGridPreference() {
        return gridPreference;
    }

    public void setGridPreference(GridPreference gridPreference) {
        this.gridPreference = gridPreference;
    }

    public PlaylistBean getPlaylistBean() {
        return playlistBean;
    }

    public void setPlaylistBean(PlaylistBean playlistBean) {
        this.playlistBean = playlistBean;
    }

    public LocalSongsManager getLocalSongsManager() {
        return localSongsManager;
    }

    public void setLocalSongsManager(LocalSongsManager localSongsManager) {
        this.localSongsManager = localSongsManager;
    }

    public PlaylistType getLastPlaylistType() {
        return lastPlaylistType;
    }

    public void setLastPlaylistType(PlaylistType lastPlaylistType) {
        this.lastPlaylistType = lastPlaylistType;
    }

    public PlaylistActivity getPlaylistActivity() {
        return playlistActivity;
    }

    public void setPlaylistActivity(PlaylistActivity playlistActivity) {
        this.playlistActivity = playlistActivity;
    }

    public SongInfoActivity getSongInfoActivity()
    {
        return songInfoActivity;
    }

    public void setSongInfoActivity(SongInfoActivity songInfoActivity)
    {
        this.songInfoActivity = songInfoActivity;
    }

    public CustomFabBehavior getCustomFabBehavior()
    {
        return customFabBehavior;
    }

    public void setCustomFabBehavior(CustomFabBehavior customFabBehavior)
    {
        this.customFabBehavior = customFabBehavior;
    }

    public NotificationHelper getNotificationHelper() {
        return notificationHelper;
    }

    public void setNotificationHelper(NotificationHelper notificationHelper) {
        this.notificationHelper = notificationHelper;
    }

    public String getTagName() {
        return tagName;
    }

    /**
     * Stores the tag name as given, null included, for later readers of getTagName.
     */
    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public View getPlayPlaylistView() {
        return playPlaylistView;
    }

    public void setPlayPlaylistView(View playPlaylistView) {
        this.playPlaylistView = playPlaylistView;
    }
}
