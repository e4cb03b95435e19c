package com.tellaren.rndradio.handlers;

import static com.tellaren.rndradio.handlers.LocalSongsHandlerTest.localTab;
import static com.tellaren.rndradio.handlers.LocalSongsHandlerTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;
import com.tellaren.rndradio.Device;
import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.beans.SongInfo;
import com.tellaren.rndradio.database.handlers.LocalSongsDbSingleton;
import com.tellaren.rndradio.enums.SearchType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadSongHandlerTest {

    /**
     * "Download" in the player's song menu, for a song its source lets download, saves it to the app's folder
     * tagged with its artist, title and picture, and asks the device to scan it; the Local tab lists it from then on.
     */
    @Test
    public void thePlayingSongIsDownloadedTaggedAndFoundInTheLocalLibrary() throws Exception {
        // Fresh index, so the first launch reads this test's storage.
        ReflectionHelpers.setStaticField(LocalSongsDbSingleton.class, "instance", null);
        MainActivity activity = Device.launch();
        Device.settle(1000);
        activity.searchSong("The Paper Lanterns@@@Fox and Crow", SearchType.SONG);
        Device.settleUntil(30000, () -> activity.isSongPlaying() && activity.getFirstSong().getSong().equals("Fox and Crow"));
        // Kept before the download, since the file name is taken from its social title.
        SongInfo song = activity.getFirstSong();

        pick(activity.findViewById(R.id.songMenu), "Download");
        Device.settleUntil(20000, () -> "Download finished".equals(ShadowToast.getTextOfLatestToast()));
        // The file lands at RndRadio/<social title>.mp3 under external storage.
        File file = new File(Environment.getExternalStorageDirectory(), "RndRadio/" + song.getSocialTitle() + ".mp3");
        ID3v2 tags = new Mp3File(file).getId3v2Tag();
        assertEquals("The Paper Lanterns", tags.getArtist());
        assertEquals("Fox and Crow", tags.getTitle());
        // The picture is stored in the comment tag as "image-" followed by the image URL.
        assertEquals("image-" + song.getImageUrl(), tags.getComment());
        // The device's scan runs later, so its entry is polled for.
        Device.settleUntil(5000, () -> "Fox and Crow".equals(scannedTitle(activity, file)));

        // the library takes in the device's scan when it is next read: at the next start
        ReflectionHelpers.setStaticField(LocalSongsDbSingleton.class, "instance", null);
        List<String> local = Device.texts(localTab(Device.launch()));
        // The listed texts are the failure message.
        assertTrue(local.toString(), local.containsAll(List.of("Fox and Crow", "The Paper Lanterns")));
    }

    /** The title the device's media store holds for the file, if any. */
    private static String scannedTitle(MainActivity activity, File file) {
        // Looks the file up by its _data path; this returns null until the scan has entered it.
        try (Cursor cursor = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"title"}, "_data = ?",
                new String[]{file.getPath()}, null)) {
            return cursor.moveToNext() ? cursor.getString(0) : null;
        }
    }
}
