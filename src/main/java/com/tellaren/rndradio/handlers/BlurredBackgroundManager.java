/*
 * Loads a song's artwork into the activity's blurredImage view through Glide, resized to 200x200,
 * center-cropped and passed through BlurredTransformation with a cross-fade. The view is looked up
 * once and cached, and the load itself is posted to the UI thread. Each successful load stores a
 * mutated copy of the resulting drawable. The next load uses that copy as its placeholder whenever
 * the app bar is invisible, so the previous background keeps showing until the new one is ready.
 * Exceptions at both levels are swallowed.
 */
package com.tellaren.rndradio.handlers;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.beans.SongInfo;
import com.tellaren.rndradio.glide.BlurredTransformation;

public class BlurredBackgroundManager {

    /**
     * Looked up on the first call and reused by every later call.
     */
    private ImageView imageView = null;
    private static final int IMAGE_SIZE = 200;
    private final MainActivity mainActivity;
    /**
     * Written by the listener after each successful load; it stays null until the first success,
     * so the placeholder is null before then.
     */
    private Drawable oldResource;

    public BlurredBackgroundManager(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void setBlurredBackground(final SongInfo songInfo){

        try{

            if (imageView == null){
                imageView = mainActivity.findViewById(R.id.blurredImage);
            }

            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {

                        RequestOptions requestOptions = new RequestOptions()
                                .override(IMAGE_SIZE, IMAGE_SIZE)
                                .centerCrop()
                                .transform(new BlurredTransformation());

                        // The placeholder is applied only while the app bar is INVISIBLE;
                        // otherwise Glide shows no placeholder during the load.
                        if (mainActivity.findViewById(R.id.appBarLayout).getVisibility() == View.INVISIBLE){
                            requestOptions = requestOptions.placeholder(oldResource);
                        }

                        Glide.with(mainActivity.getApplicationContext())
                                .load(songInfo.getImageUrl())
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .apply(requestOptions)
                                .listener(new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                        // Returning false lets Glide continue its own failure
                                        // handling on the target.
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                                        // A new drawable built from the constant state and
                                        // mutated, so the stored placeholder does not share
                                        // mutable state with the drawable the view is showing.
                                        oldResource = resource.getConstantState().newDrawable().mutate();
                                        return false;
                                    }
                                })
                                .into(imageView);
                    } catch (Exception ignored){

                    }
                }
            });
        } catch (Exception ignored){}
    }
}
