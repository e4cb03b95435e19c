/*
 * Runs the collapsing header of the song information screen. It binds the toolbar and floating
 * header views, and as the app bar scrolls it fades the header image out and a darkened background
 * copy in. It loads the header image from the intent bitmap or, through Glide, from a URL, and
 * paints the toolbar and status bar from the image's dominant color. It also wires the search menu
 * item. initialize() looks up the views every other method uses, so it has to run first. The
 * scroll listener and the search expand/collapse listeners share imageAlpha, toolbarPercentage and
 * searchViewExpanded.
 */
package com.tellaren.rndradio.songinfo.handlers;

import android.app.SearchManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.SongInfoActivity;
import com.tellaren.rndradio.common.utilities.BitmapUtilities;
import com.tellaren.rndradio.custom.views.Background;
import com.tellaren.rndradio.custom.views.HeaderView;
import com.tellaren.rndradio.singletons.CrossApplicationReferencesSingleton;
import com.tellaren.rndradio.song.info.beans.SongInformationBean;
import com.google.android.material.appbar.AppBarLayout;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

public class ToolbarHandler {
    private final SongInfoActivity songInfoActivity;
    /**
     * Decoded once in the constructor and used as the fallback picture by
     * configureDefaultHeaderImage. configureTextAndImage decodes the same resource again instead
     * of reusing it.
     */
    private final Bitmap defaultImage;
    private HeaderView toolbarHeaderView;
    private HeaderView floatHeaderView;
    private Background backgroundImage;
    private ImageView headerImageView;
    private View songTitleBackground;

    /**
     * Counts scroll callbacks so that shoudInitializeProperties recomputes offset, total and
     * maxScroll only for the first ten. After that the values stay fixed.
     */
    private int initializeCounter = 0;
    /**
     * Derived from the app bar's total scroll range. For example, a range of 600 gives offset 300,
     * total 300 and maxScroll 600.
     */
    private int offset;
    private int total;
    private int maxScroll;

    /**
     * Last collapse fraction from the scroll listener, where 1 means fully collapsed. The search
     * collapse listener reads it to restore the toolbar header's visibility.
     */
    private float toolbarPercentage = 0;
    /**
     * Last alpha the scroll listener computed for the header image. Collapsing the search view
     * animates the image back to this value.
     */
    private float imageAlpha = 0;
    /**
     * While true, the scroll listener leaves all alphas alone so the search dimming is not
     * overwritten. It is cleared only when the collapse fade finishes.
     */
    private boolean searchViewExpanded = false;
    private boolean animateToolbar = false;

    private static final float IMAGE_VIEW_MIN_ALPHA = 0.2f;
    private static final int SEARCH_VIEW_ANIMATION_TIME = 250;
    private static final int MAX_BACKGROUND_IMAGE_HEIGHT = 256;
    private static final int SCOLLING_BAR_OFFSET_FACTOR = 2;
    private static final int FADE_TIME = 200;

    /**
     * URL of the last requested header image. An empty string means the default image is showing,
     * and isHeaderImageNotSet reports exactly that.
     */
    private String oldImageUrl = "";

    private boolean isLandscapeView = false;

    /**
     * Only decodes the default image here, because the views are not looked up until initialize().
     */
    public ToolbarHandler(final SongInfoActivity songInfoActivity) {
        this.songInfoActivity = songInfoActivity;
        this.defaultImage = BitmapFactory.decodeResource(songInfoActivity.getResources(), R.drawable.microphone);
    }

