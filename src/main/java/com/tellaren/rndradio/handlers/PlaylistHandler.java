/*
 * Binds the shared song list to the playlist RecyclerView and keeps the adapter in step with
 * changes made to that list, whether by taps, swipes or calls from the activity. Adapter positions
 * are one more than list indices: position 0 is a header row and position 1 shows the song at
 * index 0, the one currently playing. Tapping a queued song moves it to the front and plays it,
 * and swiping a row removes it or skips the current song. Adapter updates are posted to the
 * RecyclerView so they run on the UI thread after pending layout work. hidePlaylistView undoes the
 * slide chosen by the most recent showPlaylistView.
 */
package com.tellaren.rndradio.handlers;

import android.animation.Animator;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.adapters.PlaylistAdapter;
import com.tellaren.rndradio.beans.HomeItemBean;
import com.tellaren.rndradio.beans.SongChartBean;
import com.tellaren.rndradio.beans.SongInfo;
import com.tellaren.rndradio.handlers.preferences.ThemeHandler;
import com.tellaren.rndradio.interfaces.OnItemClickListener;
import com.tellaren.rndradio.layout.WrapContentLinearLayoutManager;

import java.util.List;

class PlaylistHandler {
    /**
     * Length in milliseconds of both the opening and the closing slide.
     */
    private static final int PLAYLIST_VIEW_ANIMATION_TIME = 400;

    private static final int[] OBJECT_TO_ANIMATE_IDS = {R.id.appBarLayout, R.id.drawer_layout};
    /**
     * Each entry holds one signed multiplier of moveWidth per view in OBJECT_TO_ANIMATE_IDS, in
     * the same order, separated by ';'. The two entries mirror each other, so successive openings
     * alternate the side each view leaves by.
     */
    private static final String[] ANIMATION_DIRECTIONS = {"1;-1", "-1;1"};
    private final int moveWidth;
    /**
     * Index into ANIMATION_DIRECTIONS used by the last showPlaylistView; hidePlaylistView reads it
     * to reverse that slide, so it must not change between the two calls.
     */
    private int directionIndex = 0;

    private final MainActivity mainActivity;
    private final List<SongInfo> songList;
    private final RecyclerView recyclerView;
    private PlaylistAdapter playlistAdapter;

    PlaylistHandler(List<SongInfo> songList, final MainActivity mainActivity) {
        // moveWidth is the full screen width in pixels when the handler is built, so a slide by
        // moveWidth takes a view completely off screen.
        DisplayMetrics displayMetrics = new DisplayMetrics(); mainActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics); moveWidth = displayMetrics.widthPixels;
        this.songList = songList;
        this.mainActivity = mainActivity;

        recyclerView = mainActivity.findViewById(R.id.playlistRecycleView);
        playlistAdapter = new PlaylistAdapter(songList, mainActivity, new OnItemClickListener() {
            @Override public void onItemClick(SongInfo song) {
                try {
                    // A missing song gives -1, and the current song gives 0; both fail the check
                    // below and the tap is ignored.
                    int songListPosition = songList.indexOf(song); //size of list can be reduced, so doing so prevents issues
                    if (songListPosition > 0 && songListPosition < songList.size()) {
                        // Example: for [A, B, C, D] and a tap on C (index 2), the three steps give
                        // [A, B, D], then [B, D], then [C, B, D], dropping the old current song A.
                        // Removing at songListPosition before index 0 keeps that index valid; the
                        // other order would shift C down by one.
                        songList.remove(songListPosition); //removes from current position
                        songList.remove(0); //removes current song from play
                        songList.add(0, song); //adds the new song as current
                        mainActivity.playSong();

                        // Clearing the recycled view pool drops cached row holders, so the rows
                        // touched below get freshly created holders.
                        recyclerView.post(new Runnable() { @Override public void run() {
                            recyclerView.getRecycledViewPool().clear();
                            // With the header offset, C from the example above moves from adapter
                            // position 3 to position 1.
                            playlistAdapter.notifyItemMoved(songListPosition + 1, 1); //0 is first element, 1 is current element
                            playlistAdapter.notifyItemRemoved(2); //item moving take some time, so clears the moved item
                            playlistAdapter.notifyItemChanged(1);
                            recyclerView.scrollToPosition(0);
                        }});
                        mainActivity.searchSimilarSong();
                    }
                } catch (Exception e) {  //catches exception when song is no more present
                    // Rebinding every row is the fallback when the list can't be edited as
                    // expected.
                    playlistAdapter.notifyDataSetChanged();
                }
            }
            @Override public void onItemClick(Integer item) {}
            @Override public void onItemClick(HomeItemBean item) {}
            @Override public void onItemClick(SongChartBean chartBean) {}
        });

