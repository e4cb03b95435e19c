package com.tellaren.rndradio.interfaces;

import com.tellaren.rndradio.beans.YoutubeVideoBean;

/**
 * This interface can be implemented by classes that react to a YouTube video being selected
 * 
 */
public interface OnYoutubeVideoClickListener {

	/**
	 * This method is called when a video is selected
	 * @param item The selected video item
	 */
	void onItemClick(YoutubeVideoBean item);
}
