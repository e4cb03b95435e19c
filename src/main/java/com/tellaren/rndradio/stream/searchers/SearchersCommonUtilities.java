/*
 * Picks searcher implementations: one factory maps each StreamingSource to a new searcher, and one
 * helper returns a shuffled list of sources.
 */
package com.tellaren.rndradio.stream.searchers;

import android.content.Context;

import com.tellaren.rndradio.enums.StreamingSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class SearchersCommonUtilities {
    /**
     * Returns a new instance on every call. Any source without a case yields null.
     */
    public static AbstractStreamSearcher getStreamSearcher(StreamingSource streamingSource){
        switch(streamingSource){
            case SOUNDCLOUD:
                return new SoundCloudSearcher();
            case FANBURST:
                return new FanburstSearcher();
            case YOUTUBE:
                return new YoutubeSearcher();
            case JAMENDO:
                return new JamendoSearcher();
            case AUDIUS:
                return new AudiusSearcher();
            default:
                return null;
        }
    }

    /**
     * Includes only AUDIUS and SOUNDCLOUD, and their order is shuffled anew on each call.
     */
    public static List<StreamingSource> getStreamingSourcesRandomList(Context context) {
        List<StreamingSource> streamingSources = new ArrayList<StreamingSource>();
        streamingSources.clear();
        streamingSources.add(StreamingSource.AUDIUS);
        streamingSources.add(StreamingSource.SOUNDCLOUD);
        Collections.shuffle(streamingSources, new Random());
        return streamingSources;
    }
}
