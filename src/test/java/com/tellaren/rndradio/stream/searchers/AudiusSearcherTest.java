package com.tellaren.rndradio.stream.searchers;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tellaren.rndradio.Device;
import com.tellaren.rndradio.beans.SongInfo;
import com.tellaren.rndradio.enums.SongVote;
import com.tellaren.rndradio.singletons.SongVotesSingleton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudiusSearcherTest {

    /** A searched track, whose artist address ends in the user's id, leads to another track of its artist; once disliked, that one is not found again. */
    @Test
    public void relatedTrackFollowsASearchedTrackAndADislikeHolds() {
        // The app is started first so the searcher runs inside a launched app.
        Device.launch();
        Context context = RuntimeEnvironment.getApplication();
        AudiusSearcher audius = new AudiusSearcher();
        SongInfo found = audius.search("Oskar Vey", "Blue Hour", null);
        SongInfo related = audius.getRelatedTrack(found, null, found.getSocialTitle());
        assertNotNull(related);
        // The related track must be another track, not the searched one.
        assertNotEquals(found.getUrl(), related.getUrl());

        SongVotesSingleton.getInstance(context).addSong(related, SongVote.DISLIKE, context);
        SongInfo again = audius.search("Oskar Vey", related.getSocialTitle(), null);
        // Either nothing is found or a different track; the disliked one must not come back.
        assertTrue(again == null || !again.getUrl().equals(related.getUrl()));
        // Removes the vote so other tests do not inherit the dislike; the vote is keyed by the
        // first of the space-separated links.
        SongVotesSingleton.getInstance(context).removeSong(related.getLinks().split(" ")[0], SongVote.DISLIKE, context);
    }
}
