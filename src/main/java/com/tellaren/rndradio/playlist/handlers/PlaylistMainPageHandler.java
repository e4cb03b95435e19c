/*
 * Drives the playlist activity's main page, which shows up to six horizontal rows of playlist
 * cards, lets the user open a playlist's details or action menu, and controls back-button handling
 * and playback requests. initialize must run first: it stores the activity, creates the info and
 * actions handlers that the other methods delegate to, and wires pull-to-refresh so that it
 * reloads from the server and then calls showAllPlaylists. Lists are read on worker threads and
 * every view change is posted to the UI thread. A random playlist cover, shrunk and darkened,
 * becomes the page background.
 */
package com.tellaren.rndradio.playlist.handlers;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.PlaylistActivity;
import com.tellaren.rndradio.adapters.PlaylistItemAdapter;
import com.tellaren.rndradio.adapters.SongMenuAdapter;
import com.tellaren.rndradio.beans.PlaylistBean;
import com.tellaren.rndradio.beans.SongActionBean;
import com.tellaren.rndradio.beans.SongChartBean;
import com.tellaren.rndradio.common.utilities.BitmapUtilities;
import com.tellaren.rndradio.custom.views.Background;
import com.tellaren.rndradio.drawables.Indicator;
import com.tellaren.rndradio.drawables.LineScalePulseOutRapidIndicator;
import com.tellaren.rndradio.enums.PlaylistFilterType;
import com.tellaren.rndradio.enums.PublicPlaylistType;
import com.tellaren.rndradio.handlers.preferences.PlaylistUtilitiesHandler;
import com.tellaren.rndradio.handlers.preferences.ThemeHandler;
import com.tellaren.rndradio.interfaces.OnPlaylistActivityClickListener;
import com.tellaren.rndradio.layout.LinearLayoutManagerWithSmoothScroller;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Holds the activity and the two helper handlers set up in initialize, so every other method
 * assumes initialize has already run.
 */
public class PlaylistMainPageHandler {

    /**
     * Receives the menu actions that openPlaylistMenu looks up by name, and the play and remove
     * requests forwarded from this class.
     */
    private PlaylistActionsHandler playlistActionsHandler;
    /**
     * View ids of the section logo images that showAllPlaylists tints white; despite the name they
     * are read as ImageViews.
     */
    private static final int[] textviewIds = {R.id.personalPlaylistLogo, R.id.localPlaylistLogo, R.id.favouriteLogo,
            R.id.latestPlaylistLogo, R.id.topPlaylistLogo, R.id.trendyPlaylistLogo};
    private PlaylistActivity playlistActivity;
    private SwipeRefreshLayout swipeRefreshLayout;
    private PlaylistInfoHandler playlistInfoHandler;
    /**
     * Shared by the post runnable and the refresh listener so both start and stop the same
     * animated indicator instance.
     */
    private Drawable indicator = null;

    /**
     * When true, manageBackButton returns false at once, so the back press is not consumed by this
     * page.
     */
    private boolean shouldCloseActivity = false;
    /**
     * Set by showPlaylistInfo and read by manageBackButton to decide whether closing the info
     * panel should reopen the search view.
     */
    private boolean showInfoFromSearch = false;


