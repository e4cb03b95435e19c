/*
 * Drives the bottom player bar of MainActivity: it wires the play, next, song-menu and playlist
 * buttons, keeps the play icon in step with the LocalServerMusicPlayer state, shrinks the bar when
 * the play button would fall below the screen, and fills the two playlist info text views.
 * configure must run first, since every other method reads the activity, helper handlers and
 * buttons it stores. The song menu builds a list of SongActionBean actions and dispatches the
 * chosen one by reflection, either to a private method of this class (names prefixed "local-") or
 * to a public no-argument method of the activity; several private methods here are never called
 * directly and can be reached only through that lookup. Back presses are routed to the playlist or
 * lyrics handler, each given this handler, and the busy flag they set is cleared through
 * setHandlingBack.
 */
package com.tellaren.rndradio.handlers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.activities.SongInfoActivity;
import com.tellaren.rndradio.adapters.SongMenuAdapter;
import com.tellaren.rndradio.beans.LyricsBean;
import com.tellaren.rndradio.beans.PlaylistBean;
import com.tellaren.rndradio.beans.SongActionBean;
import com.tellaren.rndradio.beans.SongInfo;
import com.tellaren.rndradio.common.utilities.CommonVariables;
import com.tellaren.rndradio.common.utilities.RingtoneSetter;
import com.tellaren.rndradio.common.utilities.StringUtilities;
import com.tellaren.rndradio.custom.views.CustomButton;
import com.tellaren.rndradio.downloaders.LyricsDownloader;
import com.tellaren.rndradio.enums.ChartType;
import com.tellaren.rndradio.enums.PlaylistType;
import com.tellaren.rndradio.enums.SearchType;
import com.tellaren.rndradio.handlers.preferences.PlaylistUtilitiesHandler;
import com.tellaren.rndradio.handlers.preferences.ThemeHandler;
import com.tellaren.rndradio.music.player.local.server.LocalServerMusicPlayer;
import com.tellaren.rndradio.singletons.CrossApplicationReferencesSingleton;
import com.tellaren.rndradio.singletons.GenresSingleton;
import com.tellaren.rndradio.singletons.MoodsSingleton;
import com.tellaren.rndradio.singletons.PlaylistInfoSingleton;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

public class PlayerHandler {

    private MainActivity mainActivity;
    private PlaylistHandler playlistHandler;
    private LyricsHandler lyricsHandler;
    private SwipeRefreshHandler swipeRefreshHandler;
    private PersonalPlaylistHandler personalPlaylistHandler;
    private final LyricsDownloader lyricsDownloader = new LyricsDownloader();
    private CustomButton playButton;
    private CustomButton nextButton;
    private CustomButton playlistButton;
    /**
     * Holds the current show or hide scale animation so the next call can cancel it before
     * starting its own; it starts as an empty set so cancelling before any animation has run does
     * nothing.
     */
    private AnimatorSet playlistButtonAnimation = new AnimatorSet();
    /**
     * Playlist type from the last configurePlaylistInfoView call; shouldAddFollowPlaylistAction
     * reads it, and while it is null no follow action is offered in the song menu.
     */
    private PlaylistType lastPlaylistType = null;
    /**
     * True after reducePlayerComponents has shrunk the bar; configure checks it so a repeated
     * configure restores the large layout before the fit check measures again.
     */
    private boolean reduced = false;
    /**
     * Set while the playlist or lyrics view is being hidden after a back press; handleBackButton
     * consumes further presses until setHandlingBack clears it.
     */
    private Boolean isHandlingBack = false;

    /**
     * Top padding of playerWrapper in the large layout, converted to pixels in
     * restoreLargePlayerComponents; the reduced layout uses zero padding instead.
     */
    private final static int BOTTOM_LAYOUT_PADDING_DP = 80;
    /**
     * Duration in milliseconds of both scale animations of the playlist button, for hiding and for
     * showing.
     */
    private final static int PLAYLIST_BUTTON_ANIMATION_TIME = 500;

    public PlayerHandler(){
    }

