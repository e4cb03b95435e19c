package com.tellaren.rndradio.layout;

import androidx.recyclerview.widget.RecyclerView;

/**
 * This class contains the necessary methods for setting the layout properties
 * 
 */
public class LayoutUtilites {

	/**
	 * This method can be used to set the nested scrolling enabled
	 * @param recyclerView The recycler view to set the layout for
	 * @param enabled Is the scrolling enabled?
	 */
	public static void setNestedScrollingEnabled(final RecyclerView recyclerView, boolean enabled) {
		// With nested scrolling off, the recycler view stops passing its scrolls to a
		// nested-scrolling parent such as a CoordinatorLayout.
		recyclerView.setNestedScrollingEnabled(enabled);
	}
}
