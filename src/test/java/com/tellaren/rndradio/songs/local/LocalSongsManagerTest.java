package com.tellaren.rndradio.songs.local;

import static com.tellaren.rndradio.handlers.LocalSongsHandlerTest.localTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Environment;

import com.tellaren.rndradio.Device;
import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.common.utilities.StringUtilities;
import com.tellaren.rndradio.database.handlers.LocalSongsDbSingleton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalSongsManagerTest {

    /**
     * Each start takes the media store's songs into the app's index (none from an avoided folder), fills in from
     * Last.fm what their tags lack (title and artist from the file name, album and cover) with the artist's picture,
     * caches both pictures, and drops the songs whose file is gone with their pictures.
     */
    @Test
    public void theIndexFollowsTheStorageAndIsFilledInFromLastFm() throws Exception {
        // No tags, so title and artist must come from the file name.
        Device.putSong("Download/oskar vey - blue hour.mp3", 20, null, null, null);
        File glassTide = Device.putSong("Music/Night Harbor/Glass Tide.mp3", 20, "Glass Tide", "Night Harbor", null);
        // In an avoided folder, so it never enters the index.
        Device.putSong("WhatsApp/Media/WhatsApp Audio/AUD-20240101.mp3", 5, "Voice note", null, null);
        MainActivity activity = start();
        // Two indexed songs, each with an album cover and an artist picture: four files.
        Device.settleUntil(20000, () -> images().size() == 4);
        // The index holds "Oskar Vey" and "Blue Hour" though the file name is lower-case.
        String blueHour = "Oskar Vey|Blue Hour|Nocturnes|" + image("ws.audioscrobbler.com", "album-oskarvey-nocturnes-extralarge") + "|"
                + image("charts-service.example", "artist-oskarvey") + "|Y";
        assertEquals(List.of(blueHour, "Night Harbor|Glass Tide|Low Lights|" + image("ws.audioscrobbler.com", "album-nightharbor-lowlights-extralarge") + "|"
                + image("charts-service.example", "artist-nightharbor") + "|Y"), index(activity));

        // the user deletes a song with a file manager, and starts the app again
        assertTrue(glassTide.delete());
        // start drops the open index, as a new process would.
        activity = start();
        // The surviving song still shows in the local tab.
        assertTrue(Device.texts(localTab(activity)).containsAll(List.of("Blue Hour", "Oskar Vey")));
        // The deleted song's two pictures go with it, leaving two.
        Device.settleUntil(10000, () -> images().size() == 2);
        assertEquals(List.of(blueHour), index(activity));
        // Cached pictures are named by the MD5 of their URL.
        assertEquals(new TreeSet<>(List.of(StringUtilities.getMD5(image("ws.audioscrobbler.com", "album-oskarvey-nocturnes-extralarge")),
                StringUtilities.getMD5(image("charts-service.example", "artist-oskarvey")))), images());
    }

    /** A new process: the app's index is opened again. */
    private static MainActivity start() {
        // Cleared so getInstance opens the database again instead of returning the earlier
        // instance.
        ReflectionHelpers.setStaticField(LocalSongsDbSingleton.class, "instance", null);
        return Device.launch();
    }

    private static String image(String host, String key) {
        return Device.server.address() + "/" + host + "/images/" + key + ".png";
    }

    /** The pictures the app cached, by name. */
    private static Set<String> images() {
        String[] names = new File(Environment.getExternalStorageDirectory(), "RndRadio/images").list();
        // list() returns null when the folder does not exist yet, which counts as no pictures.
        return new TreeSet<>(names == null ? List.of() : Arrays.asList(names));
    }

    /** The app's index (NewLocalSongs_v2.db), a row a line. */
    private static List<String> index(MainActivity activity) {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = LocalSongsDbSingleton.getInstance(activity).getDatabase()
                .rawQuery("SELECT ARTIST, SONG, ALBUM, COVER_IMAGE_URL, ARTIST_IMAGE_URL, IS_PROCESSED FROM LOCAL_SONG ORDER BY SONG", null)) {
            while (cursor.moveToNext()) {
                List<String> row = new ArrayList<>();
                // Six columns, as in the SELECT.
                for (int i = 0; i < 6; i++) {
                    row.add(cursor.getString(i));
                }
                rows.add(String.join("|", row));
            }
        }
        return rows;
    }
}
