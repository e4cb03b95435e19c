/*
 * Carries out the user's actions on playlists from the playlist screen: deleting, renaming,
 * showing info, playing in order or shuffled, and removing a song. Delete, rename and remove each
 * post a confirmation dialog to the UI thread. On confirm they change the playlist through
 * PlaylistUtilitiesHandler, then refresh the list through PlaylistMainPageHandler or the info
 * panel through PlaylistInfoHandler. Playing stores the song list, chart type and playlist in
 * CrossApplicationReferencesSingleton and asks the main activity to search the first song. It then
 * closes this activity and, for shared playlists, reports the listen to the server on a background
 * thread.
 */
package com.tellaren.rndradio.playlist.handlers;

import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.activities.PlaylistActivity;
import com.tellaren.rndradio.beans.PlaylistBean;
import com.tellaren.rndradio.beans.SongChartBean;
import com.tellaren.rndradio.enums.ChartType;
import com.tellaren.rndradio.enums.PlaylistVisibilityType;
import com.tellaren.rndradio.enums.SearchType;
import com.tellaren.rndradio.handlers.StatisticsBackendHandler;
import com.tellaren.rndradio.handlers.preferences.PlaylistUtilitiesHandler;
import com.tellaren.rndradio.singletons.CrossApplicationReferencesSingleton;

import java.util.Collections;
import java.util.List;

/**
 * Holds the activity and its two page handlers, all supplied by the caller; after an action, the
 * main page handler reloads the playlist list and the info handler hides or redraws the info
 * panel.
 */
class PlaylistActionsHandler {
    private final PlaylistActivity playlistActivity;
    private final PlaylistMainPageHandler playlistMainPageHandler;
    private final PlaylistInfoHandler playlistInfoHandler;

    PlaylistActionsHandler(PlaylistActivity playlistActivity, PlaylistMainPageHandler playlistMainPageHandler, PlaylistInfoHandler playlistInfoHandler) {
        this.playlistActivity = playlistActivity;
        this.playlistMainPageHandler = playlistMainPageHandler;
        this.playlistInfoHandler = playlistInfoHandler;
    }

