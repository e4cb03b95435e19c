package com.tellaren.rndradio.interfaces;

import com.tellaren.rndradio.beans.PlaylistBean;

/**
 * This interface can be implemented by classes that react to the user selecting a playlist from the playlist activity
 * 
 */
public interface OnPlaylistActivityClickListener {
	/**
	 * This method is called after the user selects a playlist
	 * @param playlistBean The selected playlist
	 */
	void onItemClick(PlaylistBean playlistBean);
	
	/**
	 * This method is called when the user long presses a playlist
	 * @param playlistBean The selected playlist
	 */
	void onLongItemClick(PlaylistBean playlistBean);
}