    public void initialize() {
        toolbarHeaderView = this.songInfoActivity.findViewById(R.id.toolbar_header_view);
        floatHeaderView = this.songInfoActivity.findViewById(R.id.float_header_view);
        backgroundImage = this.songInfoActivity.findViewById(R.id.songInfoBackgroundImage);

        // Publishes the floating header through the singleton so code outside this class can reach
        // the same view.
        CrossApplicationReferencesSingleton.getInstance().setHeaderView(floatHeaderView);
        headerImageView = this.songInfoActivity.findViewById(R.id.image);
        songTitleBackground = this.songInfoActivity.findViewById(R.id.song_title_background);

        final Toolbar toolbar = songInfoActivity.findViewById(R.id.toolbar);

        // Clears the toolbar's own title and subtitle, since the header views draw the song text
        // instead.
        toolbar.setTitle("");
        toolbar.setSubtitle("");
        this.songInfoActivity.setSupportActionBar(toolbar);
        ActionBar actionBar = this.songInfoActivity.getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        this.songInfoActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        AppBarLayout appBarLayout = this.songInfoActivity.findViewById(R.id.app_bar_layout);
        // The offset i is 0 when the bar is fully expanded and grows negative down to minus the
        // total scroll range when it is fully collapsed.
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
                shoudInitializeProperties(appBarLayout);

                // Worked example with range 600, offset 300 and total 300. At i=0, (300+300)/300=2
                // is clamped to 1. At i=-300 the result is still 1. At i=-450, extraOffset is
                // -150, giving 0.5. At i=-600 it reaches 0. So the image stays opaque for the
                // first half of the scroll and then fades linearly while the background fades in.
                int extraOffset = offset + i;

                Float alpha = Math.min(
                        Math.max(
                                ((float) total + extraOffset) / total, 0
                        ), 1
                );

                imageAlpha = alpha;

                if (!searchViewExpanded) {
                    headerImageView.setAlpha(alpha);
                    songTitleBackground.setAlpha(alpha);
                    backgroundImage.setAlpha(1 - alpha);
                }

                // Fraction collapsed, from 0 to 1. If maxScroll is 0, then 0/0f is NaN, neither
                // branch below matches, and visibility is left as it was.
                float percentage = (Math.abs(i)) / (float) (maxScroll);

                // The compact toolbar header is shown only when the bar is fully collapsed and
                // hidden at every other position.
                if (percentage == 1) {
                    toolbarHeaderView.setVisibility(View.VISIBLE);
                    if (animateToolbar) {
                        appBarLayout.setExpanded(true, true);
                        animateToolbar = false;
                    }
                } else if (percentage < 1) {
                    toolbarHeaderView.setVisibility(View.GONE);
                }

                toolbarPercentage = percentage;
            }
        });

        // Made visible first so that it gets laid out and the posted runnable can read its real
        // left position.
        toolbarHeaderView.setVisibility(View.VISIBLE);
        // We need to obtain the position of the toolbar title
        toolbarHeaderView.post(new Runnable() {
            @Override
            public void run() {
                // getLeft is measured relative to the parent. The singleton keeps it as the
                // title's left margin for other views to align with.
                int toolbarTitleLeft = toolbarHeaderView.getLeft();
                CrossApplicationReferencesSingleton.getInstance().setTitleLeftMargin(toolbarTitleLeft);
                // We only need the view for getting the position
                toolbarHeaderView.setVisibility(View.GONE);
            }
        });

        DisplayMetrics displaymetrics = new DisplayMetrics();
        this.songInfoActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // The screen counts as landscape when its width exceeds its height. In that case the
        // header image is fit-centered so the whole picture stays visible.
        boolean isLandsacpeView = displaymetrics.widthPixels > displaymetrics.heightPixels;

        this.isLandscapeView = isLandsacpeView;

        if (isLandscapeView) {
            this.headerImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        configureTextAndImage();
    }

    /**
     * Called on every offset change, but recomputes the scroll-derived values only until
     * initializeCounter reaches 10. The offset is half the range, using integer division.
     */
    private void shoudInitializeProperties(AppBarLayout appBarLayout) {
        if (this.initializeCounter < 10) {
            offset = (int) (appBarLayout.getTotalScrollRange() / SCOLLING_BAR_OFFSET_FACTOR);
            total = appBarLayout.getTotalScrollRange() - offset;
            maxScroll = appBarLayout.getTotalScrollRange();
            ++this.initializeCounter;
        }
    }

    /**
     * Reads the intent extras "song", "artist", "image" and "imageUrl". Any exception in either
     * part is swallowed, which leaves that part unconfigured.
     */
    private void configureTextAndImage() {
        // Configure first the texts
        try {
            String song = songInfoActivity.getIntent().getStringExtra("song");
            String artist = songInfoActivity.getIntent().getStringExtra("artist");

            // When the song is missing or empty, the artist becomes the title and the subtitle is
            // empty.
            if (song != null && !song.equals("")) {
                setText(song, artist, false);
            } else {
                setText(artist, "", false);
            }
        } catch (Exception e) {
            // Do nothing right now
        }

        // Now fix the image
        try {
            final ImageView imageView = this.songInfoActivity.findViewById(R.id.image);
            Bitmap bitmap = this.songInfoActivity.getIntent().getParcelableExtra("image");
            // No image was passed, so try to download one later
            final boolean toDownload;
            // With no bitmap passed, the microphone placeholder is shown and a download is
            // flagged. The blurred background is built only for a real bitmap, with the delayed
            // start.
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(this.songInfoActivity.getResources(), R.drawable.microphone);
                toDownload = true;
            } else {
                toDownload = false;
                setBackgroundImage(bitmap, true);
            }
            // The dominant color of whichever bitmap is shown paints the collapsing toolbar, and
            // setStatusBarColor uses a darker shade of it.
            final int dominantColor = BitmapUtilities.getDominantColor(bitmap);
            this.songInfoActivity.findViewById(
                    R.id.collapsing_toolbar)
                    .setBackgroundColor(dominantColor);
            setStatusBarColor(dominantColor);
            imageView.setImageBitmap(bitmap);
            DisplayMetrics display = new DisplayMetrics();
            this.songInfoActivity.getWindowManager().getDefaultDisplay().getMetrics(display);
            boolean landscape = (display.widthPixels > display.heightPixels);

            final int targetHeight;

            // In portrait the image is square, with height equal to the screen width. In landscape
            // it takes three quarters of the screen height. For example, 1080x1920 gives 1080, and
            // 1920x1080 gives 810.
            if (landscape == false) {
                targetHeight = display.widthPixels;
            } else {
                targetHeight = display.heightPixels * 3 / 4;
            }

            // Posted so the layout params exist and the resize happens after the view has been
            // attached and laid out.
            imageView.post(new Runnable() {
                @Override
                public void run() {
                    imageView.getLayoutParams().height = targetHeight;
                    imageView.requestLayout();

                    View songTitleBackground = songInfoActivity.findViewById(R.id.song_title_background);
                    // The title strip covers the bottom third of the image. With targetHeight 1080
                    // it is 360 tall, with a top margin of 720.
                    int height = targetHeight / 3;
                    songTitleBackground.getLayoutParams().height = height;
                    ((RelativeLayout.LayoutParams) songTitleBackground.getLayoutParams()).topMargin = targetHeight - height;

                    // The download starts only if no bitmap came with the intent and a URL extra
                    // exists. It runs on a new thread, and changeHeaderImage posts the Glide work
                    // back to the UI thread.
                    if (toDownload && ToolbarHandler.this.songInfoActivity.getIntent().hasExtra("imageUrl")) {
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String imageUrl = ToolbarHandler.this.songInfoActivity.getIntent().getStringExtra("imageUrl");
                                changeHeaderImage(imageUrl);
                            }
                        });
                        thread.start();
                    }
                }
            });
        } catch (Exception e) {
            // Do nothing right now
        }
    }

    /**
     * Without animation, both header views are rebound at once. With animation, the floating
     * header fades out over FADE_TIME, both views are rebound when the fade ends, and the floating
     * header fades back in. If the singleton holds a view behavior, the app bar is also expanded
     * and the behavior is asked to reposition the floating header against it.
     */
    public void setText(final String title, final String subtitle, boolean animate) {
        if (!animate) {
            toolbarHeaderView.bindTo(title, subtitle);
            floatHeaderView.bindTo(title, subtitle);
            toolbarHeaderView.invalidate();
            floatHeaderView.invalidate();
        } else {
            ObjectAnimator floatHeaderViewAnimator =
                    ObjectAnimator.ofFloat(floatHeaderView, "alpha", 1f, 0f).setDuration(FADE_TIME);
            floatHeaderViewAnimator.addListener(
                    new Animator.AnimatorListener() {

                        @Override
                        public void onAnimationStart(Animator arg0) {
                            // Do nothing
                        }

                        @Override
                        public void onAnimationRepeat(Animator arg0) {
                            // Do nothing
                        }

                        @Override
                        public void onAnimationEnd(Animator arg0) {
                            toolbarHeaderView.bindTo(title, subtitle);
                            floatHeaderView.bindTo(title, subtitle);
                            // Posted so that the invalidation and the fade-in run on a later UI
                            // pass, after the new text has been bound.
                            floatHeaderView.post(new Runnable() {
                                @Override
                                public void run() {
                                    toolbarHeaderView.invalidate();
                                    floatHeaderView.invalidate();

                                    ObjectAnimator floatHeaderViewAnimator =
                                            ObjectAnimator
                                                    .ofFloat(floatHeaderView, "alpha", 0f, 1f)
                                                    .setDuration(FADE_TIME);
                                    floatHeaderViewAnimator.start();
                                    if (CrossApplicationReferencesSingleton
                                            .getInstance().getViewBehavior() != null) {
                                        HeaderView mFlexibleSpaceImageView =
                                                songInfoActivity
                                                        .findViewById(R.id.float_header_view);
                                        AppBarLayout mToolbar = songInfoActivity
                                                .findViewById(R.id.app_bar_layout);
                                        mToolbar.setExpanded(true, true);
                                        // The behavior receives null as the parent and gets only
                                        // the floating header and the app bar.
                                        CrossApplicationReferencesSingleton.getInstance()
                                                .getViewBehavior()
                                                .onDependentViewChanged(null,
                                                        mFlexibleSpaceImageView,
                                                        mToolbar);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onAnimationCancel(Animator arg0) {
                            // Do nothing
                        }
                    }
            );
            floatHeaderViewAnimator.start();
        }
    }

    /**
     * Paints the coordinator background and, on API 21 and above, the status bar with the shade
     * returned by getDarkerColor for 40. The translucent-status flag is cleared because a
     * translucent status bar ignores setStatusBarColor.
     */
    private void setStatusBarColor(int color) {
        final int darkerColor = BitmapUtilities.getDarkerColor(color, 40);
        View coordinatorLayout = this.songInfoActivity.findViewById(R.id.coordinatorLayout);
        coordinatorLayout.setBackgroundColor(darkerColor);

        // Color status bar if api >= 21
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.songInfoActivity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(darkerColor);
        }
    }

    /**
     * A null or empty URL resets to the default image. A URL equal to the last one is ignored. Any
     * other URL is recorded and loaded by Glide on the UI thread, with the current drawable as
     * placeholder and a cross-fade. It may be called from a worker thread because all view work is
     * posted through runOnUiThread.
     */
    public void changeHeaderImage(final String imageUrl) {
        if (imageUrl != null && !imageUrl.equals("")) {
            if (!imageUrl.equals(oldImageUrl)) {
                try {
                    final ImageView imageView = songInfoActivity.findViewById(R.id.image);

                    // Recorded before loading so that repeated calls with the same URL do nothing
                    // while the load is pending. A failed load resets it through
                    // configureDefaultHeaderImage, so a later call with that URL tries again.
                    oldImageUrl = imageUrl;

                    this.songInfoActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final RequestBuilder<Drawable> builder = Glide
                                    .with(songInfoActivity.getApplicationContext())
                                    .load(imageUrl);

                            // Matches the scale type set in initialize(): fit-center in landscape,
                            // center-crop otherwise.
                            if (isLandscapeView) {
                                builder.apply(new RequestOptions().
                                        fitCenter().
                                        placeholder(imageView.getDrawable()));
                            } else {
                                builder.apply(new RequestOptions().
                                        centerCrop().
                                        placeholder(imageView.getDrawable()));
                            }
                            builder
                                    .transition(DrawableTransitionOptions.withCrossFade())
                                    .listener(new RequestListener<Drawable>() {
                                        @Override
                                        public boolean onLoadFailed(GlideException e, Object o,
                                                                    Target<Drawable> target, boolean b) {
                                            // Returning true marks the failure as handled, so
                                            // Glide does not apply an error drawable to the
                                            // target. The default picture is shown instead.
                                            configureDefaultHeaderImage();
                                            return true;
                                        }

                                        @Override
                                        public boolean onResourceReady(Drawable d, Object o, Target<Drawable> t, DataSource ds, boolean b) {
                                            try {
                                                // For a drawable that is not a BitmapDrawable the
                                                // cast throws. The catch then leaves the colors and
                                                // background unchanged, while returning false still
                                                // lets Glide place the drawable into the view.
                                                Bitmap bitmap = ((BitmapDrawable) d).getBitmap();

                                                setBackgroundImage(bitmap, false);

                                                int dominantColor = BitmapUtilities.getDominantColor(bitmap);
                                                songInfoActivity.findViewById(
                                                        R.id.collapsing_toolbar)
                                                        .setBackgroundColor(dominantColor);
                                                setStatusBarColor(dominantColor);
                                            } catch (Exception e) {
                                            }
                                            return false;
                                        }
                                    })
                                    .into(imageView);
                        }
                    });
                } catch (Exception e) {
                    // Do nothing
                }
            }
        } else {
            oldImageUrl = "";
            configureDefaultHeaderImage();
        }
    }

    public boolean isHeaderImageNotSet() {
        return this.oldImageUrl.equals("");
    }

    /**
     * Computes the default image's color on the calling thread and posts the view updates to the
     * UI thread. The blurred background is left as it was.
     */
    private void configureDefaultHeaderImage() {
        final ImageView imageView = songInfoActivity.findViewById(R.id.image);
        final int dominantColor = BitmapUtilities.getDominantColor(this.defaultImage);
        oldImageUrl = "";
        this.songInfoActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                imageView.setImageBitmap(defaultImage);
                songInfoActivity.findViewById(
                        R.id.collapsing_toolbar)
                        .setBackgroundColor(dominantColor);
                setStatusBarColor(dominantColor);
            }
        });
    }

    /**
     * Needs the inflated options menu containing action_search. It connects query submission,
     * expand/collapse dimming and the activity's searchable configuration.
     */
    public void configureSearchView(final Menu menu) {
        SearchView searchView =
                (SearchView) menu.findItem(R.id.action_search).getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String newText) {
                // The submitted text becomes the song name of a fresh bean, with the
                // "customSearch" source. Collapsing the action view afterwards also triggers the
                // collapse listener below.
                SongInformationBean songInformationBean = new SongInformationBean();
                songInformationBean.setSong(newText);
                songInfoActivity.getSongInfoShowerHandler().refreshInformation("customSearch",
                        songInformationBean);
                menu.findItem(R.id.action_search).collapseActionView();
                // Returning false leaves the SearchView free to run its default submit handling as
                // well.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return true;
            }
        });

        menu.findItem(R.id.action_search).setOnActionExpandListener(
                new MenuItem.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        // Hides both header views and dims the image to the smaller of imageAlpha
                        // and 0.2 over 250 ms, so an image that is already fainter stays as it is.
                        floatHeaderView.setVisibility(View.GONE);
                        toolbarHeaderView.setVisibility(View.GONE);
                        searchViewExpanded = true;
                        ObjectAnimator headerImageViewAnimator =
                                ObjectAnimator.ofFloat(headerImageView,
                                        "alpha", Math.min(imageAlpha, IMAGE_VIEW_MIN_ALPHA))
                                        .setDuration(SEARCH_VIEW_ANIMATION_TIME);
                        headerImageViewAnimator.start();

                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        floatHeaderView.setVisibility(View.VISIBLE);

                        // Restores the toolbar header by the same rule the scroll listener uses,
                        // based on the last collapse fraction.
                        if (toolbarPercentage == 1) {
                            toolbarHeaderView.setVisibility(View.VISIBLE);
                        } else if (toolbarPercentage < 1) {
                            toolbarHeaderView.setVisibility(View.GONE);
                        }
                        final ObjectAnimator headerImageViewAnimator =
                                ObjectAnimator.ofFloat(headerImageView,
                                        "alpha", imageAlpha)
                                        .setDuration(SEARCH_VIEW_ANIMATION_TIME);
                        headerImageViewAnimator.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // Cleared only at the end of the fade, so scroll callbacks during
                                // the animation cannot overwrite the alpha being animated.
                                searchViewExpanded = false;
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                        headerImageViewAnimator.start();
                        return true;
                    }
                });

        SearchManager searchManager =
                (SearchManager) this.songInfoActivity.getSystemService(Context.SEARCH_SERVICE);
        // The searchable info is looked up for this activity's own component.
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(this.songInfoActivity.getComponentName()));

    }

    /**
     * Runs on a new thread, first sleeping 500 ms when sleep is true. It scales the image down to
     * a height of 256 when it is taller, darkens it, and then posts it to the background view on
     * the UI thread. Errors are swallowed.
     */
    private void setBackgroundImage(final Bitmap image, final boolean sleep) {
        Thread backgroundThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (sleep == true) {
                        Thread.sleep(500);
                    }
                    Bitmap bitmap;
                    // Scale if height is bigger
                    if (image.getHeight() > MAX_BACKGROUND_IMAGE_HEIGHT) {
                        // Keeps the aspect ratio using integer math. For example, 1000x800 becomes
                        // 320x256.
                        int scaleWidth = (image.getWidth() * MAX_BACKGROUND_IMAGE_HEIGHT) / image.getHeight();
                        bitmap = Bitmap.createScaledBitmap(image, scaleWidth, MAX_BACKGROUND_IMAGE_HEIGHT, false);
                    } else {
                        bitmap = image;
                    }
                    final Bitmap blurredBitmap = BitmapUtilities.darkBitmap(bitmap);

                    ToolbarHandler.this.songInfoActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            backgroundImage.setImage(ToolbarHandler.this.songInfoActivity.getApplicationContext(), blurredBitmap);
                            backgroundImage.invalidate();
                            // The header image's background is made transparent once the darkened
                            // background image is in place.
                            headerImageView.setBackgroundColor(Color.TRANSPARENT);
                        }
                    });

                } catch (Exception e) {
                    // Do Nothing
                }
            }
        });

        // Start lengthy operation in a background thread
        backgroundThread.start();
    }
}
