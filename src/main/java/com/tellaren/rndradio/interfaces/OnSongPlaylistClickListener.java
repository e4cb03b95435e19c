package com.tellaren.rndradio.interfaces;

import com.tellaren.rndradio.beans.PlaylistBean;
import com.tellaren.rndradio.beans.SongChartBean;

/**
 * This interface can be implemented by classes that react to adding songs to playlists
 * 
 */
public interface OnSongPlaylistClickListener {
	/**
	 * This method is called when the user selects a playlist from the add to playlist dialog
	 * @param songChartBean The selected song to add to the playlist
	 * @param playlistBean The target playlist
	 */
	void onItemClick(SongChartBean songChartBean, PlaylistBean playlistBean);
}
