package com.tellaren.rndradio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.tellaren.rndradio.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: runs the app from its launcher activity as a device would, with the replacement server, prints the
 * texts the main screen shows and writes a picture of it to target/main-screen.png. Run it with
 * {@code mvn -B test -Dtest=AppStart} (README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * The three songs cover a fully tagged file, a tagged file without an album and an untagged
     * file, so the Local tab shows both tag values and the scanner's fallbacks.
     */
    @Test
    public void start() throws Exception {
        // songs the user put on the device, for the Local tab
        Device.putSong("Music/Marla Quinn/Paper Heart.mp3", 189, "Paper Heart", "Marla Quinn", "Quiet Rooms");
        // The album is null but a tag is still written, so the scanner stores "<unknown>" as its
        // album.
        Device.putSong("Music/Night Harbor/Glass Tide.mp3", 214, "Glass Tide", "Night Harbor", null);
        // With no tag, the scanner takes the title from the file name ("oskar vey - blue hour")
        // and stores "<unknown>" for artist and album.
        Device.putSong("Download/oskar vey - blue hour.mp3", 296, null, null, null);
        MainActivity activity = Device.launch();
        // 15000 ms of real time is up to about 75000 ms on the main looper's clock. -Dsettle=<ms>
        // overrides it.
        Device.settle(Long.getLong("settle", 15000));
        View window = activity.getWindow().getDecorView();
        System.out.println("Main screen texts:");
        for (String text : Device.texts(window)) {
            System.out.println("  " + text);
        }
        // The decor view is measured and laid out at exactly 720×1280 so that it fills the bitmap
        // drawn below.
        window.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 720, 1280);
        Bitmap picture = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The path is relative to the working directory, and the target directory has to exist
        // there or the stream cannot be opened.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            // PNG is lossless, so the quality value 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the window: target/main-screen.png");
    }
}
