/*
 * Shows the playlists screen, which has a list of all playlists and an info view for a single
 * playlist. onCreate sets the theme, crash handler, background and toolbar, then initializes
 * PlaylistMainPageHandler before PlaylistSearchHandler, which receives it, and shows all
 * playlists. If the launching intent carries a serialized "playlistBean", the screen opens that
 * playlist's info at once and marks itself as opened from home. A back press goes to the main page
 * handler first, and the animated exit runs only when the handler does not consume it or the
 * screen was opened from home. onStop clears the singleton references and finishes.
 */
package com.tellaren.rndradio.activities;

import android.animation.Animator;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.tellaren.rndradio.R;
import com.tellaren.rndradio.beans.PlaylistBean;
import com.tellaren.rndradio.context.MyContextWrapper;
import com.tellaren.rndradio.custom.views.Background;
import com.tellaren.rndradio.handlers.ExceptionHandler;
import com.tellaren.rndradio.handlers.SqliteExceptionHandler;
import com.tellaren.rndradio.handlers.preferences.ThemeHandler;
import com.tellaren.rndradio.playlist.handlers.PlaylistMainPageHandler;
import com.tellaren.rndradio.playlist.handlers.PlaylistSearchHandler;
import com.tellaren.rndradio.singletons.CrossApplicationReferencesSingleton;
import com.tellaren.rndradio.singletons.images.DefaultBlurredBitmapSingleton;

public class PlaylistActivity extends AppCompatActivity {

    private static final int ANIMATION_TIME = 250;
    /**
     * Paired by index with both id arrays: -1 slides the app bar up and +1 slides the second view
     * down.
     */
    private static final int [] ANIMATION_DIRECTIONS = new int[] {-1, 1};
    /**
     * Chosen when isShouldCloseActivity is false, so the list body is the view that slides down.
     */
    private static final int[] OBJECT_TO_ANIMATE_IDS = new int [] {R.id.appBarLayout, R.id.playlistBodyWrapper};
    /**
     * Chosen when isShouldCloseActivity is true, so the playlist info wrapper slides down instead
     * of the body.
     */
    private static final int[] OBJECT_TO_ANIMATE_IDS_2 = new int [] {R.id.appBarLayout, R.id.playlistInfoWrapper};


    /**
     * Constructed with the activity but usable only after initialize(this) in onCreate.
     */
    private final PlaylistMainPageHandler playlistMainPageHandler = new PlaylistMainPageHandler();

    private final PlaylistSearchHandler playlistSearchHandler = new PlaylistSearchHandler();

    /**
     * True only when a playlistBean from the intent was cast and shown without error; back then
     * skips the handler and closes right away.
     */
    private boolean isFromHome = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.playlist_activity_layout);

        CrossApplicationReferencesSingleton.getInstance().setPlaylistActivity(this);

        if (Build.VERSION.SDK_INT >= 21) {

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(ThemeHandler.getPrimaryDarkerColor(getApplicationContext()));

        }


        Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler()
        {
            public void uncaughtException(Thread thread, final Throwable e)
            {

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The SQLite-specific check runs before the generic report, on the same
                        // background thread, and before the process is killed.
                        SqliteExceptionHandler.checkNoColumnException(getApplicationContext(), e);

                        ExceptionHandler.saveAndSendException(getApplicationContext(), e);
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(1);
                    }
                }).start();


            }
        };
        Thread.setDefaultUncaughtExceptionHandler(handler);


        final Background background =  findViewById(R.id.backgroundImage);

        background.post(new Runnable() {
            @Override
            public void run() {

                background.setImage(getApplicationContext(), DefaultBlurredBitmapSingleton.getInstance(getApplicationContext()).getBitmap());
                background.invalidate();

            }
        });

        Toolbar myToolbar =  findViewById(R.id.my_toolbar);

        myToolbar.setTitle(R.string.playlists);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        playlistMainPageHandler.initialize(this);

        // The order matters, because the search handler takes the main page handler, which must
        // already be initialized.
        playlistSearchHandler.initialize(this, playlistMainPageHandler);

        playlistMainPageHandler.showAllPlaylists();

        if(getIntent().hasExtra("playlistBean")) {
            try{
                // If the cast fails, isFromHome is never set and the screen stays on all
                // playlists.
                PlaylistBean playlistBean = (PlaylistBean) getIntent().getSerializableExtra("playlistBean");

                isFromHome = true;

                playlistMainPageHandler.showPlaylistInfo(playlistBean, false);

            }catch (Exception e) {
                // Reset here because showPlaylistInfo may throw after isFromHome has already been
                // set to true.
                isFromHome = false;
            }

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(android.R.id.home == id) {
            this.onBackPressed();
        }
        // Returns true for every item, so no item falls through to the superclass.
        return true;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        playlistSearchHandler.configureSearchView(menu);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onStop() {
        super.onStop();

        CrossApplicationReferencesSingleton.getInstance().setPlaylistActivity(null);
        CrossApplicationReferencesSingleton.getInstance().setPlayPlaylistView(null);

        // Finishing in onStop removes the screen whenever it is left, instead of keeping it on the
        // back stack.
        finish();
    }


    @Override
    public void onBackPressed() {

        // Closes with an animation when opened from home or when the handler did not consume the back press
        if(isFromHome == true || playlistMainPageHandler.manageBackButton()==false) {

            int height;

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            height = metrics.heightPixels;

            int[] objects;

            if (playlistMainPageHandler.isShouldCloseActivity() == false) {
                objects = OBJECT_TO_ANIMATE_IDS;
            } else {
                objects = OBJECT_TO_ANIMATE_IDS_2;
            }

            if (playlistMainPageHandler.isShouldCloseActivity() == true) {
                // When closing while the info view is showing, the list body is hidden so it is
                // not left on screen while the info wrapper slides away.
                if(findViewById(R.id.playlistInfoWrapper).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.playlistBodyWrapper).setVisibility(View.GONE);
                }
            }

            for (int i = 0; i < objects.length; i++) {

                View objectToAnimate = findViewById(objects[i]);

                int direction = ANIMATION_DIRECTIONS[i];

                final int animationIndex = i;

                // The slide is relative; with a height of 1920 the app bar moves by -1920 and the
                // second view by +1920 over 250 ms.
                ViewPropertyAnimator animator = objectToAnimate.animate().translationYBy(direction * height).setDuration(ANIMATION_TIME);

                animator.setInterpolator(new AccelerateInterpolator());

                animator.setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                        overridePendingTransition(0, R.anim.activity_fade);

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Only the app bar's listener (index 0) navigates back, so the back
                        // navigation runs once. If it throws, the transition reset is skipped.
                        if (animationIndex == 0) {


                            try {
                                PlaylistActivity.super.onBackPressed();

                                overridePendingTransition(0, 0);
                            } catch (Exception e) {
                            }


                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });

                animator.start();
            }

            // Fades the coordinator layout in parallel with the slides, over the same duration.
            ViewPropertyAnimator animator3 = findViewById(R.id.coordinatorLayout).animate().alpha(0).setDuration(ANIMATION_TIME);

            animator3.setInterpolator(new AccelerateInterpolator());

            animator3.start();

        }

    }

    public void expandeSearchView() {
        playlistSearchHandler.expandeSearchView();
    }


    @Override
    protected void attachBaseContext(Context newBase) {

        if (Build.VERSION.SDK_INT >= 26) {
            super.attachBaseContext(MyContextWrapper.wrap(newBase));
        } else {
            super.attachBaseContext(newBase);
        }

    }

    /**
     * The super call is left out, so the base classes write no view or fragment state into
     * outState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }
}
