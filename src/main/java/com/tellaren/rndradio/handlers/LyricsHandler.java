/*
 * Shows fetched lyrics and swaps the main screen for them with a slide or fade animation.
 * showLyrics fills the lyrics title, logo, text and footer, then posts animateToLyrics, which
 * moves the app bar up and the drawer layout down off screen and reveals the lyrics wrapper.
 * hideLyricsView plays the reverse motion, and each finished animation calls onMainViewsBack. That
 * method hides the wrapper again, restores the cover shadow and the app bar color, and clears the
 * player handler's back-handling flag. Below Ice Cream Sandwich the views fade through the
 * nineoldandroids animator instead of being translated.
 */
package com.tellaren.rndradio.handlers;

import android.animation.Animator;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.beans.LyricsBean;
import com.tellaren.rndradio.common.utilities.CommonVariables;
import com.tellaren.rndradio.common.utilities.StringUtilities;
import com.tellaren.rndradio.handlers.preferences.ThemeHandler;
import com.tellaren.rndradio.singletons.TypefaceSingleton;
import com.nineoldandroids.animation.ObjectAnimator;

/**
 * Class that handles the view of the lyrics.
 */
class LyricsHandler {

    private final MainActivity mainActivity;

    /**
     * Full display height in pixels, so a view translated by it ends fully off screen. It is
     * measured once in the constructor and kept in a final field, so a later rotation or resize
     * does not change it.
     */
    private final int slideDistance;

    private static final int LYRICS_VIEW_ANIMATION_TIME = 400;

    /**
     * Vertical sign for the entry of OBJECT_TO_ANIMATE_IDS at the same index: -1 sends the app bar
     * upward and 1 sends the drawer layout downward. Both arrays must keep the same length and
     * order, since both loops index them together.
     */
    private static final int [] ANIMATION_DIRECTIONS = new int[]{-1, 1};

    private static final int[] OBJECT_TO_ANIMATE_IDS = new int[] {
            R.id.appBarLayout,
            R.id.drawer_layout
    };

    LyricsHandler(MainActivity mainActivity) {
        this.mainActivity = mainActivity;

        // Variable for animations.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        mainActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        slideDistance = displayMetrics.heightPixels;
    }