    /**
     * Binds the handler to the activity, builds the playlist, lyrics and personal playlist
     * helpers, then wires the buttons. The fit check is posted twice, first on the play button and
     * then on the playlist info view (or the play button when that view is absent), so it runs
     * after layout has given the button a position and height. If the bottom edge of the play
     * button lies below the display height, the bar is reduced and the buttons are wired again in
     * a further post.
     */
    public void configure(final MainActivity mainActivity, SwipeRefreshHandler swipeRefreshHandler){
        this.mainActivity = mainActivity;
        this.swipeRefreshHandler = swipeRefreshHandler;
        this.playlistHandler = new PlaylistHandler(mainActivity.getSongArray(), mainActivity);
        this.lyricsHandler = new LyricsHandler(mainActivity);
        this.personalPlaylistHandler = new PersonalPlaylistHandler(mainActivity);
        View playlistWrapper = mainActivity.findViewById(R.id.playlistWrapper);
        playlistWrapper.setTag("invisible");
        // Undo an earlier reduction so the fit check below measures the full-size layout, not the
        // compact one.
        if(reduced){
            restoreLargePlayerComponents();
        }
        // Any failure while wiring is ignored so configure still reaches the fit check and the
        // delayed icon setup.
        try{
            configureButtons();
        }catch (Exception e){}

        playButton = mainActivity.findViewById(R.id.playButton);
        playButton.post(new Runnable() {
            @Override
            public void run() {
                View playlistInfoView = mainActivity.findViewById(R.id.playlistInfo);
                if (playlistInfoView == null){
                    playlistInfoView = mainActivity.findViewById(R.id.playButton);
                }
                if (playlistInfoView != null){
                    playlistInfoView.post(new Runnable() {
                        @Override
                        public void run() {

                            int[] loc = new int[2];
                            playButton.getLocationOnScreen(loc);

                            DisplayMetrics metrics = new DisplayMetrics();
                            mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

                            // loc[1] is the top of the button on screen; for a top of 1800 px and
                            // a height of 200 px on a display 1920 px tall, 2000 > 1920 and the
                            // bar is reduced, while a top of 1600 gives 1800 and the large layout
                            // stays.
                            if (loc[1]+playButton.getHeight() > metrics.heightPixels){
                                reducePlayerComponents();
                                playButton.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try{
                                            configureButtons();
                                        }catch (Exception e){}
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });

        // The play button drawables are set about 5 s after configure from a background thread,
        // then the icon is matched to the player state. Both calls hop back to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    Thread.sleep(5000);
                    initPlayButton();
                    setPlayButtonIcon(mainActivity.getMusicPlayer(), true);
                }catch (Exception e){}
            }
        }).start();

    }

    /**
     * Waits for all four button views to exist, polling once a second up to 20 times (about 20
     * seconds), then attaches click handlers. After the limit it goes on anyway, and a view that
     * is still missing makes a later call throw, which configure's catch absorbs. Next and
     * song-menu clicks start new threads, so their work never runs on the UI thread; showSongMenu
     * hops back to the UI thread itself for view work.
     */
    private void configureButtons(){
        int counter = 0;
        while ((mainActivity.findViewById(R.id.playButton) == null || mainActivity.findViewById(R.id.nextButton) == null || mainActivity.findViewById(R.id.songMenu) == null || mainActivity.findViewById(R.id.playlistButton) == null) && counter < 20){
            try{
                Thread.sleep(1000);
                counter++;
            }catch (Exception e){}
        }
        playButton = mainActivity.findViewById(R.id.playButton);
        try{
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mainActivity.pauseOrResumeSong();
                }
            });
        }catch (Exception e){}
        nextButton = mainActivity.findViewById(R.id.nextButton);
        nextButton.setDrawables(R.drawable.ic_skip_next_white_24dp, null);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mainActivity.nextSong();
                        mainActivity.stopSearchAnotherVersion();
                    }
                }).start();
            }
        });
        nextButton.invalidate();
        CustomButton songMenu = mainActivity.findViewById(R.id.songMenu);
        songMenu.setDrawables(R.drawable.ic_menu_white_24dp, null);
        songMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            showSongMenu();
                        }catch (Exception e){}
                    }
                }).start();
            }
        });
        songMenu.invalidate();
        playlistButton = ((CustomButton) mainActivity.findViewById(R.id.playlistButton));
        playlistButton.setDrawables(R.drawable.ic_playlist_play_white_24dp, null);
        // Start with the playlist button invisible at zero scale, without animation;
        // showPlaylistButton grows it later.
        hidePlaylistButton(false);
        playlistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playlistHandler.showPlaylistView();
            }
        });
    }

    /**
     * Compact layout for short screens: hides the playlist and source info, drops the wrapper
     * padding and shrinks the three buttons by editing their layout params in place. Each button
     * is resized in its own try so one missing view does not stop the others from being resized.
     */
    private void reducePlayerComponents(){
        mainActivity.findViewById(R.id.playlistInfo).setVisibility(View.GONE);
        mainActivity.findViewById(R.id.sourceInfoTextView).setVisibility(View.GONE);
        mainActivity.findViewById(R.id.playerWrapper).setPadding(0,0,0,0);

        // Parallel arrays matched by index: songMenu and nextButton become 40 dp square and
        // playButton 50 dp square.
        int[] buttons = new int[]{R.id.songMenu, R.id.nextButton, R.id.playButton};
        int[] sizes = new int[]{40, 40, 50};

        for (int i=0; i<3; i++){
            try{
                View view = mainActivity.findViewById(buttons[i]);
                view.getLayoutParams().height = CommonVariables.dpToPx(sizes[i], mainActivity.getApplicationContext());
                view.getLayoutParams().width = CommonVariables.dpToPx(sizes[i], mainActivity.getApplicationContext());
            }catch (Exception e){}
        }
        reduced = true;
    }

    /**
     * Inverse of reducePlayerComponents: shows the info views again, restores the top padding of
     * BOTTOM_LAYOUT_PADDING_DP and sets songMenu and nextButton to 60 dp and playButton to 80 dp,
     * then clears the reduced flag.
     */
    private void restoreLargePlayerComponents(){
        mainActivity.findViewById(R.id.playlistInfo).setVisibility(View.VISIBLE);
        mainActivity.findViewById(R.id.sourceInfoTextView).setVisibility(View.VISIBLE);
        mainActivity.findViewById(R.id.playerWrapper).setPadding(0,
                CommonVariables.dpToPx(BOTTOM_LAYOUT_PADDING_DP, mainActivity.getApplicationContext()),0,0);
        int[] buttons = new int[]{R.id.songMenu, R.id.nextButton, R.id.playButton};
        int[] sizes = new int[]{60, 60, 80};

        for (int i=0; i<3; i++){
            try{
                View view = mainActivity.findViewById(buttons[i]);
                view.getLayoutParams().height = CommonVariables.dpToPx(sizes[i], mainActivity.getApplicationContext());
                view.getLayoutParams().width = CommonVariables.dpToPx(sizes[i], mainActivity.getApplicationContext());
            }catch (Exception e){}
        }
        reduced = false;
    }

    public void disablePlayButton(){
        playButton.setEnabled(false);
    }

    public void enablePlayButton(){
        playButton.setEnabled(true);
    }

    /**
     * Returns false instead of throwing when nextButton has not been set by configureButtons yet.
     */
    public boolean isNextButtonEnabled(){
        try{
            if(nextButton.isEnabled()) return true;
            else return false;
        }catch (Exception e){
            return false;
        }
    }

    /**
     * Returns false instead of throwing when playButton has not been set yet.
     */
    public boolean isPlayButtonEnabled(){
        try{
            if(playButton.isEnabled()) return true;
            else return false;
        }catch (Exception e){
            return false;
        }
    }

    /**
     * On API 21 and later the button gets the animated vector pair and starts on the
     * play-animation drawable; older versions get static pause and play icons. The tag stores the
     * current drawable id, which setPlayButtonIcon compares against. The work is queued on the UI
     * thread so it can be called from the delayed background thread in configure; nothing happens
     * while playButton is null.
     */
    public void initPlayButton(){
        if(playButton != null) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(Build.VERSION.SDK_INT >=21 ) {
                        playButton.setVectors(R.drawable.vector_play_button_animation_reverse, R.drawable.vector_play_button_animation);
                        playButton.changeDrawable(R.drawable.vector_play_button_animation);
                        playButton.setTag(R.drawable.vector_play_button_animation);
                    } else {
                        playButton.setDrawables(R.drawable.ic_pause_white_24dp, R.drawable.ic_play_arrow_white_24dp);
                        playButton.changeDrawable(R.drawable.ic_play_arrow_white_24dp);
                        playButton.setTag(R.drawable.ic_play_arrow_white_24dp);
                    }
                    playButton.invalidate();
                }
            });
        }
    }

    /**
     * Picks the pause-style drawable when playback has started and is either preparing or not
     * paused, otherwise the play-style drawable. When initing is false and a tag exists, the
     * drawable changes only if the tag differs, so repeated calls with unchanged state do nothing;
     * when initing is true or the tag is null the drawable is always set. Changes are posted to
     * the button, so callers may be on any thread.
     */
    public void setPlayButtonIcon(final LocalServerMusicPlayer musicPlayer, boolean initing){

        if(playButton != null) {
            Object tag = playButton.getTag();
            final int newDrawableId;

            // Example: started, not preparing and paused makes this false and the play icon is
            // chosen; started and preparing gives the pause icon even while paused; not started
            // always gives the play icon.
            if (musicPlayer.isStarted() && (musicPlayer.isPreparing() || !musicPlayer.isPaused())) {
                if(Build.VERSION.SDK_INT >=21 ) {
                    newDrawableId = R.drawable.vector_play_button_animation_reverse;
                } else {
                    newDrawableId = R.drawable.ic_pause_white_24dp;
                }
            } else {
                if(Build.VERSION.SDK_INT >=21 ) {
                    newDrawableId = R.drawable.vector_play_button_animation;
                } else {
                    newDrawableId = R.drawable.ic_play_arrow_white_24dp;
                }
            }

            if (!initing && tag != null) {
                // The tag holds an Integer drawable id once initPlayButton or an earlier change
                // has set it; the cast relies on that.
                if ((int) tag != newDrawableId) {
                    playButton.post(new Runnable() {
                        @Override
                        public void run() {
                            playButton.changeDrawable(newDrawableId);
                            playButton.setTag(newDrawableId);
                        }
                    });
                }
            } else {
                playButton.post(new Runnable() {
                    @Override
                    public void run() {
                        playButton.changeDrawable(newDrawableId);
                        playButton.setTag(newDrawableId);
                    }
                });
            }
        }
    }

    public void disableNextButton(){
        nextButton.setEnabled(false);
        nextButton.setClickable(false);
    }

    /**
     * Re-enabling the next button also tells the playlist handler a new song is in place and
     * refreshes the player's queue list, so it has side effects beyond the button.
     */
    public void enableNextButton(){
        nextButton.setEnabled(true);
        nextButton.setClickable(true);
        playlistHandler.notifyNewSong();
        LocalServerMusicPlayer musicPlayer = mainActivity.getMusicPlayer();
        musicPlayer.updateQueueList();
    }

    /**
     * Only forwards to the playlist handler so its view reloads after the queue is cleared.
     */
    public void notifySongQueueClear(){
        playlistHandler.notifyRefreshPlaylist();
    }

    /**
     * Runs on the worker thread started by the song-menu click: the action list and adapter are
     * built there, and only the dialog and view work moves to the UI thread. Does nothing when the
     * activity has no current song. The follow-playlist action, when added, is placed first in the
     * list.
     */
    private void showSongMenu(){
        SongInfo songInfo = mainActivity.getFirstSong();
        if (songInfo != null){
            final List<SongActionBean> songActions = SongActionBean.createSongActionList(songInfo, mainActivity);
            shouldAddFollowPlaylistAction(songActions);
            final SongMenuAdapter adapter = new SongMenuAdapter(mainActivity.getApplicationContext(), songActions);
            final SongInfo finalSongInfo = songInfo;
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final LayoutInflater factory = mainActivity.getLayoutInflater();
                    final View songMenuLayout = factory.inflate(R.layout.song_menu_layout, null);
                    final BottomSheetDialog songMenuDialog = new BottomSheetDialog(mainActivity);
                    songMenuDialog.setContentView(songMenuLayout);
                    songMenuDialog.show();
                    songMenuDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    songMenuDialog.getWindow().getAttributes().windowAnimations = R.style.SongMenuDialogAnimation;
                    // The header gradient runs from the theme's darker primary color at the top to
                    // a fixed color at the bottom.
                    int[] colors = {ThemeHandler.getPrimaryDarkerColor(mainActivity.getApplicationContext()), Color.parseColor("#099F2626")};
                    GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                    songMenuDialog.findViewById(R.id.headerRelativeLayout).setBackgroundDrawable(gradientDrawable);
                    ImageView songImageView = songMenuDialog.findViewById(R.id.itemSongCover);
                    // Falls back to a bundled placeholder image when the song has no bitmap.
                    if (finalSongInfo.getBitmapImage() != null) {
                        songImageView.setImageBitmap(finalSongInfo.getBitmapImage());
                    } else {
                        songImageView.setImageResource(R.drawable.old_microfone);
                    }
                    ((TextView)songMenuDialog.findViewById(R.id.secondLine)).setText(finalSongInfo.getSong());
                    ((TextView)songMenuDialog.findViewById(R.id.firstLine)).setText(finalSongInfo.getArtist());
                    ListView menuListView = songMenuDialog.findViewById(R.id.songMenuListView);
                    menuListView.setAdapter(adapter);
                    menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, final int position, final long id) {
                            // The chosen action runs on a new thread and the dialog closes at
                            // once, which is why downloadLyrics and the info, radio, ringtone and
                            // delete targets wrap their view work in runOnUiThread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // "local-" actions are private methods of this handler, the rest are public methods of the activity
                                        if (songActions.get((int)id).getButtonMethodToCall().contains("local")) {
                                            // Private methods need getDeclaredMethod plus
                                            // setAccessible, while the activity lookup uses
                                            // getMethod, so activity targets must be public; both
                                            // lookups take no parameters. The action is found by
                                            // the row id cast to int, and any failure, including a
                                            // missing method, ends in the empty catch with no
                                            // feedback.
                                            Method method = PlayerHandler.class.getDeclaredMethod(songActions.get((int)id).getButtonMethodToCall().replace("local-",""));
                                            method.setAccessible(true);
                                            method.invoke(PlayerHandler.this);
                                        } else {
                                            Method method = mainActivity.getClass().getMethod(songActions.get((int)id).getButtonMethodToCall());
                                            method.invoke(mainActivity);
                                        }
                                    }catch (Exception e){
                                    }
                                }
                            }).start();
                            songMenuDialog.dismiss();
                        }
                    });
                    songMenuDialog.show();
                }
            });
        }
    }

    /**
     * Fills the two playlist info lines for the playlist that started playback and records the
     * type here and in CrossApplicationReferencesSingleton. Both lines are hidden when the
     * playlist lacks its key: an empty id for MOOD, GENRE or TAG, an empty artist for ARTIST, or
     * an empty artist or title for SONG. Otherwise playlistName goes to the first line and
     * playlistHeader to the second, which is removed when blank. The placeholders are resized at
     * the end in every case.
     */
    public void configurePlaylistInfoView(SongInfo songInfo, PlaylistType playlistType, final String playlistId){

        lastPlaylistType = playlistType;
        String playlistName = "";
        String playlistHeader = "";
        CrossApplicationReferencesSingleton.getInstance().setLastPlaylistType(playlistType);
        TextView playlistInfoView1 = mainActivity.findViewById(R.id.playlistInfoTextView1);
        TextView playlistInfoView2 = mainActivity.findViewById(R.id.playlistInfoTextView2);

        if ((playlistType == PlaylistType.MOOD || playlistType == PlaylistType.GENRE || playlistType == PlaylistType.TAG) && (playlistId == null || playlistId.equals(""))){
            playlistInfoView1.setVisibility(View.INVISIBLE);
            playlistInfoView2.setVisibility(View.INVISIBLE);
        }else if (playlistType == PlaylistType.ARTIST && (songInfo.getArtist() == null || songInfo.getArtist().equals(""))){
            playlistInfoView1.setVisibility(View.INVISIBLE);
            playlistInfoView2.setVisibility(View.INVISIBLE);
        }else if (playlistType == PlaylistType.SONG && (songInfo.getArtist() == null || songInfo.getArtist().equals("") || songInfo.getSong() == null || songInfo.getSong().equals(""))){
            playlistInfoView1.setVisibility(View.INVISIBLE);
            playlistInfoView2.setVisibility(View.INVISIBLE);
        }else{
            // Local files show the local-library label and a header from the activity, except for
            // CHART playlists, where the chart branches below decide the text.
            if (songInfo.isLocalFile() && playlistType != PlaylistType.CHART) {
                playlistName = mainActivity.getString(R.string.playingLocalLibrary);
                playlistHeader = mainActivity.getLocalPlaylistHeader();
            }else {
                try {
                    // The generic name is the playlistFrom string, a space, then the type's
                    // localized name in upper case; the branches below may replace it and set the
                    // header.
                    playlistName = mainActivity.getString(R.string.playlistFrom) + " " + playlistType.toLocalizedString(mainActivity.getApplicationContext()).toLowerCase(Locale.ENGLISH).toUpperCase(Locale.ENGLISH);
                    switch (playlistType) {
                        case ARTIST:
                            try {
                                playlistHeader = songInfo.getArtist();
                                // Artist playlists also remember the artist in
                                // PlaylistInfoSingleton, and song playlists the first song,
                                // alongside setting the header.
                                PlaylistInfoSingleton.getInstance().setArtistPlaylist(songInfo.getArtist());
                            } catch (Exception e) {
                            }
                            break;
                        case SONG:
                            try {
                                playlistHeader = songInfo.getSong() + " - " + songInfo.getArtist();
                                PlaylistInfoSingleton.getInstance().setFirstSong(songInfo.getArtist(), songInfo.getSong());
                            } catch (Exception e) {
                            }
                            break;
                        case CHART:
                            ChartType chartType = CrossApplicationReferencesSingleton.getInstance().getSelectedChartType();
                            // A null chart type throws out of this switch into the outer catch,
                            // leaving the generic name already set and an empty header, so only
                            // the first line shows.
                            switch (chartType) {
                                case FAVOURITES:
                                    playlistName = mainActivity.getString(R.string.playlistFromFavourites);
                                    break;
                                case PLAYLIST:
                                    PlaylistBean playlistBean = CrossApplicationReferencesSingleton.getInstance().getPlaylistBean();
                                    try{
                                        // Personal playlists are labelled local or personal by
                                        // whether the current song is a local file, with the
                                        // playlist name as header; a null bean throws into the
                                        // catch and keeps the generic name.
                                        if(playlistBean.isPersonalPlaylist()) {
                                            if (songInfo.isLocalFile()) {
                                                playlistName = mainActivity.getString(R.string.localCustomPlaylist);
                                            } else {
                                                playlistName = mainActivity.getString(R.string.personalCustomPlaylist);
                                            }
                                            playlistHeader = playlistBean.getName();
                                        }else {
                                            playlistName = mainActivity.getString(R.string.publicPlaylist);
                                            // Public playlists show the name, " - ", the byString
                                            // text, two spaces, then the creator's username.
                                            playlistHeader = playlistBean.getName() + " - " + mainActivity.getString(R.string.byString) + "  " + playlistBean.getUsername();
                                        }
                                    }catch (Exception e){}
                                    break;
                                case ALBUM:
                                    playlistName = mainActivity.getString(R.string.playlistFromAlbum);
                                    try {
                                        playlistHeader = CrossApplicationReferencesSingleton.getInstance().getAlbumName();
                                    } catch (Exception e) {
                                    }
                                    break;
                                default:
                                    // Any other chart type keeps the generic name and uses a
                                    // readable chart title as header.
                                    playlistHeader = ChartType.getReadableString(chartType);
                            }
                            break;
                        case MOOD:
                        case GENRE:
                        case TAG:
                            try {
                                // The id is first localized as a genre and the result then passed
                                // through the mood lookup before being capitalized; the raw id is
                                // also stored as the tag name.
                                String localizedGenre = GenresSingleton.getInstance(mainActivity.getAssets()).getLocalizedGenre(playlistId, mainActivity.getApplicationContext());
                                playlistHeader = StringUtilities.capitalizeString(MoodsSingleton.getInstance(mainActivity.getAssets()).getLocalizedMood(localizedGenre, mainActivity.getApplicationContext()));
                                try {
                                    CrossApplicationReferencesSingleton.getInstance().setTagName(playlistId);
                                } catch (Exception e) {
                                }
                            } catch (Exception e) {
                            }
                            break;
                    }
                } catch (Exception e) {
                }
            }
            try {
                playlistInfoView1.setVisibility(View.VISIBLE);
                playlistInfoView1.setText(playlistName);
                // A null or whitespace-only header hides the second line with GONE so it takes no
                // space.
                if (playlistHeader != null) {
                    if (!playlistHeader.trim().equals("")) {
                        playlistInfoView2.setVisibility(View.VISIBLE);
                        playlistInfoView2.setText(playlistHeader);
                    } else {
                        playlistInfoView2.setVisibility(View.GONE);
                    }
                } else {
                    playlistInfoView2.setVisibility(View.GONE);
                }
            } catch (Exception e) {
            }
        }
        // Runs for hidden and shown lines alike, since the info height may have changed.
        adaptSongInfoPlaceholders();
    }

    /**
     * Lyrics target, run on the menu's worker thread: the download returns its result
     * synchronously on that thread while the loading indicator shows. Both outcomes hide the
     * indicator on the UI thread, then show a toast when the result is null or the lyrics view
     * otherwise.
     */
    private void downloadLyrics(){
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefreshHandler.showLoading();
            }
        });
        SongInfo songInfo = mainActivity.getFirstSong();
        final LyricsBean lyricsBean = lyricsDownloader.downloadLyrics(songInfo.getArtist(), songInfo.getSong());
        if (lyricsBean == null){
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshHandler.hideLoading();
                    Toast.makeText(mainActivity.getApplicationContext(), mainActivity.getString(R.string.lyricsNotFound), Toast.LENGTH_LONG).show();
                }
            });
        }else{
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshHandler.hideLoading();
                    lyricsHandler.showLyrics(lyricsBean);
                }
            });
        }
    }

    public void adaptSongInfoPlaceholders(){
        // Adapt placeholders on the bottom to let the user scroll down to the element at the end of the list
        try {
            // Copies the current heights of the playlist info and player footer into their
            // placeholders; a view not yet laid out reports 0, so placeholders stay collapsed
            // until this runs again after layout. A missing view throws into the empty catch.
            View playlistInfoView = mainActivity.findViewById(R.id.playlistInfo);
            View playlistPlaceholder = mainActivity.findViewById(R.id.playlistViewPlaceholder);
            ViewGroup.LayoutParams layoutParams = playlistPlaceholder.getLayoutParams();
            layoutParams.height = playlistInfoView.getHeight();
            playlistPlaceholder.setLayoutParams(layoutParams);
            View playerWrapper = mainActivity.findViewById(R.id.playerFooterWrapper);
            View songInfoPlaceholder = mainActivity.findViewById(R.id.songInfoViewPlaceholder);
            ViewGroup.LayoutParams layoutParams2 = songInfoPlaceholder.getLayoutParams();
            layoutParams2.height = playerWrapper.getHeight();
            songInfoPlaceholder.setLayoutParams(layoutParams2);
        }catch (Exception e){}
    }

    /**
     * Opens SongInfoActivity for the current song with title, artist, image and half the display
     * height as a start location, e.g. 960 on a display 1920 px tall. The bitmap is attached only
     * when row bytes times height is below 600000: 1200 row bytes at 400 rows gives 480000 and is
     * sent with its URL, while 600 rows gives 720000 and only the URL is sent. If adding the image
     * extras throws, both are removed so the intent still starts.
     */
    private void downloadSongInfo(){

        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SongInfo songInfo = mainActivity.getFirstSong();
                Intent intent = new Intent(mainActivity.getApplicationContext(), SongInfoActivity.class);
                intent.putExtra("song", songInfo.getSong());
                intent.putExtra("artist", songInfo.getArtist());
                if (songInfo.getBitmapImage() != null && songInfo.getBitmapImage().getRowBytes()*songInfo.getBitmapImage().getHeight() < 600000){
                    try {
                        intent.putExtra("imageUrl", songInfo.getImageUrl());
                        intent.putExtra("image", songInfo.getBitmapImage());
                    }catch (Exception e){
                        intent.removeExtra("imageUrl");
                        intent.removeExtra("image");
                    }
                }else if (songInfo.getImageUrl() != null){
                    intent.putExtra("imageUrl", songInfo.getImageUrl());
                }
                DisplayMetrics metrics = new DisplayMetrics();
                mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                intent.putExtra("arg_drawing_start_location", metrics.heightPixels/2);
                mainActivity.startActivity(intent);
                mainActivity.overridePendingTransition(R.anim.activity_slide,0);
            }
        });
    }

    /**
     * Same flow as downloadSongInfo but without the song title, so SongInfoActivity receives only
     * the artist, the image extras and the start location.
     */
    private void showArtistInfo(){

        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SongInfo songInfo = mainActivity.getFirstSong();
                Intent intent = new Intent(mainActivity.getApplicationContext(), SongInfoActivity.class);
                intent.putExtra("artist", songInfo.getArtist());
                if (songInfo.getBitmapImage() != null && songInfo.getBitmapImage().getRowBytes()*songInfo.getBitmapImage().getHeight() < 600000){
                    try {
                        intent.putExtra("imageUrl", songInfo.getImageUrl());
                        intent.putExtra("image", songInfo.getBitmapImage());
                    }catch (Exception e){
                        intent.removeExtra("imageUrl");
                        intent.removeExtra("image");
                    }
                }else if (songInfo.getImageUrl() != null){
                    intent.putExtra("imageUrl", songInfo.getImageUrl());
                }
                DisplayMetrics metrics = new DisplayMetrics();
                mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                intent.putExtra("arg_drawing_start_location", metrics.heightPixels/2);
                mainActivity.startActivity(intent);
                mainActivity.overridePendingTransition(R.anim.activity_slide,0);
            }
        });
    }

    /**
     * Starts a search of type ARTIST for the current song's artist on the UI thread.
     */
    private void startArtistRadio(){
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SongInfo songInfo = mainActivity.getFirstSong();
                String artist = songInfo.getArtist();
                mainActivity.searchSong(artist, SearchType.ARTIST);
            }
        });
    }

    /**
     * Without animation the button becomes invisible at once and is scaled to zero over 1 ms,
     * after cancelling any running animation; its tag is left unchanged. With animation it is
     * tagged "hiding", scales to zero over 500 ms, and only at the end turns invisible and is
     * tagged "hidden"; showPlaylistButton reads these states.
     */
    public void hidePlaylistButton(boolean animate){
        if (!animate){
            playlistButton.setVisibility(View.INVISIBLE);
            playlistButtonAnimation.cancel();
            playlistButton.animate().scaleX(0).setDuration(1).start();
            playlistButton.animate().scaleY(0).setDuration(1).start();
        }else{
            playlistButton.setTag("hiding");
            playlistButtonAnimation.cancel();
            playlistButtonAnimation = new AnimatorSet();
            ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(playlistButton, "scaleX", 0).setDuration(PLAYLIST_BUTTON_ANIMATION_TIME);
            ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(playlistButton, "scaleY", 0).setDuration(PLAYLIST_BUTTON_ANIMATION_TIME);
            playlistButtonAnimation.playTogether(scaleXAnimator, scaleYAnimator);
            playlistButtonAnimation.setInterpolator(new DecelerateInterpolator());
            playlistButtonAnimation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    playlistButton.setVisibility(View.INVISIBLE);
                    playlistButton.setTag("hidden");
                }
            });
            playlistButtonAnimation.start();
        }
    }

    /**
     * Grows the button back only when it is invisible or still shrinking, so repeated calls while
     * visible do nothing. The visibility check comes first, so after a non-animated hide the tag,
     * which may still be unset, is not read. The overshoot interpolator makes it briefly exceed
     * full size before settling.
     */
    public void showPlaylistButton(){
        if (playlistButton.getVisibility() == View.INVISIBLE || playlistButton.getTag().toString().equals("hiding")){
            // Cancelling a hide in progress runs its onAnimationEnd, which sets INVISIBLE and
            // "hidden"; doing that before setting VISIBLE and "visible" keeps the final state
            // shown.
            playlistButtonAnimation.cancel();
            playlistButton.setVisibility(View.VISIBLE);
            playlistButtonAnimation = new AnimatorSet();
            ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(playlistButton, "scaleX", 1).setDuration(PLAYLIST_BUTTON_ANIMATION_TIME);
            ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(playlistButton, "scaleY", 1).setDuration(PLAYLIST_BUTTON_ANIMATION_TIME);
            playlistButtonAnimation.playTogether(scaleXAnimator, scaleYAnimator);
            playlistButton.setTag("visible");
            playlistButtonAnimation.setInterpolator(new OvershootInterpolator());
            playlistButtonAnimation.start();
        }
    }

    /**
     * Returns true when the press is consumed: it hides the playlist view if visible, else the
     * lyrics view, and returns false when neither is shown or a lookup throws, leaving the press
     * to the caller. The playlist view wins when both are visible.
     */
    public boolean handleBackButton(){
        // While a hide animation is running, the back press is consumed
        boolean isHandled = true;
        if (!isHandlingBack){
            try {
                View playlistWrapper = mainActivity.findViewById(R.id.playlistWrapper);
                View lyricsWrapper = mainActivity.findViewById(R.id.lyricsWrapper);
                if (playlistWrapper.getVisibility() == View.VISIBLE) {
                    isHandlingBack = true;
                    playlistHandler.hidePlaylistView(this);
                } else if (lyricsWrapper.getVisibility() == View.VISIBLE) {
                    isHandlingBack = true;
                    lyricsHandler.hideLyricsView(this);
                } else {
                    isHandled = false;
                }
            } catch (Exception e) {
                isHandled = false;
            }
        }
        return isHandled;
    }

    /**
     * Package-visible so classes in this package, such as the hide helpers handed this handler,
     * can reset the busy flag.
     */
    void setHandlingBack(Boolean value){
        this.isHandlingBack = value;
    }

    public void notifyImageDownloaded(final SongInfo songDownloaded){
        playlistHandler.notifyImageDownloaded(songDownloaded);
    }

    public void notifyNextSong(){
        playlistHandler.notifyNextSong();
    }

    /**
     * Sets the current song's URL as a ringtone, with its artist and title, on the UI thread.
     */
    private void setAsRingtone(){
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SongInfo songInfo = mainActivity.getFirstSong();
                RingtoneSetter.setSongAsRingtone(songInfo.getUrl(), songInfo.getArtist(), songInfo.getSong(), mainActivity);
            }
        });
    }

    private void deleteSong(){
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final SongInfo songInfo = mainActivity.getFirstSong();

                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                builder.setTitle(mainActivity.getString(R.string.deleteSongTitle).replace("@songName@", songInfo.getArtist()+" - "+songInfo.getSong()));
                builder.setMessage(mainActivity.getString(R.string.deleteSongMessage));
                builder.setNegativeButton(mainActivity.getString(R.string.cancel), null);
                builder.setPositiveButton(mainActivity.getString(R.string.delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        File file = new File(songInfo.getUrl());
                        if (file.delete()){
                            Toast.makeText(mainActivity.getApplicationContext(), mainActivity.getString(R.string.deleteFinalMessage), Toast.LENGTH_LONG).show();
                            mainActivity.nextSong();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    mainActivity.refreshLocalSongs(true);
                                }
                            }).start();
                        }
                    }
                });
                builder.show();
            }
        });
    }

    private void addSongToPlaylist(){
        // Unlike the other menu targets, this opens its dialog directly from the menu's worker
        // thread.
        personalPlaylistHandler.showAddToPlaylistDialog(null);
    }

    /**
     * Adds a follow action at the top of the menu only when the last playlist was a CHART of type
     * PLAYLIST whose bean is public and not already in favourites. Its method string carries the
     * "local-" prefix, so the menu dispatch calls addPlaylistToFavourites on this handler.
     */
    private void shouldAddFollowPlaylistAction(List<SongActionBean> list){
        ChartType chartType = CrossApplicationReferencesSingleton.getInstance().getSelectedChartType();
        if(lastPlaylistType != null){
            if (lastPlaylistType == PlaylistType.CHART){
                if (chartType != null && chartType == ChartType.PLAYLIST){
                    PlaylistBean playlistBean = CrossApplicationReferencesSingleton.getInstance().getPlaylistBean();
                    if (playlistBean != null && !playlistBean.isPersonalPlaylist() &&
                            !PlaylistUtilitiesHandler.isPlaylistInFavourites(mainActivity.getApplicationContext(), playlistBean.getId())){
                        SongActionBean songActionBean = new SongActionBean();
                        songActionBean.setIconResourceId(R.drawable.ic_favorite_white_24dp);
                        songActionBean.setButtonText(mainActivity.getApplicationContext().getString(R.string.followPlaylist));
                        songActionBean.setButtonMethodToCall("local-addPlaylistToFavourites");
                        list.add(0, songActionBean);
                    }
                }
            }
        }
    }

    /**
     * Saves the current playlist bean to favourites on the menu's worker thread, then shows a
     * confirmation toast on the UI thread.
     */
    private void addPlaylistToFavourites(){
        PlaylistBean playlistBean = CrossApplicationReferencesSingleton.getInstance().getPlaylistBean();
        PlaylistUtilitiesHandler.addFavouritePlaylist(mainActivity.getApplicationContext(), playlistBean);
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mainActivity.getApplicationContext(), mainActivity.getString(R.string.followedPlaylist), Toast.LENGTH_LONG).show();
            }
        });
    }
}
