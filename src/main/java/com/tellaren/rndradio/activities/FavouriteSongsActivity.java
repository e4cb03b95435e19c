/*
 * Shows the favourite songs screen. onCreate registers the activity in the shared references
 * singleton, installs a process-wide crash handler, paints a blurred background and a themed
 * toolbar, and starts loading the favourite list through FavouriteListHandler on a background
 * thread. The same handler configures the search view each time the options menu is prepared. Both
 * back paths, the hardware key and the toolbar home arrow, run a slide-and-fade exit animation and
 * call the platform back navigation only when it ends. onStop clears the singleton references and
 * finishes, so the screen is not kept once it stops being visible.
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
import com.tellaren.rndradio.context.MyContextWrapper;
import com.tellaren.rndradio.custom.views.Background;
import com.tellaren.rndradio.favourites.handlers.FavouriteListHandler;
import com.tellaren.rndradio.handlers.ExceptionHandler;
import com.tellaren.rndradio.handlers.preferences.ThemeHandler;
import com.tellaren.rndradio.singletons.CrossApplicationReferencesSingleton;
import com.tellaren.rndradio.singletons.images.DefaultBlurredBitmapSingleton;

public class FavouriteSongsActivity extends AppCompatActivity{

    /**
     * Duration in milliseconds shared by every exit animation, so the slides and fades finish
     * together.
     */
    public static final int ANIMATION_TIME = 250;
    /**
     * Paired by index with OBJECT_TO_ANIMATE_IDS: -1 moves the app bar up by the screen height and
     * +1 moves the body down.
     */
    private static final int [] ANIMATION_DIRECTIONS = new int[] {-1, 1};
    /**
     * Index 0 must stay the view whose animation end triggers the real back navigation in
     * onBackPressed.
     */
    private static final int[] OBJECT_TO_ANIMATE_IDS = new int [] {R.id.appBarLayout, R.id.favouriteBodyWrapper};



    /**
     * Set in onCreate; onPrepareOptionsMenu dereferences it, so it relies on onCreate having run
     * first.
     */
    private FavouriteListHandler favouriteListHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.favourite_songs_layout);

        // Registered here and cleared in onStop, so the singleton holds this activity only between
        // those two callbacks.
        CrossApplicationReferencesSingleton.getInstance().setFavouriteSongsActivity(this);

        Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler()
        {
            public void uncaughtException(Thread thread, final Throwable e)
            {

                // The report is sent from a fresh thread, and then the process is killed and the
                // VM exited, so the app does not continue after an uncaught exception.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        ExceptionHandler.saveAndSendException(getApplicationContext(), e);
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(1);

                    }
                }).start();

            }
        };
        // This is process-wide and replaces any default handler set before, including one
        // installed by another activity's onCreate.
        Thread.setDefaultUncaughtExceptionHandler(handler);


        final Background background =  findViewById(R.id.backgroundImage);

        // Posting defers setting the image until the view's queue runs the task, after this
        // onCreate has returned.
        background.post(new Runnable() {
            @Override
            public void run() {

                background.setImage(getApplicationContext(), DefaultBlurredBitmapSingleton.getInstance(getApplicationContext()).getBitmap());
                background.invalidate();

            }
        });

        Toolbar myToolbar =  findViewById(R.id.my_toolbar);

        myToolbar.setTitle(R.string.favouritesString);
        setSupportActionBar(myToolbar);
        // getSupportActionBar is non-null here because setSupportActionBar was just called.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        myToolbar.setBackgroundColor(ThemeHandler.getPrimaryColor(getApplicationContext()));
        findViewById(R.id.appBarLayout).setBackgroundColor(ThemeHandler.getPrimaryColor(getApplicationContext()));


        // The translucent flag is cleared because a colour set with setStatusBarColor does not
        // show while the status bar is translucent, and that method exists only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(ThemeHandler.getPrimaryDarkerColor(getApplicationContext()));
        }


        favouriteListHandler = new FavouriteListHandler(this);


        // Loading runs off the UI thread, so onCreate returns without waiting for the list.
        new Thread(new Runnable() {
            @Override
            public void run() {
                favouriteListHandler.loadFavouriteSongList();
            }
        }).start();


    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(android.R.id.home == id) {
            this.onBackPressed();
        }
        // Returns true for every item, so no menu item reaches the superclass handler.
        return true;
    }


    @Override
    public void onBackPressed() {

        int height;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The full screen height is used as the slide distance, so each view ends completely off
        // screen.
        height = metrics.heightPixels;


        // Slides the app bar up and the body down, then closes the activity
        for (int i = 0; i < OBJECT_TO_ANIMATE_IDS.length; i++) {

            View objectToAnimate = findViewById(OBJECT_TO_ANIMATE_IDS[i]);

            int direction = ANIMATION_DIRECTIONS[i];

            final int animationIndex = i;

            // translationYBy is relative to the current offset; with a height of 1920 the app bar
            // moves by -1920 and the body by +1920 over 250 ms.
            ViewPropertyAnimator animator = objectToAnimate.animate().translationYBy(direction * height).setDuration(ANIMATION_TIME);

            animator.setInterpolator(new AccelerateInterpolator());

            animator.setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                    // Sets the fade as the exit transition for the finish that follows.
                    overridePendingTransition(0, R.anim.activity_fade);

                }
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Both listeners get this callback, but only index 0 (the app bar) navigates
                    // back, so super.onBackPressed runs once.
                    if (animationIndex == 0) {
                        try{
                            FavouriteSongsActivity.super.onBackPressed();
                        }catch (Exception e) {
                        }

                        overridePendingTransition(0, 0);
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

        // The coordinator layout and the fixed play-all header fade to transparent in parallel,
        // using the same duration.
        ViewPropertyAnimator animator2 = findViewById(R.id.coordinatorLayout).animate().alpha(0).setDuration(ANIMATION_TIME);

        animator2.setInterpolator(new AccelerateInterpolator());

        animator2.start();


        ViewPropertyAnimator animator3 = findViewById(R.id.playall_fixed_header_view).animate().alpha(0).setDuration(ANIMATION_TIME);

        animator3.setInterpolator(new AccelerateInterpolator());

        animator3.start();


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Runs on each menu preparation, on the items inflated from R.menu.main in
        // onCreateOptionsMenu.
        favouriteListHandler.configureSearchView(menu);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Both references are cleared, so the singleton no longer points at this screen or its
        // play-shuffle view after it stops.
        CrossApplicationReferencesSingleton.getInstance().setFavouriteSongsActivity(null);
        CrossApplicationReferencesSingleton.getInstance().setPlayShufflyFavouritesView(null);

        // Because it finishes in onStop, leaving the screen (for example by going home) destroys
        // it instead of keeping it on the back stack.
        finish();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void attachBaseContext(Context newBase) {

        // The wrapped context is used only on API 26 and later; older versions get the base
        // context unchanged.
        if (Build.VERSION.SDK_INT >= 26) {
            super.attachBaseContext(MyContextWrapper.wrap(newBase));
        } else {
            super.attachBaseContext(newBase);
        }

    }


}