    /**
     * Shows the lyrics remotely fetched.
     * @param lyricsBean The lyrics bean.
     */
    void showLyrics(final LyricsBean lyricsBean) {

        // Filling the lyrics TextView with the fetched lyrics.
        TextView lyricsTextView = mainActivity.findViewById(R.id.lyricsTextView);

        // Setting the lyrics font.
        lyricsTextView.setTypeface(TypefaceSingleton.getInstance(mainActivity.getApplicationContext()
                .getAssets()).getNotBoldTypegace());

        lyricsTextView.setText(lyricsBean.getLyrics());

        // Setting a better title for the lyrics.
        TextView lyricsTitle = mainActivity.findViewById(R.id.lyricsTitle);
        // The lyricsTitle string carries an @lyricsSource@ placeholder that is replaced with the
        // formatted source name; the footer below uses the same placeholder.
        lyricsTitle.setText(mainActivity.getString(R.string.lyricsTitle)
                .replace("@lyricsSource@", lyricsBean.getLyricsSource().getFormattedSource()));

        Integer lyricsIconId = lyricsBean.getLyricsSource().getIconId();
        ImageView lyricsLogo = mainActivity.findViewById(R.id.lyricsLogo);
        // A source with no icon hides the logo as GONE, so it takes no space and the previous
        // source's image cannot stay on screen.
        if (lyricsIconId == null) {
            lyricsLogo.setVisibility(View.GONE);
        } else {
            lyricsLogo.setVisibility(View.VISIBLE);
            lyricsLogo.setImageResource(lyricsIconId);
        }

        // Styling the lyrics footer..
        final TextView footerView = mainActivity.findViewById(R.id.lyricsFooter);
        // LinkMovementMethod lets link spans in the footer respond, and fromHtml turns the footer
        // string into styled text after the placeholder is replaced.
        footerView.setMovementMethod(LinkMovementMethod.getInstance());
        footerView.setTextColor(Color.WHITE);
        footerView.setText(
                StringUtilities.fromHtml(
                        mainActivity.getString(R.string.lyricsFooter)
                                .replace("@lyricsSource@",
                                        lyricsBean.getLyricsSource().getFormattedSource())
                )
        );
        footerView.setClickable(true);
        footerView.setOnTouchListener(new View.OnTouchListener() {
            /**
             * Handling click events.
             * @param view The current view.
             * @param motionEvent The motion event.
             * @return Always true.
             */
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The footer text is red while the finger is down, and any other action, including
                // moves and cancels, turns it back to white. Only ACTION_UP opens the lyrics link,
                // and returning true consumes each touch event.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    footerView.setTextColor(Color.RED);
                } else {
                    footerView.setTextColor(Color.WHITE);
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        Intent callBrowser = new Intent("android.intent.action.VIEW",
                                Uri.parse(lyricsBean.getLyricsLink()));
                        // The browser intent is started only when isIntentValid accepts it, so
                        // otherwise the tap has no effect.
                        if (CommonVariables.isIntentValid(callBrowser,
                                mainActivity.getApplicationContext())) {
                            mainActivity.startActivity(callBrowser);
                        }
                    }
                }
                footerView.invalidate();
                return true;
            }
        });

        // Posting runs the scroll reset and the animation later on the UI thread, after the views
        // updated above can lay out. scrollTo(0, 0) then starts the new lyrics at the top.
        footerView.post(new Runnable() {
            @Override
            public void run() {
                mainActivity.findViewById(R.id.lyricsScrollview).scrollTo(0, 0);
                animateToLyrics();
            }
        });
    }

    /**
     * Animates the app to the lyrics view.
     */
    private void animateToLyrics() {

        // The cover shadow is hidden before the main views leave, and onMainViewsBack shows it
        // again.
        mainActivity.findViewById(R.id.coverShadowView).setVisibility(View.INVISIBLE);

        // Moving the main container views off screen.
        for (int i = 0; i < OBJECT_TO_ANIMATE_IDS.length; i++) {

            int animationFactor = ANIMATION_DIRECTIONS[i];

            final View view = mainActivity.findViewById(OBJECT_TO_ANIMATE_IDS[i]);
            if (Build.VERSION.SDK_INT >=
                    Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // translationYBy is relative to the current translation. For example, on a
                // 1920-pixel-high display the app bar moves by 1920 × -1 = -1920 and the drawer
                // layout by +1920.
                ViewPropertyAnimator animator = view.animate()
                        .translationYBy(slideDistance * animationFactor)
                        .setDuration(LYRICS_VIEW_ANIMATION_TIME);
                animator.setInterpolator(new AccelerateInterpolator());
                animator.setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        view.clearAnimation();
                        // Once the view is off screen it is made INVISIBLE, which keeps its layout
                        // space but stops it drawing and receiving touches.
                        view.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }

                });

                animator.start();
            } else {
                ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 0).setDuration(
                        LYRICS_VIEW_ANIMATION_TIME);
                animator.setInterpolator(new AccelerateInterpolator());
                animator.addListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(
                            com.nineoldandroids.animation.Animator animation) {
                        // On this path the app bar background becomes transparent when the fade
                        // starts, and onMainViewsBack repaints it with the theme's primary color.
                        mainActivity.findViewById(R.id.appBarLayout)
                                .setBackgroundColor(Color.TRANSPARENT);
                    }

                    @Override
                    public void onAnimationEnd(
                            com.nineoldandroids.animation.Animator animation) {
                        view.clearAnimation();
                        // The fallback path fades to zero alpha without moving anything, so
                        // hideLyricsView fades these views back in instead of translating them.
                        view.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(
                            com.nineoldandroids.animation.Animator animation) {
                    }

                });
                animator.start();
            }
        }
        // The wrapper is shown at once, while the main views are still animating out. The string
        // tag records its state as visible.
        mainActivity.findViewById(R.id.lyricsWrapper).setVisibility(View.VISIBLE);
        mainActivity.findViewById(R.id.lyricsWrapper).setTag("visible");
    }

    /**
     * Hides the lyrics view.
     * @param playerHandler The player handler object.
     */
    void hideLyricsView(final PlayerHandler playerHandler) {

        for (int i = 0, objectToAnimateIdsLength = OBJECT_TO_ANIMATE_IDS.length;
             i < objectToAnimateIdsLength;
             i++) {

            int animationFactor = ANIMATION_DIRECTIONS[i];

            final View view = mainActivity.findViewById(OBJECT_TO_ANIMATE_IDS[i]);
            // Each view is made visible before it animates back, because the outgoing animation
            // left it INVISIBLE or GONE.
            view.setVisibility(View.VISIBLE);

            // Below Ice Cream Sandwich the view fades back to full alpha, and continue skips the
            // translation path for that view.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                ObjectAnimator fadeIn = ObjectAnimator.ofFloat(view, "alpha", 1).setDuration(
                        LYRICS_VIEW_ANIMATION_TIME);
                fadeIn.setInterpolator(new DecelerateInterpolator());
                fadeIn.addListener(new com.nineoldandroids.animation.AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
                        onMainViewsBack(playerHandler);
                    }
                });
                fadeIn.start();
                continue;
            }

            // Negating the factor reverses the outgoing move. With a 1920-pixel height the app bar
            // moves by +1920 and the drawer layout by -1920, back to the position animateToLyrics
            // moved them from.
            ViewPropertyAnimator animator = view.animate().translationYBy(
                    -slideDistance * animationFactor).setDuration(LYRICS_VIEW_ANIMATION_TIME);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // This listener is attached to each of the two animated views, so
                    // onMainViewsBack runs once per finished animation, which is twice per hide.
                    onMainViewsBack(playerHandler);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }

            });
            animator.start();
        }
    }

    /**
     * Hides the lyrics again once a main view is back in place.
     */
    private void onMainViewsBack(PlayerHandler playerHandler) {
        // Returns the screen to its non-lyrics state: the shadow is shown, the lyrics wrapper is
        // hidden and tagged invisible, the app bar gets the theme's primary color, and the player
        // handler is told it is no longer handling back. Each step sets a fixed value, so running
        // it again for the second view leaves the views in the same state.
        mainActivity.findViewById(R.id.coverShadowView).setVisibility(View.VISIBLE);
        mainActivity.findViewById(R.id.lyricsWrapper).setVisibility(View.INVISIBLE);
        mainActivity.findViewById(R.id.lyricsWrapper).setTag("invisible");
        mainActivity.findViewById(R.id.appBarLayout).setBackgroundColor(
                ThemeHandler.getPrimaryColor(mainActivity.getApplicationContext()));
        playerHandler.setHandlingBack(false);
    }

}
