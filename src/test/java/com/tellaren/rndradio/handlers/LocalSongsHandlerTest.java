package com.tellaren.rndradio.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.tellaren.rndradio.Device;
import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.activities.PlaylistActivity;
import com.tellaren.rndradio.database.handlers.PlaylistDbSingleton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalSongsHandlerTest {

    @Before
    public void newProcess() {
        // Runs before every test, so each test here starts with a new process rather than sharing
        // one with earlier tests.
        Device.newProcess();
    }

    /** The Local tab lists the device's songs, and by artist, album and folder; a group opens its songs, back returns. */
    @Test
    public void libraryIsBrowsedBySongsArtistsAlbumsAndFolders() throws Exception {
        MainActivity activity = launchWithSongs();
        RecyclerView list = localTab(activity);
        // Rows are the header ("My music" and the spinner's "Songs"), then each song's title and
        // artist, sorted by title: Glass Tide by Night Harbor comes before Paper Heart and Window
        // Seat by Marla Quinn.
        assertEquals(List.of("My music", "Songs", "Glass Tide", "Night Harbor", "Paper Heart", "Marla Quinn", "Window Seat", "Marla Quinn"), Device.texts(list));

        // Spinner position 1 lists each artist once, in name order, however many songs they have.
        show(list, 1, List.of("My music", "Artists", "Marla Quinn", "Night Harbor"));
        // An opened artist's header shows the artist's name, and its rows show each song's title
        // with its album.
        open(list, "Marla Quinn", List.of("Marla Quinn", "Songs", "Paper Heart", "Quiet Rooms", "Window Seat", "Quiet Rooms"));
        back(activity, list, List.of("My music", "Artists", "Marla Quinn", "Night Harbor"));

        // The albums list is expected to begin with "Unknown" even though all three songs carry an
        // album tag; each album row shows its artist.
        show(list, 2, List.of("My music", "Albums", "Unknown", "Low Lights", "Night Harbor", "Quiet Rooms", "Marla Quinn"));
        // An opened album's rows show each song's title with its artist.
        open(list, "Low Lights", List.of("Low Lights", "Songs", "Glass Tide", "Night Harbor"));
        back(activity, list, List.of("My music", "Albums", "Unknown", "Low Lights", "Night Harbor", "Quiet Rooms", "Marla Quinn"));

        // The folder list is not pinned exactly, so only the spinner name and more than two rows
        // are waited for, and then both folders are checked.
        show(list, 3, null);
        assertTrue(Device.texts(list).toString(), Device.texts(list).containsAll(List.of("Folders", "Marla Quinn", "Night Harbor")));
        // Songs in an opened folder show their title and artist.
        open(list, "Marla Quinn", List.of("Marla Quinn", "Songs", "Paper Heart", "Marla Quinn", "Window Seat", "Marla Quinn"));
        // With no expected texts, back only has to change the list, so the folder list comes back
        // without its exact rows being known.
        back(activity, list, null);
        assertTrue(Device.texts(list).contains("Folders"));
    }

    /** A tapped song plays from its file, the rest of the library after it; repeat starts it over, shuffle is kept. */
    @Test
    public void localSongsPlayWithRepeatAndShuffle() throws Exception {
        MainActivity activity = launchWithSongs();
        RecyclerView list = localTab(activity);
        play(activity, list, "Glass Tide");
        // A local song's URL is its file's path, so the played file is checked by name.
        assertEquals("Glass Tide.mp3", new File(activity.getFirstSong().getUrl()).getName());
        assertEquals("from your music library", ((TextView) activity.findViewById(R.id.sourceInfoTextView)).getText().toString());

        // the thumbs buttons are now shuffle and repeat
        activity.findViewById(R.id.thumbsDown).performClick();
        // Repeat is stored as a preference in the local play settings file, not only in the view.
        assertEquals(true, activity.getSharedPreferences("localPlaySettingsFile", 0).getAll().get("REPEAT"));
        assertEquals("Paper Heart", next(activity));
        assertEquals("Window Seat", next(activity));
        // With repeat on, the library goes on after Glass Tide and then wraps back to it: Paper
        // Heart, Window Seat, Glass Tide.
        assertEquals("Glass Tide", next(activity));

        activity.findViewById(R.id.thumbsUp).performClick();
        assertEquals(true, activity.getSharedPreferences("localPlaySettingsFile", 0).getAll().get("SHUFFLE"));
        // Shuffle gives no fixed order, so the test only checks that the next song is one of the
        // three.
        assertTrue(List.of("Glass Tide", "Paper Heart", "Window Seat").contains(next(activity)));
    }

    /** A start after a local song played brings it back, and the library goes on after it. */
    @Test
    public void theLastLocalSongIsBackAtTheNextStart() throws Exception {
        MainActivity activity = launchWithSongs();
        play(activity, localTab(activity), "Glass Tide");
        // A second launch in the same test stands in for the app's next start.
        MainActivity again = Device.launch();
        // The last song is restored at start without being played, so the test waits for the first
        // song's title instead of for playback.
        Device.settleUntil(15000, () -> again.getFirstSong() != null && "Glass Tide".equals(again.getFirstSong().getSong()));
        // The Local tab is selected before play, so the library continues after the restored song.
        localTab(again);
        again.findViewById(R.id.playButton).performClick();
        Device.settleUntil(20000, again::isSongPlaying);
        assertEquals("Paper Heart", next(again));
    }

    /** "Play next" in a song's menu puts it after the playing song. */
    @Test
    public void aLocalSongIsQueuedNext() throws Exception {
        MainActivity activity = launchWithSongs();
        RecyclerView list = localTab(activity);
        play(activity, list, "Glass Tide");
        menu(list, "Window Seat", "Play next");
        // The toast confirms the queue has changed; tapping next before it could play the old next
        // song.
        Device.settleUntil(5000, () -> "The song will play next".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Window Seat", next(activity));
    }

    /** A local song's "Add to playlist" makes a playlist of the device's own, which another song joins; the Playlists screen lists it. */
    @Test
    public void localSongsMakeALocalPlaylist() throws Exception {
        MainActivity activity = launchWithSongs();
        RecyclerView list = localTab(activity);
        menu(list, "Paper Heart", "Add to playlist");
        dialog().findViewById(R.id.createPlaylistButton).performClick();
        // The create dialog opens above the picker, so it is recognized by its name field.
        Device.settleUntil(5000, () -> ShadowDialog.getLatestDialog().findViewById(R.id.playlistNameInput) != null);
        Dialog create = ShadowDialog.getLatestDialog();
        ((EditText) create.findViewById(R.id.playlistNameInput)).setText("Kitchen");
        create.findViewById(R.id.button2).performClick();
        Device.settleUntil(5000, () -> "Playlist created".equals(ShadowToast.getTextOfLatestToast()));

        menu(list, "Window Seat", "Add to playlist");
        RecyclerView mine = dialog().findViewById(R.id.playlistsRecycleView);
        Device.settleUntil(5000, () -> Device.texts(mine).contains("Kitchen"));
        row(mine, "Kitchen").performClick();
        Device.settleUntil(5000, () -> "Song added to the playlist".equals(ShadowToast.getTextOfLatestToast()));

        ListView drawer = activity.findViewById(R.id.left_drawer);
        // The drawer's click listener is set after launch; clicking earlier would do nothing.
        Device.settleUntil(10000, () -> drawer.getOnItemClickListener() != null);
        drawer.performItemClick(drawer.getChildAt(0), 0, drawer.getAdapter().getItemId(0));
        Device.settleUntil(5000, () -> shadowOf(activity).peekNextStartedActivity() != null);
        // Robolectric records the started activity without running it, so the Playlists screen is
        // built from the recorded intent.
        PlaylistActivity playlists = Robolectric.buildActivity(PlaylistActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        Device.settleUntil(10000, () -> Device.texts(playlists.findViewById(R.id.localPlaylistRecycleView)).contains("Kitchen"));
        try (Cursor kitchen = PlaylistDbSingleton.getInstance(activity).getDatabase().rawQuery("SELECT TYPE, SONG_JSON FROM PLAYLIST WHERE NAME = ?", new String[]{"Kitchen"})) {
            assertTrue(kitchen.moveToNext());
            assertEquals("LOCAL", kitchen.getString(0));
            // A local playlist stores the songs' file paths, so both file names appear in its song
            // JSON.
            assertTrue(kitchen.getString(1), kitchen.getString(1).contains("Paper Heart.mp3") && kitchen.getString(1).contains("Window Seat.mp3"));
        }
        // A local playlist stays on the device: no playlist POST reaches the test server.
        assertTrue(Device.server.requests().stream().noneMatch(request -> request.startsWith("POST playlists.example")));
    }

    // ------------------------------------------------------------------ the device and the user's part

    /** Three songs the user copied to the device, with their tags, long enough not to end while a test taps through them; the app started. */
    public static MainActivity launchWithSongs() throws Exception {
        Device.putSong("Music/Marla Quinn/Paper Heart.mp3", 240, "Paper Heart", "Marla Quinn", "Quiet Rooms");
        Device.putSong("Music/Marla Quinn/Window Seat.mp3", 240, "Window Seat", "Marla Quinn", "Quiet Rooms");
        Device.putSong("Music/Night Harbor/Glass Tide.mp3", 240, "Glass Tide", "Night Harbor", "Low Lights");
        return Device.launch();
    }

    /** The Local tab, once it lists something. */
    public static RecyclerView localTab(MainActivity activity) {
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        // The Local tab is tab index 2 of the four, and the recycler view already exists before
        // the tab is selected.
        Device.settleUntil(10000, () -> tabs.getTabCount() == 4 && activity.findViewById(R.id.local_songs_recycler_view) != null);
        tabs.getTabAt(2).select();
        RecyclerView list = activity.findViewById(R.id.local_songs_recycler_view);
        // More than two texts means at least one row besides the header's two.
        Device.settleUntil(15000, () -> Device.texts(list).size() > 2);
        return list;
    }

    /** The row showing this text. */
    public static View row(RecyclerView list, String text) {
        // Only rows laid out on screen are searched, so a row scrolled out of view is reported as
        // missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Device.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(text + " is not in " + Device.texts(list));
    }

    /** Picks an item in a song row's menu. */
    public static void menu(RecyclerView list, String song, String item) {
        pick(row(list, song).findViewById(R.id.menuImageButton), item);
    }

    /** Opens the menu this button shows and picks an item in it. */
    public static void pick(View menuButton, String item) {
        menuButton.performClick();
        // The menu's rows fill in after the dialog shows; searching earlier would find no item.
        Device.settleUntil(5000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.songMenuListView)).getChildCount() > 0);
        ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.songMenuListView);
        for (int i = 0; i < items.getChildCount(); i++) {
            if (Device.texts(items.getChildAt(i)).contains(item)) {
                items.performItemClick(items.getChildAt(i), i, items.getAdapter().getItemId(i));
                // Gives the picked action time to start before the caller goes on.
                Device.settle(300);
                return;
            }
        }
        throw new AssertionError(item + " is not in " + Device.texts(items));
    }

    /** The latest dialog, once shown. */
    public static Dialog dialog() {
        Device.settleUntil(5000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Taps a song and waits until it plays with a next one queued. */
    public static void play(MainActivity activity, RecyclerView list, String song) {
        row(list, song).performClick();
        // Waiting for the next button means a following song is queued, which next() relies on.
        Device.settleUntil(20000, () -> activity.isSongPlaying() && activity.getFirstSong().getSong().equals(song) && activity.isNextSongButtonEnabled());
    }

    /** Taps next once it can be tapped and a song is queued after this one (the button may still be on from before); the title that then plays. */
    public static String next(MainActivity activity) {
        String before = activity.getFirstSong().getSong();
        // The button alone is not enough: it may still be enabled from the previous song before a
        // new one is queued.
        Device.settleUntil(10000, () -> activity.isNextSongButtonEnabled() && activity.getSongArraySize() > 1);
        activity.findViewById(R.id.nextButton).performClick();
        Device.settleUntil(10000, () -> activity.isSongPlaying() && !activity.getFirstSong().getSong().equals(before));
        return activity.getFirstSong().getSong();
    }

    /** Picks a type in the header's spinner: the list then shows, if given, these texts. */
    private static void show(RecyclerView list, int type, List<String> texts) {
        // back may have left the list scrolled to the opened group: scroll up to the header, whose spinner listens once set up
        list.scrollToPosition(0);
        Device.settleUntil(5000, () -> list.findViewById(R.id.localSongsSpinner) != null && list.findViewById(R.id.localSongsSpinner).isAttachedToWindow()
                && ((Spinner) list.findViewById(R.id.localSongsSpinner)).getOnItemSelectedListener() != null);
        Spinner spinner = list.findViewById(R.id.localSongsSpinner);
        spinner.setSelection(type);
        // The spinner's label for this position, which the rebuilt list must show.
        String name = spinner.getAdapter().getItem(type).toString();
        // the list is rebuilt, with a new header, after it fades out
        Device.settleUntil(5000, () -> !spinner.isAttachedToWindow() && (texts == null ? Device.texts(list).contains(name) && Device.texts(list).size() > 2 : Device.texts(list).equals(texts)));
    }

    /**
     * Taps a group row and waits until the list shows exactly the group's songs.
     */
    private static void open(RecyclerView list, String group, List<String> texts) {
        row(list, group).performClick();
        Device.settleUntil(5000, () -> Device.texts(list).equals(texts));
    }

    /**
     * Presses back and waits for the given texts, or, with null, only for a changed list of more
     * than two rows.
     */
    private static void back(MainActivity activity, RecyclerView list, List<String> texts) {
        List<String> before = Device.texts(list);
        activity.onBackPressed();
        Device.settleUntil(5000, () -> texts == null ? !Device.texts(list).equals(before) && Device.texts(list).size() > 2 : Device.texts(list).equals(texts));
    }
}
