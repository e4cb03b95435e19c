package com.tellaren.rndradio.interfaces;

import com.tellaren.rndradio.beans.SearchBean;

/**
 * This interface can be implemented by classes that react to presses on items in the list of search results
 * 
 */
public interface OnSearchResultClickListener {
	/**
	 * This method is called when a search result item is pressed
	 * @param searchBean The selected search result 
	 */
	void onItemClick(SearchBean searchBean);
}