    /**
     * The dialog is built inside runOnUiThread, so callers on any thread can use this. On confirm
     * it deletes the playlist by id, reloads the list, and hides the info panel only if that panel
     * is currently visible.
     */
    public void deletePlaylist(final PlaylistBean playlistBean) {
        playlistActivity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(playlistActivity);
                // The @playlistName@ placeholder in the resource string is replaced by the name in
                // double quotes, so a playlist named Rock shows up as "Rock" in the title.
                builder.setTitle(playlistActivity.getString(R.string.deletePlaylist).replace("@playlistName@","\"" + playlistBean.getName() + "\""));
                builder.setMessage(playlistActivity.getString(R.string.deleteSongMessage));
                builder.setNegativeButton(playlistActivity.getString(R.string.cancel), null);
                builder.setPositiveButton(playlistActivity.getString(R.string.delete), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        PlaylistUtilitiesHandler.deletePlaylist(playlistActivity.getApplicationContext(), playlistBean.getId());
                        Toast.makeText(playlistActivity.getApplicationContext(), playlistActivity.getString(R.string.deletePlaylistFinalMessage), Toast.LENGTH_LONG).show();
                        playlistMainPageHandler.showAllPlaylists();
                        if (playlistActivity.findViewById(R.id.playlistInfoWrapper).getVisibility() == View.VISIBLE) {
                            playlistInfoHandler.hidePlaylistInfo();
                        }
                    }
                });
                builder.show();
            }
        });
    }

    public void showPlaylistInfo(PlaylistBean playlistBean) {
        playlistMainPageHandler.showPlaylistInfo(playlistBean, false);
    }

    public void renamePlaylist(final PlaylistBean playlistBean) {
        playlistActivity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(playlistActivity);
                // The EditText is wrapped in a FrameLayout so that layout params can give it a
                // homeMargin on the left and right; it starts out filled with the current name.
                final EditText input = new EditText(playlistActivity);
                input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                FrameLayout container = new FrameLayout(playlistActivity);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.leftMargin = playlistActivity.getResources().getDimensionPixelSize(R.dimen.homeMargin);
                params.rightMargin = playlistActivity.getResources().getDimensionPixelSize(R.dimen.homeMargin);
                input.setLayoutParams(params);
                container.addView(input);
                input.setText(playlistBean.getName());
                builder.setView(container);
                builder.setTitle(playlistActivity.getString(R.string.renamePlaylist).replace("@playlistName@","\"" + playlistBean.getName() + "\""));
                builder.setMessage(playlistActivity.getString(R.string.renamePlaylistMessage));
                builder.setPositiveButton(playlistActivity.getString(R.string.rename), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String name = input.getText().toString();
                        // Blank or whitespace-only input does nothing: the dialog closes and the
                        // stored name stays as it was.
                        if (name != null && !name.trim().equals("")) {
                            PlaylistUtilitiesHandler.renamePlaylist(playlistActivity.getApplicationContext(), playlistBean.getId(), name);
                            Toast.makeText(playlistActivity.getApplicationContext(),playlistActivity.getString(R.string.renamePlaylistFinalMessage), Toast.LENGTH_LONG).show();
                            playlistMainPageHandler.showAllPlaylists();
                            // The in-memory bean is renamed only when the info panel is visible,
                            // so that refreshInfo shows the new name. The stored rename has
                            // already happened above, whatever the panel's state.
                            if (playlistActivity.findViewById(R.id.playlistInfoWrapper).getVisibility() == View.VISIBLE) {
                                playlistBean.setName(name);
                                playlistInfoHandler.refreshInfo(playlistBean);
                            }
                        }
                    }
                });
                builder.show();
            }
        });
    }

    public void playPlaylist(PlaylistBean playlistBean) {
        List<SongChartBean> songs;
        // Personal playlists load through getPlaylistSongs and all others through
        // getPublicPlaylistSongs; both look the playlist up by its id.
        if (playlistBean.isPersonalPlaylist()) {
            songs = PlaylistUtilitiesHandler.getPlaylistSongs(playlistActivity.getApplicationContext(), playlistBean.getId());
        } else {
            songs = PlaylistUtilitiesHandler.getPublicPlaylistSongs(playlistActivity.getApplicationContext(), playlistBean.getId());
        }
        play(songs, playlistBean);
    }

    public void playPlaylistShuffly(PlaylistBean playlistBean) {
        List<SongChartBean> songs;
        if (playlistBean.isPersonalPlaylist()) {
            songs = PlaylistUtilitiesHandler.getPlaylistSongs(playlistActivity.getApplicationContext(), playlistBean.getId());
        } else {
            songs = PlaylistUtilitiesHandler.getPublicPlaylistSongs(playlistActivity.getApplicationContext(), playlistBean.getId());
        }
        // The shuffle works in place on the returned list. The list handed to the singleton is
        // therefore already shuffled, and the first song searched is a random one.
        Collections.shuffle(songs);
        play(songs, playlistBean);
    }

    public void play(final List<SongChartBean> songs, final PlaylistBean playlistBean) {
        ChartType chartToShow = ChartType.PLAYLIST;
        // The singleton is filled before the search is posted, so the chart type, song list and
        // playlist are already set when the main activity handles the search.
        CrossApplicationReferencesSingleton.getInstance().setSelectedChartType(chartToShow);
        CrossApplicationReferencesSingleton.getInstance().setSelectedSongList(songs);
        CrossApplicationReferencesSingleton.getInstance().setPlaylistBean(playlistBean);
        StatisticsBackendHandler.sendSearchUsed(chartToShow.toString(), playlistActivity.getApplicationContext());
        // Failures in getting or posting to the main activity are swallowed. An empty song list
        // makes songs.get(0) throw inside the runnable, and that is swallowed too. In every case
        // the playlist activity still closes below.
        try {
            final MainActivity mainActivity = CrossApplicationReferencesSingleton.getInstance().getMainActivity();
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        mainActivity.searchSong(songs.get(0).getLink(), SearchType.CHART);
                    } catch (Exception ex) {
                    }
                }
            });
        } catch (Exception e) {
        }
        playlistActivity.runOnUiThread(new Runnable() {
            public void run() {
                // The close flag is set before onBackPressed, in the same runnable, so the main
                // page handler already holds it when the back press is handled.
                playlistMainPageHandler.setShouldCloseActivity(true);
                playlistActivity.onBackPressed();
            }
        });
        // Listens are reported for every non-personal playlist and for personal ones marked
        // PUBLIC. The report runs on a new thread, so play returns without waiting for it.
        if (!playlistBean.isPersonalPlaylist() || playlistBean.getPlaylistVisibilityType() == PlaylistVisibilityType.PUBLIC) {
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    PlaylistUtilitiesHandler.sendListenToServer(playlistBean.getId());
                }
            });
            thread.start();
        }
    }

    /**
     * On confirm, the song is removed from the playlist with this id and the info panel is redrawn
     * from the same bean. Unlike delete and rename, this does not reload the playlist list.
     */
    public void removeSongFromPlaylist(final SongChartBean songChartBean, final PlaylistBean playlistBean) {
        playlistActivity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(playlistActivity);
                // The @songName@ placeholder is replaced by the song title in double quotes.
                builder.setTitle(playlistActivity.getString(R.string.deleteSongFromPlaylistQuestion).replace("@songName@","\"" + songChartBean.getSong() + "\""));
                builder.setMessage(playlistActivity.getString(R.string.deleteSongMessage));
                builder.setNegativeButton(playlistActivity.getString(R.string.cancel), null);
                builder.setPositiveButton(playlistActivity.getString(R.string.delete), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        PlaylistUtilitiesHandler.removeSongFromPlaylist(playlistActivity.getApplicationContext(), songChartBean, playlistBean.getId());
                        Toast.makeText(playlistActivity.getApplicationContext(), playlistActivity.getString(R.string.songDeletedFromPlaylist),Toast.LENGTH_LONG).show();
                        playlistInfoHandler.refreshInfo(playlistBean);
                    }
                });
                builder.show();
            }
        });
    }
}
