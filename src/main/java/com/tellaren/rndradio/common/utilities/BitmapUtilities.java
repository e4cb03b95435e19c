/*
 * Static helpers that load, scale, crop, round, blur and darken bitmaps, plus colour helpers and a
 * GPU size query. The two loaders first read only the image bounds, then pick a power-of-two
 * sample size to cut memory, and only then decode and scale. blur needs the main activity already
 * set in CrossApplicationReferencesSingleton, since it takes its RenderScript context from there.
 */
package com.tellaren.rndradio.common.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import androidx.palette.graphics.Palette;

import com.tellaren.rndradio.singletons.CrossApplicationReferencesSingleton;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class BitmapUtilities {
    private static final int BUFFER_SIZE = 1024;
    private static final float BITMAP_SCALE = 0.7f;
    private static final float BLUR_RADIUS = 1f;

    /**
     * Scales a resource image to the requested box, keeping its aspect ratio. With cropImage the
     * result covers the box; without it, the result fits inside. Trace for a 400x200 source and a
     * 100x100 box: cropping gives sample 2 and a 200x100 result, while fitting gives sample 4 and
     * a 100x50 result.
     */
    public static Bitmap openResizeBitmap(int resourceId, int width, int height, Context context, boolean cropImage) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resourceId, options);
        int mHeight = options.outHeight;
        int mWidth = options.outWidth;
        float ratioCurr = (float) width / height;
        float ratioOrig = (float) mWidth / mHeight;
        int inSample;
        // The ratio test picks which side is held to the requested size; the other side is then
        // derived from the source ratio with integer division.
        if (cropImage ? ratioCurr < ratioOrig : ratioCurr > ratioOrig) {
            inSample = (int) Math.ceil((float) mHeight / height);
            width = (mWidth * height) / mHeight;
        } else {
            inSample = (int) Math.ceil((float) mWidth / width);
            height = (mHeight * width) / mWidth;
        }
        if (width <= 0) {
            width = 1;
        }
        if (height <= 0) {
            height = 1;
        }
        // Finds the largest power of two not above inSample, e.g. 3 gives 2 and 4 gives 4. An
        // inSample of 0 gives 0, which BitmapFactory treats as no subsampling.
        int inSample3 = 1;
        while (inSample3 <= inSample) {
            inSample3 *= 2;
        }
        int inSample4 = inSample3 / 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSample4;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap openDirectly2 = BitmapFactory.decodeResource(context.getResources(), resourceId, options);
        try {
            // If scaling throws, the subsampled RGB_565 decode is returned as is, at whatever size
            // sampling produced.
            return Bitmap.createScaledBitmap(openDirectly2, width, height, true);
        } catch (Exception e) {
            return openDirectly2;
        }
    }

    /**
     * Draws a rounded rectangle as a mask, then draws the source over it with SRC_IN. The source
     * therefore shows only inside the rounded shape, and the mask's colour never appears in the
     * result.
     */
    public static Bitmap createRoundedBordersBitmap(Bitmap bitmap, int width, int height) {
        Bitmap newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        Paint paint = new Paint();
        Rect srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        Rect dstRect = new Rect(0, 0, width, height);
        RectF dstRectF = new RectF(dstRect);
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(-12434878);
        // The corner radii come from integer division: for example, 120x60 gives an x-radius of 10
        // and a y-radius of 20.
        canvas.drawRoundRect(dstRectF, height / 6, width / 6, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        paint.setFilterBitmap(true);
        canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
        return newBitmap;
    }

    /**
     * Downloads the whole image into memory, decodes it subsampled, then centre-crops a square of
     * at most bitmapSize. Trace for a 1000x800 image with bitmapSize 200: sample 4 gives 250x200,
     * and the crop takes 200x200 starting at left 25. Images smaller than bitmapSize come back as
     * a smaller square.
     */
    public static Bitmap downloadBitmap(String url, int bitmapSize) throws Exception {
        InputStream is = new URL(url).openStream();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] bytes = new byte[BUFFER_SIZE];
        while (true) {
            int readNo = is.read(bytes);
            if (-1 == readNo) {
                break;
            }
            baos.write(bytes, 0, readNo);
        }
        baos.close();
        is.close();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.toByteArray().length, options);
        int mWidth = options.outWidth;
        int mHeight = options.outHeight;
        // The shorter side decides the sample, so that side never drops below bitmapSize after
        // subsampling.
        int inSample = (int) (mWidth > mHeight ? Math.floor((float) mHeight / bitmapSize) : Math.floor((float) mWidth / bitmapSize));
        int inSample1 = 1;
        while (inSample1 <= inSample) {
            inSample1 *= 2;
        }
        int inSample2 = inSample1 / 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSample2;
        Bitmap loadedScaledBmp = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.toByteArray().length, options);
        // The crop square is centred on the longer side; its size is the shorter side of the
        // decoded image.
        int width = Math.min(loadedScaledBmp.getWidth(), loadedScaledBmp.getHeight());
        int bitmapSize2 = width < bitmapSize ? width : bitmapSize;
        Bitmap newBitmap = Bitmap.createBitmap(bitmapSize2, bitmapSize2, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(newBitmap);
        int left = (loadedScaledBmp.getWidth() - width) / 2;
        int top = (loadedScaledBmp.getHeight() - width) / 2;
        Rect srcRect = new Rect(left, top, left + width, width + top);
        Rect dstRect = new Rect(0, 0, bitmapSize2, bitmapSize2);
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        canvas.drawBitmap(loadedScaledBmp, srcRect, dstRect, paint);
        return newBitmap;
    }


    /**
     * Despite its name, this returns Palette's dark vibrant colour. It returns black when the
     * bitmap is null or recycled, when no such swatch exists, or when Palette throws anything.
     */
    public static int getDominantColor(Bitmap bmp) {
        int mostFrequentColor = Color.BLACK;
        try {
            if (bmp == null || bmp.isRecycled()) {
                return mostFrequentColor;
            }
            int vibrantSwatch = Palette.from(bmp).generate().getDarkVibrantColor(Color.BLACK);
            return vibrantSwatch;
        } catch (Throwable ex) {

        }
        return mostFrequentColor;
    }

    /**
     * Subtracts coefficient from each channel and clamps at 0; the result is fully opaque,
     * whatever the input alpha. For example, rgb(100,50,20) with coefficient 30 gives
     * rgb(70,20,0).
     */
    public static int getDarkerColor(int color, int coefficient) {
        int mColor = color;
        int r = Color.red(mColor) - coefficient;
        int g = Color.green(mColor) - coefficient;
        int b = Color.blue(mColor) - coefficient;
        int[] rgb = {Math.max(r, 0), Math.max(g, 0), Math.max(b, 0)};
        return Color.rgb(rgb[0], rgb[1], rgb[2]);
    }

    /**
     * Shrinks the image to 70 % before blurring, e.g. 1000x500 becomes 700x350, so callers get a
     * smaller bitmap back. Below API 17 the RenderScript step is skipped, and the shrunken copy is
     * returned unblurred.
     */
    public static Bitmap blur(Bitmap image, boolean canChangeBlurColor) {
        int width = Math.round(image.getWidth() * BITMAP_SCALE);
        int height = Math.round(image.getHeight() * BITMAP_SCALE);
        Bitmap inImage = Bitmap.createScaledBitmap(image, width, height, false);
        Bitmap outImage2 = Bitmap.createBitmap(inImage);
        if (Build.VERSION.SDK_INT >= 17) {
            RenderScript rs = RenderScript.create(CrossApplicationReferencesSingleton.getInstance().getMainActivity().getApplicationContext());
            ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            Allocation tmpIn = Allocation.createFromBitmap(rs, inImage);
            Allocation tmpOut = Allocation.createFromBitmap(rs, outImage2);
            theIntrinsic.setRadius(BLUR_RADIUS);
            theIntrinsic.setInput(tmpIn);
            theIntrinsic.forEach(tmpOut);
            tmpOut.copyTo(outImage2);
        }
        // LightingColorFilter with add 0 multiplies each channel by the filter colour's channel
        // over 255, so the image can only stay the same or get darker.
        if (canChangeBlurColor) {
            Canvas canvas = new Canvas(outImage2);
            Paint paint = new Paint(-65536);
            paint.setColorFilter(new LightingColorFilter(-12763843, 0));
            canvas.drawBitmap(outImage2, new Matrix(), paint);
        }
        return outImage2;
    }

    /**
     * Applies the same multiply filter as blur's colour option, at full size and without blurring.
     */
    public static Bitmap darkBitmap(Bitmap image) {
        Bitmap outImage = Bitmap.createBitmap(image);
        Canvas canvas = new Canvas(outImage);
        Paint paint = new Paint(-65536);
        paint.setColorFilter(new LightingColorFilter(-12763843, 0));
        canvas.drawBitmap(outImage, new Matrix(), paint);
        return outImage;
    }

    /**
     * Returns the largest EGL_MAX_PBUFFER_WIDTH over all of the default display's configs, with
     * 128 as the floor. The display is initialised for the query and terminated before returning.
     */
    public static int getMaxTextureSize() {
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        egl.eglInitialize(display, version);
        int[] totalConfigurations = new int[1];
        // The first call, with a null array, only fills in the config count; that count sizes the
        // array the second call fills.
        egl.eglGetConfigs(display, null, 0, totalConfigurations);
        EGLConfig[] configurationsList = new EGLConfig[totalConfigurations[0]];
        egl.eglGetConfigs(display, configurationsList, totalConfigurations[0], totalConfigurations);
        int[] textureSize = new int[1];
        int maximumTextureSize = 0;
        for (int i = 0; i < totalConfigurations[0]; i++) {
            egl.eglGetConfigAttrib(display, configurationsList[i], EGL10.EGL_MAX_PBUFFER_WIDTH, textureSize);
            if (maximumTextureSize < textureSize[0]) {
                maximumTextureSize = textureSize[0];
            }
        }
        egl.eglTerminate(display);
        return Math.max(128, maximumTextureSize);
    }

}
