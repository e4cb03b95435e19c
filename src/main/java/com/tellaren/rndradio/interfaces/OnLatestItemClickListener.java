package com.tellaren.rndradio.interfaces;

import com.tellaren.rndradio.beans.LatestElementBean;

/**
 * This interface can be implemented on classes that react to the selection of a {@link LatestElementBean}
 * 
 */
public interface OnLatestItemClickListener {
	/**
	 * This method is called when the user selects a {@link LatestElementBean} item
	 * @param bean The selected bean
	 */
	void onItemClick(LatestElementBean bean);
}
