/*
 * Exercises the controls around the song info: repeat one, like and dislike, and the touchable
 * title, uploader and source views. Each test acts on the views and then checks the effect where
 * it is kept: the repeat flag on the activity, the SONG table of Favourites.db read by favourites,
 * the songVotesFileName preferences, or the intents Robolectric records. The https helper forms
 * the link that favourites and votes are expected to hold.
 */
package com.tellaren.rndradio.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowView.clickOn;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import com.tellaren.rndradio.Device;
import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.beans.SongInfo;
import com.tellaren.rndradio.database.handlers.FavouritesDbSingleton;
import com.tellaren.rndradio.enums.StreamingSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SongInfoTextViewsHandlerTest {

    /** With repeat one on, the end of the song plays it again; switched off, the end plays the next song. */
    @Test
    public void repeatOnePlaysTheSongAgain() {
        MainActivity activity = Player.playing("Velvet Comet@@@Comet Tail");
        View repeat = activity.findViewById(R.id.repeatOne);
        clickOn(repeat);
        // The flag is checked right after the click, so the tap must set it at once.
        assertTrue(activity.isRepeatCurrentSong());
        Player.seek(activity, 0.98f);
        // With repeat on, the end of the song must bring the position back under 5 s while
        // playing, and the same title must stay first.
        Device.settleUntil(20000, () -> activity.getSongPosition() < 5000 && activity.isSongPlaying());
        assertEquals("Comet Tail", activity.getFirstSong().getSong());

        clickOn(repeat);
        assertFalse(activity.isRepeatCurrentSong());
        Player.seek(activity, 0.98f);
        // With repeat off, the same seek must now lead to the next song.
        Player.nextPlaying(activity, "Comet Tail");
    }

    /** Like saves a favourite and tells the community, a second tap takes it back; dislike drops the like and skips. */
    @Test
    public void thumbsLikeSavesAFavouriteAndDislikeSkips() {
        Device.newProcess();
        MainActivity activity = Player.playing("Oskar Vey@@@Late Tram");
        View like = activity.findViewById(R.id.thumbsUp);
        SongInfo first = activity.getFirstSong();
        // Favourites already present are the baseline, so whole lists are compared; liked is that
        // list with this song's link added last, matching the rowid order favourites reads.
        List<String> before = favourites(activity);
        List<String> liked = new ArrayList<>(before);
        liked.add(https(first));
        clickOn(like);
        Device.settleUntil(5000, () -> favourites(activity).equals(liked));
        // songsLIKE holds the liked link, and the second like tap must empty it again.
        assertEquals(https(first), prefs(activity).getString("songsLIKE", ""));
        Device.settleUntil(5000, () -> Player.voted(first));
        clickOn(like);
        Device.settleUntil(5000, () -> favourites(activity).equals(before));
        assertEquals("", prefs(activity).getString("songsLIKE", ""));

        clickOn(like);
        Device.settleUntil(5000, () -> favourites(activity).equals(liked));
        // Dislike on a liked song must skip, take the favourite back and record the link under
        // songsDISLIKE while clearing songsLIKE.
        clickOn(activity.findViewById(R.id.thumbsDown));
        Player.nextPlaying(activity, "Late Tram");
        Device.settleUntil(5000, () -> favourites(activity).equals(before));
        assertEquals(https(first), prefs(activity).getString("songsDISLIKE", ""));
        assertEquals("", prefs(activity).getString("songsLIKE", ""));

        SongInfo second = activity.getFirstSong();
        // before now becomes the expected list for the second song, since the first song's like
        // was taken back.
        before.add(https(second));
        clickOn(like);
        Device.settleUntil(5000, () -> favourites(activity).equals(before));
        assertEquals(https(second), prefs(activity).getString("songsLIKE", ""));
        Device.settleUntil(5000, () -> Player.voted(second));
    }

    /** Touching the song title, the uploader or the source logo opens that page in the browser. */
    @Test
    public void songUploaderAndSourceOpenTheirPages() {
        MainActivity activity = Player.playing("Night Harbor@@@Harbor Lights");
        for (int i = 0; i < 2; i++) {
            SongInfo song = activity.getFirstSong();
            String[] links = song.getLinks().split(" ");
            // links[0] is the song page opened by the title view, links[1] the uploader page
            // opened by textView4.
            assertEquals(links[0], opened(activity, R.id.textView3));
            assertEquals(links[1], opened(activity, R.id.textView4));
            // The source logo opens the home page of the song's StreamingSource; both passes check
            // it, once per song.
            assertEquals(StreamingSource.getHomePageAddress(song.getSource()), opened(activity, R.id.soundCloudView));
            clickOn(activity.findViewById(R.id.nextButton));
            Player.nextPlaying(activity, song.getSong());
        }
        assertEquals("http://www.lastfm.com", opened(activity, R.id.lastFMView));
    }

    /** The page a touch on this view opens. */
    private static String opened(MainActivity activity, int id) {
        // A drag that starts and ends at one point acts as a tap; the data of the started
        // ACTION_VIEW intent is the page that was opened.
        Player.drag(activity.findViewById(id), 5, 5, 5);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getDataString();
    }

    private static String https(SongInfo song) {
        return song.getLinks().split(" ")[0].replace("http://", "https://");
    }

    private static android.content.SharedPreferences prefs(MainActivity activity) {
        return activity.getSharedPreferences("songVotesFileName", Context.MODE_PRIVATE);
    }

    /** The links in Favourites.db, oldest first. */
    private static List<String> favourites(MainActivity activity) {
        List<String> links = new ArrayList<>();
        // rowid order is insertion order, so a liked song comes last; try-with-resources closes
        // the cursor on every call, which matters because settleUntil calls this repeatedly.
        try (Cursor cursor = FavouritesDbSingleton.getInstance(activity).getDatabase().rawQuery("SELECT LINK FROM SONG ORDER BY rowid", null)) {
            while (cursor.moveToNext()) {
                links.add(cursor.getString(0));
            }
        }
        return links;
    }
}
