package com.tellaren.rndradio.interfaces;

import com.tellaren.rndradio.beans.PlaylistBean;

/**
 * This interface can be implemented by classes that react to the selection of a playlist
 * 
 */
public interface OnPlaylistClickListener {
	/**
	 * This method is called when the user selects a playlist
	 * @param playlistBean The selected playlist
	 */
	void onItemClick(PlaylistBean playlistBean);
}