        recyclerView.setHasFixedSize(true);
        WrapContentLinearLayoutManager mLayoutManager = new WrapContentLinearLayoutManager(mainActivity.getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        mLayoutManager.setCustomRecycleView(recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(playlistAdapter);

        boolean isTablet = mainActivity.getResources().getBoolean(R.bool.isTablet);
        boolean isLandscape = displayMetrics.widthPixels > displayMetrics.heightPixels;
        if (isTablet) {
            // Tablets get equal side padding to narrow the list: a 1800 px wide landscape screen
            // gets 600 px on each side, a 1200 px wide portrait screen gets 200 px.
            int paddingValue = isLandscape? displayMetrics.widthPixels/3 : displayMetrics.widthPixels/6;
            recyclerView.setPadding(paddingValue, 0, paddingValue, recyclerView.getPaddingBottom());
        }

        // Rows can be swiped sideways but never dragged; onMove returns false and no drag flags
        // are ever set.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) { return false; }
            @Override public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // The header row gets no swipe flags, so it can't be swiped away.
                int swipeFlags = viewHolder.getAdapterPosition() == 0? 0 : ItemTouchHelper.START | ItemTouchHelper.END;  //actually there is also currentlyPlayed as position 0
                return makeMovementFlags(0, swipeFlags);
            }
            @Override public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                // Any position p above 1 maps to list index p - 1, so swiping position 3 removes
                // songList.get(2).
                final int index = viewHolder.getAdapterPosition();

                if (index > 0) {
                    if (index == 1) { //handles the case in which the skipped is the current song
                        mainActivity.nextSong();
                    } else {
                        try {
                            songList.remove(index-1); //in case of skipping from playlist we have to consider that index 0 is the currently playing one
                            recyclerView.post(new Runnable() { @Override public void run() {
                                try {
                                    recyclerView.getRecycledViewPool().clear();
                                    playlistAdapter.notifyItemRemoved(index);
                                } catch (Exception e) {  //catches exception when song is no more present
                                    playlistAdapter.notifyDataSetChanged();
                                }
                            }});
                            // Called after both a tap and a swipe removal, each of which leaves
                            // the list one song shorter.
                            mainActivity.searchSimilarSong();
                        } catch (Exception e) {  //catches exception when song is no more present
                            playlistAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        };
        // Attaching the helper is what enables the swipe handling defined above.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Rebinds every row and scrolls back to the header; showPlaylistView calls it before each
     * opening so the list is current when it appears.
     */
    private void initializatePlaylist() {
        recyclerView.post(new Runnable() { @Override public void run() {
            recyclerView.getRecycledViewPool().clear();
            playlistAdapter.notifyDataSetChanged();
            recyclerView.scrollToPosition(0);
        }});
    }

    /**
     * For a song just appended to the list: the music player's queue is refreshed first, then the
     * row is announced at position songList.size(), which with the header offset is the last row;
     * with 4 songs the new one sits at position 4.
     */
    void notifyNewSong() {
        try {
            recyclerView.post(new Runnable() { @Override public void run() {
                mainActivity.getMusicPlayer().updateQueueList();
                recyclerView.getRecycledViewPool().clear();
                playlistAdapter.notifyItemInserted(songList.size());
            }});
        } catch (Exception e) {
            playlistAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Refreshes only the row of the song whose image has arrived.
     */
    void notifyImageDownloaded(final SongInfo song) {
        // The index is taken now, before the post runs; if the song is missing it is -1, and the
        // adapter is then asked to refresh position 0, the header row.
        final int index = songList.indexOf(song);
        recyclerView.post(new Runnable() { @Override public void run() {
            playlistAdapter.notifyItemChanged(index + 1);
        }});
    }
    /**
     * Rebinds every row on the UI thread, without clearing the view pool or scrolling; any
     * exception is ignored.
     */
    void notifyRefreshPlaylist() { try {
        recyclerView.post(new Runnable() { @Override public void run() {
            playlistAdapter.notifyDataSetChanged();
        }});
    } catch (Exception e) {} }
    /**
     * Matches a list whose song at index 0 has just been removed: the old current row at position
     * 1 goes away and that position is then rebound with the new current song.
     */
    void notifyNextSong() {
        try {
            recyclerView.post(new Runnable() { @Override public void run() {
                recyclerView.getRecycledViewPool().clear();
                playlistAdapter.notifyItemRemoved(1); //0 is first element, 1 is current element
                playlistAdapter.notifyItemChanged(1); //moving item requires time, so we clear the item (otherwise, it will show the final and initial state of the element at the same time)
            }});
        } catch (Exception e) {
            playlistAdapter.notifyDataSetChanged();
        }
    }

    /**
     * directionIndex flips before each opening: starting from 0, the first call uses "-1;1",
     * moving the app bar left and the drawer layout right by a full screen width, and the next
     * call uses "1;-1".
     */
    void showPlaylistView() {
        initializatePlaylist();

        directionIndex = (directionIndex + 1) % ANIMATION_DIRECTIONS.length;
        // Posted after the post in initializatePlaylist, so the list is rebound before the views
        // start moving.
        recyclerView.post(new Runnable() { @Override public void run() {
            String[] split = ANIMATION_DIRECTIONS[directionIndex].split(";");
            for (int i=0; i<OBJECT_TO_ANIMATE_IDS.length; i++) {
                final View view = mainActivity.findViewById(OBJECT_TO_ANIMATE_IDS[i]);
                int dir = Integer.parseInt(split[i]);

                ViewPropertyAnimator viewPropertyAnimator = view.animate()
                        .translationXBy(moveWidth * dir)
                        .setDuration(PLAYLIST_VIEW_ANIMATION_TIME);
                viewPropertyAnimator.setInterpolator(new AccelerateInterpolator());
                viewPropertyAnimator.setListener(new Animator.AnimatorListener() {
                    @Override public void onAnimationStart(Animator animation) {}
                    @Override public void onAnimationEnd(Animator animation) {
                        view.clearAnimation();
                        // The views end invisible yet still translated off screen;
                        // hidePlaylistView makes them visible and slides them back by the opposite
                        // amount.
                        view.setVisibility(View.INVISIBLE);
                    }
                    @Override public void onAnimationCancel(Animator animation) {}
                    @Override public void onAnimationRepeat(Animator animation) {}
                });
                viewPropertyAnimator.start();
            }
        }});
        // The wrapper is shown at once, while the two views are still sliding out, and its tag is
        // kept as the string "visible" or "invisible" to match its state.
        mainActivity.findViewById(R.id.playlistWrapper).setVisibility(View.VISIBLE);
        mainActivity.findViewById(R.id.playlistWrapper).setTag("visible");
    }
    /**
     * Reverses the last opening by negating each multiplier of the same entry: after "-1;1" the
     * app bar moves right and the drawer layout left by moveWidth, back to where they started.
     * Each view is made visible before it slides in.
     */
    void hidePlaylistView(final PlayerHandler playerHandler) {
        String[] split = ANIMATION_DIRECTIONS[directionIndex].split(";");
        for (int i=0; i<OBJECT_TO_ANIMATE_IDS.length; i++) {
            int dir = Integer.parseInt(split[i]) * -1;
            final View view = mainActivity.findViewById(OBJECT_TO_ANIMATE_IDS[i]);
            view.setVisibility(View.VISIBLE);

            ViewPropertyAnimator viewPropertyAnimator = view.animate()
                    .translationXBy(moveWidth * dir)
                    .setDuration(PLAYLIST_VIEW_ANIMATION_TIME);
            viewPropertyAnimator.setInterpolator(new DecelerateInterpolator());
            viewPropertyAnimator.setListener(new Animator.AnimatorListener() {
                @Override public void onAnimationStart(Animator animation) {}
                // Runs once for each of the two views, so the wrapper is hidden, the app bar
                // recoloured with the theme's primary colour and back handling released only after
                // a slide has finished.
                @Override public void onAnimationEnd(Animator animation) {
                    mainActivity.findViewById(R.id.playlistWrapper).setVisibility(View.GONE);
                    mainActivity.findViewById(R.id.playlistWrapper).setTag("invisible");
                    mainActivity.findViewById(R.id.appBarLayout).setBackgroundColor(ThemeHandler.getPrimaryColor(mainActivity.getApplicationContext()));
                    playerHandler.setHandlingBack(false);
                }
                @Override public void onAnimationCancel(Animator animation) {}
                @Override public void onAnimationRepeat(Animator animation) {}
            });
            viewPropertyAnimator.start();
        }
    }
}
