package com.tellaren.rndradio.interfaces;

import com.tellaren.rndradio.beans.LocalSongBean;

/**
 * This interface can be implemented by classes that react to presses on local songs
 * 
 */
public interface OnSongClickListener {
	/**
	 * This method is called when the user presses a local song item
	 * @param localSongBean The user pressed local song wrapped in a {@link LocalSongBean}
	 */
	void onItemClick(LocalSongBean localSongBean);
}
