/*
 * Declares the operations every stream source implements to turn a song query, a shared link, an
 * earlier track or a tag into a SongInfo, with consistency filters narrowing which results
 * qualify.
 */
package com.tellaren.rndradio.stream.searchers;

import com.tellaren.rndradio.beans.SongInfo;

public interface AbstractStreamSearcher {	
	SongInfo search(String singer,String song,String[] consistencyFilters); 	
	SongInfo searchAnotherVersion(String singer,String song,String url,String[] consistencyFilters);
	SongInfo resolveFromIntent(String inputUrl);
	SongInfo getRelatedTrack(SongInfo sourceTrack,String[] consistencyFilters,String startingTrackTitle);
	SongInfo getSongByTag(String tag,String[] consistencyFilters,String startingTrackTitle);	
}
