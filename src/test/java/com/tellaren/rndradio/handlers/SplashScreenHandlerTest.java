/*
 * Checks that a splash image fetched on one launch is shown on the next: the first launch must
 * write the file to an app-named folder in external storage, and the second launch's splash view
 * is drawn into a bitmap whose centre pixel is compared with the served colour.
 */
package com.tellaren.rndradio.handlers;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;

import com.tellaren.rndradio.Device;
import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SplashScreenHandlerTest {

    /** A launch fetches the splash image the server offers, and the next launch shows it. */
    @Test
    public void nextLaunchShowsTheServedSplashImage() {
        MainActivity first = Device.launch();
        File stored = new File(Environment.getExternalStorageDirectory(), first.getString(R.string.app_name) + "/splash");
        Device.settleUntil(20000, stored::exists);

        MainActivity next = Device.launch();
        View splash = next.findViewById(R.id.splashImage);
        Device.settleUntil(10000, () -> splash.getWidth() > 0);
        // The view is drawn into an offscreen ARGB bitmap so that its real pixels can be read,
        // which relies on the native graphics mode set on the class.
        Bitmap shown = Bitmap.createBitmap(splash.getWidth(), splash.getHeight(), Bitmap.Config.ARGB_8888);
        splash.draw(new Canvas(shown));
        int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        // the one image the server serves is 0x8a94a6; the file keeps it as JPEG
        assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(pixel) - 0x8a) + Math.abs(Color.green(pixel) - 0x94) + Math.abs(Color.blue(pixel) - 0xa6) < 12);
    }
}
