package com.tellaren.rndradio.interfaces;

/**
 * This interface can be implemented by classes that react on the user pressing the song info details or the menu button
 * 
 */
public interface OnSongInfoElementClickListener {
	/**
	 * This method is called when the user presses the menu button
	 * @param tag The tag of the list view item this method is called from
	 */
	void onMenuButtonClick(String tag);
	
	/**
	 * This method is called when the user presses the song info details
	 * @param tag The tag of the element the method is called from
	 */
	void onItemClick(String tag);
}
