/*
 * Shows details for a song or artist. onCreate builds a ToolbarHandler, hands it to a new
 * InformationHandler, initializes the toolbar, then downloads the song info on a background
 * thread. The activity registers itself in CrossApplicationReferencesSingleton when created. In
 * onStop it clears that reference and several other shared ones, then finishes itself. Back
 * navigation first plays its own exit animation: the app bar and scroll view slide off screen in
 * opposite directions while the whole layout fades out, and only then does the real back action
 * run. It also installs a process-wide crash handler that saves and sends the exception before
 * killing the process.
 */
package com.tellaren.rndradio.activities;

import android.animation.Animator;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;

import androidx.appcompat.app.AppCompatActivity;

import com.tellaren.rndradio.R;
import com.tellaren.rndradio.context.MyContextWrapper;
import com.tellaren.rndradio.handlers.ExceptionHandler;
import com.tellaren.rndradio.singletons.CrossApplicationReferencesSingleton;
import com.tellaren.rndradio.songinfo.handlers.InformationHandler;
import com.tellaren.rndradio.songinfo.handlers.ToolbarHandler;

public class SongInfoActivity extends AppCompatActivity {
    /**
     * Intent extra key for a vertical start position; FavouriteSongsAdapter stores half the screen
     * height under it.
     */
    public static final String ARG_DRAWING_START_LOCATION = "arg_drawing_start_location";

    private static final int ANIMATION_TIME = 250;
    /**
     * Paired by index with OBJECT_TO_ANIMATE_IDS: -1 sends the app bar up and +1 sends the scroll
     * view down, so both arrays must keep the same length and order.
     */
    private static final int[] ANIMATION_DIRECTIONS = {-1, 1};
    private static final int[] OBJECT_TO_ANIMATE_IDS = {
            R.id.app_bar_layout, R.id.scroll
    };

    private InformationHandler songInfoShowerHandler;
    private ToolbarHandler toolbarHandler;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The activity is registered before any handler is built, and onStop clears this
        // registration again.
        CrossApplicationReferencesSingleton.getInstance().setSongInfoActivity(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.song_info_layout);

        // This replaces the default handler for every thread in the process, not only for threads
        // started by this activity.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, final Throwable e) {
                // save and report the exception, then terminate the process
                new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                // Reporting runs on the new thread. killProcess then ends the
                                // process, and System.exit is a second way out in case the process
                                // is still alive.
                                ExceptionHandler.saveAndSendException(getApplicationContext(), e);

                                android.os.Process.killProcess(android.os.Process.myPid());
                                System.exit(1);
                            }
                        }
                ).start();
            }
        });

        toolbarHandler = new ToolbarHandler(this);
        // If the constructor throws, the field stays null. getSongInfoShowerHandler then returns
        // null, and the downloadSongInfo call below throws inside its own try and is ignored.
        try {
            songInfoShowerHandler = new InformationHandler(this, toolbarHandler);
        } catch (Exception e) {
            // nothing to do here, avoid crash
        }
        // initialize is called only after InformationHandler has received the toolbarHandler.
        toolbarHandler.initialize();

        // The download runs off the main thread so the UI is not blocked while song info is
        // fetched.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    songInfoShowerHandler.downloadSongInfo();
                } catch (Exception e) {
                    // nothing to do here, avoid crash
                }
            }
        }).start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar Up arrow goes through the same animated back path. The method returns true
        // for every item, so it reports each selection as handled.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A NullPointerException thrown while dispatching is absorbed, and the event is reported
        // as not handled.
        try {
            return super.dispatchTouchEvent(ev);
        } catch (NullPointerException e) {
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Each view moves by the full display height. On a 1920-pixel-high display the app bar
        // moves by -1920 and the scroll view by +1920, which puts both entirely off screen.
        int distanceToMove = metrics.heightPixels;

        findViewById(R.id.shadow_prelollipop).setVisibility(View.INVISIBLE);

        for (int i = 0; i < OBJECT_TO_ANIMATE_IDS.length; i++) {
            final int listenerIndex = i;

            View toAnimate = findViewById(OBJECT_TO_ANIMATE_IDS[i]);

            ViewPropertyAnimator viewPropertyAnimator = toAnimate.animate().translationYBy(distanceToMove * ANIMATION_DIRECTIONS[i]).setDuration(ANIMATION_TIME);
            viewPropertyAnimator.setInterpolator(new AccelerateInterpolator());
            viewPropertyAnimator.setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Both animators set the fade exit transition when they start; the system
                    // applies it when the activity actually finishes.
                    SongInfoActivity.this.overridePendingTransition(0, R.anim.activity_fade);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Only the app bar's animator (index 0) finishes the activity. Both animators
                    // have the same 250 ms duration, and without this check the base back action
                    // would run twice.
                    if(listenerIndex == 0) {
                        try {
                            SongInfoActivity.super.onBackPressed();
                            // This clears any further system transition after the custom
                            // slide-and-fade has already played.
                            SongInfoActivity.this.overridePendingTransition(0, 0);
                        } catch(Exception e) {
                            // ignore failures while finishing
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
            viewPropertyAnimator.start();
        }
        // The coordinator layout fades to fully transparent over the same 250 ms, running
        // alongside the two slides.
        ViewPropertyAnimator viewPropertyAnimator = findViewById(R.id.coordinatorLayout).animate().alpha(0.0f).setDuration(ANIMATION_TIME);
        viewPropertyAnimator.setInterpolator(new AccelerateInterpolator());
        viewPropertyAnimator.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The search view is configured every time the menu is prepared, not only when it is first
        // inflated.
        toolbarHandler.configureSearchView(menu);

        return super.onPrepareOptionsMenu(menu);
    }

    public InformationHandler getSongInfoShowerHandler() {
        return songInfoShowerHandler;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // After this, the singleton no longer points at this activity or its views once it is
        // stopped.
        CrossApplicationReferencesSingleton.getInstance().setViewBehavior(null);
        CrossApplicationReferencesSingleton.getInstance().setSongInfoActivity(null);
        CrossApplicationReferencesSingleton.getInstance().setFabHandler(null);
        CrossApplicationReferencesSingleton.getInstance().setHeaderView(null);
        CrossApplicationReferencesSingleton.getInstance().setCustomFabBehavior(null);


        // Calling finish in onStop means leaving this screen in any way ends it, so it never waits
        // in the back stack.
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped only on API 26 and later; older versions get it unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            super.attachBaseContext(MyContextWrapper.wrap(newBase));
        } else {
            super.attachBaseContext(newBase);
        }
    }
}
