package com.tellaren.rndradio.interfaces;

import com.tellaren.rndradio.beans.HomeItemBean;
import com.tellaren.rndradio.beans.SongChartBean;
import com.tellaren.rndradio.beans.SongInfo;

/**
 * This interface should be implemented on classes that want to react to the selection of various items
 * 
 */
public interface OnItemClickListener {
	/**
	 * This method is called when a {@link HomeItemBean} is selected by the user
	 * @param listViewPartsBean The selected list view part
	 */
	void onItemClick(HomeItemBean listViewPartsBean);
	
	/**
	 * This method is called when a {@link SongChartBean} is selected by the user
	 * @param item The selected chart item
	 */
	void onItemClick(SongChartBean item);
	
	/**
	 * This method is called when a {@link SongInfo} is selected by the user
	 * @param item The song info representing the selected item
	 */
	void onItemClick(SongInfo item);
	
	/**
	 * This method is called when an offline playlist is selected
	 * @param playlistId The selected offline playlist
	 */
	void onItemClick(Integer playlistId);
}