    public void initialize(final PlaylistActivity playlistActivity) {
        this.playlistActivity = playlistActivity;
        // The info handler is built before the actions handler because the actions handler takes
        // it as a constructor argument.
        this.playlistInfoHandler = new PlaylistInfoHandler(playlistActivity, this);
        this.playlistActionsHandler = new PlaylistActionsHandler(playlistActivity, this, playlistInfoHandler);

        swipeRefreshLayout = playlistActivity.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeColors(ThemeHandler.getPrimaryLighterColor(playlistActivity.getApplicationContext()),
                ThemeHandler.getPrimaryDarkerColor(playlistActivity.getApplicationContext()));

        // The indicator is only created inside this branch, and the refresh listener below casts
        // it without a null check.
        if (Build.VERSION.SDK_INT >= 14) {
            final ImageView img;
            indicator = new LineScalePulseOutRapidIndicator();
            try {
                // Replace the refresh spinner's drawable with the custom indicator
                final Field f1 = swipeRefreshLayout.getClass().getDeclaredField("mCircleView");
                f1.setAccessible(true);
                img = (ImageView) f1.get(swipeRefreshLayout);
                // Posting defers the drawable swap until the layout has been attached and
                // measured; start followed at once by stop leaves the indicator set but not
                // animating.
                swipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        img.setImageDrawable(indicator);
                        ((Indicator) indicator).start();
                        ((Indicator) indicator).stop();
                    }
                });

            } catch (Exception e) {
            }
        }

        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        ((Indicator) indicator).start();
                        // The server update runs off the UI thread; the 500 ms sleep happens
                        // before the request, and an interrupted sleep just continues.
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(500);
                                } catch (Exception e) {

                                }
                                PlaylistUtilitiesHandler.updatePlaylistFromServer(playlistActivity.getApplicationContext(), true);
                                // Refresh state and list rebuilding touch views, so they are
                                // posted back to the UI thread only after the server update call
                                // returns.
                                playlistActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        swipeRefreshLayout.setRefreshing(false);
                                        ((Indicator) indicator).stop();
                                        showAllPlaylists();
                                    }
                                });
                            }
                        });
                        t.start();

                    }
                }
        );
        // Posted so the fixed play-all header is hidden after the first layout pass rather than
        // during initialization.
        final View view = playlistActivity.findViewById(R.id.playall_fixed_header_view);
        view.post(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Rebuilds every playlist row. The six lists are read on a worker thread, then a UI-thread
     * pass shows, fills or hides each row, and finally a background cover is picked.
     */
    public void showAllPlaylists() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                final List<PlaylistBean> favouritePlaylist = PlaylistUtilitiesHandler.getFavouritePlaylistList(playlistActivity.getApplicationContext());
                final List<PlaylistBean> personalPlaylist = PlaylistUtilitiesHandler.getPlaylistList(playlistActivity.getApplicationContext(), PlaylistFilterType.STREAMING);
                final List<PlaylistBean> localPlaylist = PlaylistUtilitiesHandler.getPlaylistList(playlistActivity.getApplicationContext(), PlaylistFilterType.LOCAL);
                final List<PlaylistBean> trendyPlaylist = PlaylistUtilitiesHandler.getPublicPlaylistList(playlistActivity.getApplicationContext(), PublicPlaylistType.TRENDY);
                final List<PlaylistBean> topPlaylist = PlaylistUtilitiesHandler.getPublicPlaylistList(playlistActivity.getApplicationContext(), PublicPlaylistType.TOP);
                final List<PlaylistBean> latestPlaylist = PlaylistUtilitiesHandler.getPublicPlaylistList(playlistActivity.getApplicationContext(), PublicPlaylistType.LATEST);


                // The playlists, wrapperIds and recycleViewIds arrays are parallel: index 0 is
                // favourites, 1 personal, 2 local, 3 latest, 4 trendy, 5 top. Reordering one array
                // without the others would put lists into the wrong rows.
                final Object[] playlists = new Object[]{favouritePlaylist,personalPlaylist, localPlaylist, latestPlaylist, trendyPlaylist, topPlaylist};
                final int[] wrapperIds = new int[]{R.id.followedPlaylistWrapper, R.id.personalPlaylistWrapper, R.id.localPlaylistWrapper,
                        R.id.latestPlaylistWrapper, R.id.trendyPlaylistWrapper, R.id.topPlaylistWrapper};
                final int[] recycleViewIds = new int[]{R.id.favouritePlaylistRecycleView, R.id.personalPlaylistRecycleView, R.id.localPlaylistRecycleView, R.id.latestPlaylistRecycleView, R.id.trendyPlaylistRecycleView, R.id.topPlaylistRecycleView};

                playlistActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < playlists.length; i++) {
                            // A null or empty list hides that row's wrapper and skips it, so no
                            // adapter is created for it on this pass.
                            if (playlists[i] == null || ((List) playlists[i]).size() == 0) {
                                playlistActivity.findViewById(wrapperIds[i]).setVisibility(View.GONE);
                                continue;
                            }
                            RecyclerView recyclerView = playlistActivity.findViewById(recycleViewIds[i]);

                            final List<PlaylistBean> playlistBeans = (List<PlaylistBean>) playlists[i];
                            // The first time a row has data it gets a new adapter and a horizontal
                            // layout manager. Later calls reuse the adapter and only swap its
                            // list.
                            if (recyclerView.getAdapter() == null) {
                                // Copies the loop index into a final local so the click listener
                                // can check which row it belongs to.
                                final int j = i;
                                PlaylistItemAdapter songItemAdapter = new PlaylistItemAdapter(playlistBeans, playlistActivity, new OnPlaylistActivityClickListener() {
                                    @Override
                                    public void onLongItemClick(PlaylistBean playlistBean) {
                                        openPlaylistMenu(playlistBean, false);
                                    }

                                    @Override
                                    public void onItemClick(final PlaylistBean playlistBean) {
                                        // Only clicks in the favourites row start a background
                                        // refresh of that playlist by id; the info panel is shown
                                        // right away without waiting for it.
                                        if (recycleViewIds[j] == R.id.favouritePlaylistRecycleView) {
                                            Thread t = new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    PlaylistUtilitiesHandler.refreshUpdatedPlaylist(playlistActivity.getApplicationContext(), playlistBean.getId());
                                                }
                                            });
                                            t.start();
                                        }
                                        showPlaylistInfo(playlistBean, false);
                                    }
                                });
                                recyclerView.setLayoutManager(new LinearLayoutManagerWithSmoothScroller(playlistActivity.getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));
                                recyclerView.setItemAnimator(new DefaultItemAnimator());
                                recyclerView.setAdapter(songItemAdapter);
                            } else {
                                PlaylistItemAdapter adapter = (PlaylistItemAdapter) recyclerView.getAdapter();
                                adapter.setPlaylistBeans(playlistBeans);
                                // Clearing the recycled view pool before notifyDataSetChanged
                                // stops cached item views from the previous list being reused for
                                // the new data.
                                recyclerView.getRecycledViewPool().clear();
                                adapter.notifyDataSetChanged();
                                recyclerView.invalidate();
                            }
                            playlistActivity.findViewById(wrapperIds[i]).setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.VISIBLE);

                        }
                        playlistActivity.findViewById(R.id.playlistBodyWrapper).setVisibility(View.VISIBLE);
                        // Use the cover of a random playlist as the page background
                        try {
                            // Picks one of the six lists and then a random entry in it. If the
                            // chosen list is null or empty, size or nextInt(0) throws, the catch
                            // swallows it, and the background stays as it was.
                            int chosenPlaylistIndex = new Random().nextInt(playlists.length);
                            int chosenSongIndex = new Random().nextInt(((List<PlaylistBean>)playlists[chosenPlaylistIndex]).size());
                            final String image = ((List<PlaylistBean>)playlists[chosenPlaylistIndex]).get(chosenSongIndex).getImageUrl();
                            // The cover is loaded on another thread because updateBackgroundImage
                            // blocks until Glide finishes downloading and decoding.
                            Thread t = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    updateBackgroundImage(image);
                                }
                            });
                            t.start();
                        }
                        catch(Exception ex){

                        }
                    }
                });
            }
        });
        t.start();

        // Runs as soon as showAllPlaylists is called, not after the worker thread, so the logo
        // tint does not wait for the lists to load.
        playlistActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (int textviewId : textviewIds) {
                    ImageView imageView = playlistActivity.findViewById(textviewId);
                    imageView.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                }
            }
        });
    }

    /**
     * The caller's flag is kept for manageBackButton, while the info handler is always passed
     * true.
     */
    public void showPlaylistInfo(PlaylistBean playlistBean, boolean showInfoFromSearch) {
        this.showInfoFromSearch = showInfoFromSearch;
        playlistInfoHandler.showPlaylistInfo(playlistBean, true);
    }

    /**
     * Builds the playlist's action list and shows it in a bottom sheet with the playlist cover and
     * name. With searchMenu set, the first action in the list is dropped.
     */
    public void openPlaylistMenu(final PlaylistBean playlistBean, boolean searchMenu) {
        final List<SongActionBean> playlistActionBeans = SongActionBean.createPlaylistActionList(playlistBean, playlistActivity);
        if (searchMenu) {
            playlistActionBeans.remove(0);
        }
        // The list and adapter are built on the calling thread, and only the dialog work is posted
        // to the UI thread.
        final SongMenuAdapter songMenuAdapter = new SongMenuAdapter(playlistActivity.getApplicationContext(), playlistActionBeans);

        playlistActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final View view = playlistActivity.getLayoutInflater().inflate(R.layout.song_menu_layout, null);
                final BottomSheetDialog dialog = new BottomSheetDialog(playlistActivity);
                dialog.setContentView(view);
                dialog.show();
                // The window is read after show(), so the dialog already has a window when its
                // background is made transparent.
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                ImageView songImageView = dialog.findViewById(R.id.itemSongCover);

                Glide.with(playlistActivity.getApplicationContext())
                        .load(playlistBean.getImageUrl())
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .apply(new RequestOptions()
                                .centerCrop())
                        .into(songImageView);
                TextView view1 = dialog.findViewById(R.id.secondLine);
                view1.setText(playlistBean.getName());
                view1.setSingleLine(false);
                view1.setMaxLines(2);
                // The playlist name goes on the second line with up to two lines, and the first
                // line is hidden.
                dialog.findViewById(R.id.firstLine).setVisibility(View.GONE);
                ListView songMenuListView = dialog.findViewById(R.id.songMenuListView);
                songMenuListView.setAdapter(songMenuAdapter);
                songMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The row id is used as the index into playlistActionBeans, so the
                        // adapter's ids must match list positions, including after the first entry
                        // is removed for search menus.
                        int index = (int) id;
                        // Each action names the PlaylistActionsHandler method to invoke
                        try {
                            // Each action names a method on PlaylistActionsHandler that takes one
                            // PlaylistBean. If the lookup or the call fails, the exception is
                            // swallowed and the dialog still closes.
                            Method method = PlaylistActionsHandler.class.getDeclaredMethod(playlistActionBeans.get(index).getButtonMethodToCall(), PlaylistBean.class);
                            method.invoke(playlistActionsHandler, playlistBean);
                        } catch (Exception e) {
                        }
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

    }

    /**
     * Returns true when this page handled the back press by closing the info panel, and false to
     * let the activity handle it.
     */
    public boolean manageBackButton() {
        if (shouldCloseActivity) {
            return false;
        }
        if (playlistActivity.findViewById(R.id.playlistInfoWrapper).getVisibility() == View.VISIBLE) {
            playlistInfoHandler.hidePlaylistInfo();
            if (showInfoFromSearch) {
                // Reopens the search view when the closed panel had been opened from search
                // results, as recorded by showPlaylistInfo.
                playlistActivity.expandeSearchView();
            }
            return true;
        }
        return false;
    }

    public void playPlaylist(PlaylistBean playlistBean) {
        playlistActionsHandler.playPlaylist(playlistBean);
    }
    public void playPlaylistShuffly(PlaylistBean playlistBean) {
        playlistActionsHandler.playPlaylistShuffly(playlistBean);
    }

    public void setShouldCloseActivity(boolean shouldCloseActivity) {
        this.shouldCloseActivity = shouldCloseActivity;
    }

    public boolean isShouldCloseActivity() {
        return shouldCloseActivity;
    }

    /**
     * Loads the songs from personal or public storage based on the playlist type, rotates the list
     * so the chosen song plays first, and passes it to the actions handler.
     */
    public void playPlaylistFromSong(SongChartBean songChartBean, PlaylistBean playlistBean) {
        List<SongChartBean> playlistSongs;
        if(playlistBean.isPersonalPlaylist()){
            playlistSongs = PlaylistUtilitiesHandler.getPlaylistSongs(playlistActivity.getApplicationContext(), playlistBean.getId());
        }
        else{
            playlistSongs = PlaylistUtilitiesHandler.getPublicPlaylistSongs(playlistActivity.getApplicationContext(), playlistBean.getId());
        }
        int indexToRotate=-1;
        for(int i=0; i<playlistSongs.size(); i++){
            // Songs are matched by link, not by object identity, and the first match wins.
            if(playlistSongs.get(i).getLink().equals(songChartBean.getLink())){
                indexToRotate = i;
                break;
            }
        }
        // A negative distance rotates left. For [A,B,C,D] with C at index 2, rotate by -2 gives
        // [C,D,A,B]. If no link matches, the index stays -1, the distance becomes 1, and the last
        // song moves to the front.
        Collections.rotate(playlistSongs, -indexToRotate);
        playlistActionsHandler.play(playlistSongs,playlistBean);
    }

    public void removeSongFromPlaylist(SongChartBean songChartBean, PlaylistBean playlistBean) {
        playlistActionsHandler.removeSongFromPlaylist(songChartBean, playlistBean);
    }

    /**
     * Blocks the calling thread while Glide fetches and decodes the image, so it must be called
     * from a worker thread. A null URL returns early, and any load failure leaves the current
     * background unchanged.
     */
    private void updateBackgroundImage(String imageUrl){
        if (imageUrl == null) {
            return;
        }
        try {
            // Decodes to a 100 by 100 RGB_565 bitmap, which is small and cheap because it is only
            // a darkened backdrop.
            Bitmap bitmap = Glide.with(playlistActivity.getApplicationContext())
                    .asBitmap()
                    .load(imageUrl)
                    .apply(new RequestOptions()
                            .format(DecodeFormat.PREFER_RGB_565)
                            .override(100, 100)).submit(100, 100).get();
            final Bitmap blurredBitmap = BitmapUtilities.darkBitmap(bitmap);
            // The decoding stays on the worker thread, and only the view update is posted to the
            // UI thread.
            playlistActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Background relativeLayout = playlistActivity.findViewById(R.id.backgroundImage);
                    relativeLayout.setImage(playlistActivity.getApplicationContext(), blurredBitmap);
                    relativeLayout.invalidate();
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Merges top playlists into the trendy list, skipping any the list already contains by equals,
     * then shuffles the result and returns at most 15 entries.
     */
    public List<PlaylistBean> getRandomPlaylists(){
        List<PlaylistBean> trendyPlaylists = PlaylistUtilitiesHandler.getPublicPlaylistList(playlistActivity.getApplicationContext(), PublicPlaylistType.TRENDY);
        List<PlaylistBean> topPlaylists = PlaylistUtilitiesHandler.getPublicPlaylistList(playlistActivity.getApplicationContext(), PublicPlaylistType.TOP);
        for(PlaylistBean bean : topPlaylists){
            if(!trendyPlaylists.contains(bean)){
                trendyPlaylists.add(bean);
            }
        }
        Collections.shuffle(trendyPlaylists);
        // When there are more than 15 entries, subList returns a view over the shuffled list
        // rather than a separate list.
        return trendyPlaylists.size()>15?trendyPlaylists.subList(0,15):trendyPlaylists;
    }

    public void hidePlayAllFixedButton(){
        playlistInfoHandler.hidePlayAllFixedButton();
    }

    public void checkPlayShufflyButtonsVisibility(){
        playlistInfoHandler.checkPlayShufflyButtonsVisibility();
    }
}
