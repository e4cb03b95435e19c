/*
 * Fetches song, artist or album information for one activity and shows it with fade animations,
 * then adds YouTube suggestions and, for artists, a top-songs list. downloadSongInfo reads the
 * activity's intent and makes the first lookup. refreshInformation handles later lookups, which
 * start when a label or list item is tapped. Both end in setInfoToViews, which fills the views on
 * the UI thread. The downloaders return their results directly, so the top-song, YouTube and
 * refresh lookups each run on a new Thread and post their view changes back with runOnUiThread.
 * Two fields hold the state these steps share: lastInformationInterface, the information shown
 * most recently and used as the fallback, and lastFmLink, the page the link view opens.
 */
package com.tellaren.rndradio.songinfo.handlers;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.activities.SongInfoActivity;
import com.tellaren.rndradio.adapters.InformationAdapter;
import com.tellaren.rndradio.adapters.SongInfoElementAdapter;
import com.tellaren.rndradio.adapters.YoutubeVideosAdapter;
import com.tellaren.rndradio.beans.YoutubeVideoBean;
import com.tellaren.rndradio.common.utilities.CommonVariables;
import com.tellaren.rndradio.common.utilities.StringUtilities;
import com.tellaren.rndradio.custom.views.ExpandableTextView;
import com.tellaren.rndradio.custom.views.HeaderView;
import com.tellaren.rndradio.downloaders.SongInfoDownloader;
import com.tellaren.rndradio.downloaders.YoutubeVideoLinkDownloader;
import com.tellaren.rndradio.enums.SearchType;
import com.tellaren.rndradio.enums.SongInfoType;
import com.tellaren.rndradio.interfaces.OnSongInfoElementClickListener;
import com.tellaren.rndradio.interfaces.OnYoutubeVideoClickListener;
import com.tellaren.rndradio.layout.LinearLayoutManagerWithSmoothScroller;
import com.tellaren.rndradio.singletons.CrossApplicationReferencesSingleton;
import com.tellaren.rndradio.song.info.beans.AlbumInformationBean;
import com.tellaren.rndradio.song.info.beans.ArtistInformationBean;
import com.tellaren.rndradio.song.info.beans.InformationInterface;
import com.tellaren.rndradio.song.info.beans.SongInformationBean;
import com.google.android.material.appbar.AppBarLayout;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.List;
import java.util.Locale;

public class InformationHandler {
    /**
     * The downloader methods return their results to the caller rather than through callbacks, so
     * the calling thread waits for each lookup.
     */
    private final SongInfoDownloader songInfoDownloader = new SongInfoDownloader();
    private final YoutubeVideoLinkDownloader youtubeVideoLinkDownloader = new YoutubeVideoLinkDownloader();
    private final SongInfoActivity songInfoActivity;
    private final boolean isTablet;
    private final ToolbarHandler toolbarHandler;
    private final FabHandler fabHandler;
    /**
     * Overwritten at the start of every setInfoToViews call, including with null. When a refresh
     * lookup returns nothing, refreshInformation shows this value again.
     */
    private InformationInterface lastInformationInterface = null;
    /**
     * Read by the touch listener at release time, so it opens whatever setInfoToViews stored last.
     * Only a non-empty link replaces it, so an older link is kept while the link view is hidden.
     */
    private String lastFmLink = "";

    private static final String SONG_INFO_SOURCE = "LastFM";
    /**
     * Duration in milliseconds of each fade on this screen. The one exception is the 10 ms alpha
     * reset in refreshInformation.
     */
    private static final int FADE_TIME = 500;

    public InformationHandler(SongInfoActivity songInfoActivity, ToolbarHandler toolbarHandler) {
        this.songInfoActivity = songInfoActivity;
        // Registers the activity in the shared singleton, so other code can reach this screen
        // through it.
        CrossApplicationReferencesSingleton.getInstance().setSongInfoActivity(songInfoActivity);
        this.toolbarHandler = toolbarHandler;
        this.fabHandler = new FabHandler(songInfoActivity);

        //Resources
        isTablet = songInfoActivity.getResources().getBoolean(R.bool.isTablet);

        // Landscape is decided by comparing the default display's pixel width with its height, not
        // by the configuration's orientation.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        songInfoActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        boolean isLandscape = displayMetrics.widthPixels > displayMetrics.heightPixels;
        if (isLandscape && isTablet) {
            View wrapper2 = songInfoActivity.findViewById(R.id.songInfoWrapper2);
            ViewGroup.LayoutParams params2 = wrapper2.getLayoutParams();
            // On a landscape tablet the second wrapper gets half the width by integer division;
            // for example, 1921 pixels gives 960.
            params2.width = displayMetrics.widthPixels / 2;
            wrapper2.setLayoutParams(params2);
        }

        // The button is set up here before any information exists. downloadSongInfo and
        // refreshInformation later configure it with each fetched bean.
        fabHandler.initializeButton();

        TextView songInfoTitleTextView = songInfoActivity.findViewById(R.id.songInfoTitleTextView);
        songInfoTitleTextView.setText(songInfoActivity.getString(R.string.songInfoTitle).replace("@source@", SONG_INFO_SOURCE));

        final TextView lastFmLinkTextView = songInfoActivity.findViewById(R.id.lasftFMLinkTextView);
        lastFmLinkTextView.setClickable(true);
        // The link label is wrapped in <u> tags so that the HTML conversion underlines it.
        lastFmLinkTextView.setText(StringUtilities.fromHtml("<u>" + songInfoActivity.getString(R.string.lastfmLink) + "</u>"));
        lastFmLinkTextView.setTextColor(Color.WHITE);
        // Press feedback is drawn by hand: red while the finger is down, white otherwise.
        lastFmLinkTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Every action other than ACTION_DOWN, including move and cancel, restores white;
                // only ACTION_UP goes on to open the link.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    lastFmLinkTextView.setTextColor(Color.RED);
                } else {
                    lastFmLinkTextView.setTextColor(Color.WHITE);

                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // The intent is only started when CommonVariables.isIntentValid accepts it
                        // for the application context.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(lastFmLink));
                        if (CommonVariables.isIntentValid(intent, songInfoActivity.getApplicationContext())) {
                            songInfoActivity.startActivity(intent);
                        }
                    }
                }

                lastFmLinkTextView.invalidate();
                // Returning true consumes every touch event, so the view's own click handling
                // never runs and this listener alone handles the gesture.
                return true;
            }
        });
    }

    /**
     * Chooses the lookup from the "song" and "artist" intent extras. A non-null, non-empty song
     * gives a song lookup. A null or empty song gives an artist lookup with a null artist id. For
     * example, song "" and artist "Band B" leads to getArtistInfo(null, "Band B", isTablet). The
     * lookup runs on the calling thread.
     */
    public void downloadSongInfo() {
        String song = songInfoActivity.getIntent().getStringExtra("song");
        String artist = songInfoActivity.getIntent().getStringExtra("artist");

        if (song != null && !song.equals("")) {
            SongInformationBean songInformation = songInfoDownloader.getSongInfo(artist, song);
            // The FAB is configured with the bean before setInfoToViews starts its animations.
            fabHandler.configureFabButton(songInformation);
            setInfoToViews(songInformation);
        } else {
            ArtistInformationBean artistInformation = songInfoDownloader.getArtistInfo(null, artist, isTablet);
            fabHandler.configureFabButton(artistInformation);
            setInfoToViews(artistInformation);
        }
    }

    /**
     * Can be called from any thread, because every view change goes through runOnUiThread. The
     * loading progress bar fades out first. When the fade ends, a non-null bean fills the main
     * list, header image, secondary list, top songs, wiki text and link. The content wrapper then
     * fades in, and when that fade ends the YouTube suggestions are loaded. With null information
     * the progress bar is hidden and nothing else changes.
     */
    private void setInfoToViews(final InformationInterface informationInterface) {
        // Stored before the null check, so a null result also becomes the fallback that
        // refreshInformation uses.
        lastInformationInterface = informationInterface;

        final View progressBar = songInfoActivity.findViewById(R.id.songInfoProgressBar);
        final RecyclerView recyclerView = songInfoActivity.findViewById(R.id.songInfoRecycleView);

        // The adapter is built on the calling thread; only attaching it to the RecyclerView
        // happens on the UI thread.
        final InformationAdapter informationAdapter = new InformationAdapter(informationInterface, this);

        final ExpandableTextView textView = songInfoActivity.findViewById(R.id.expand_text_view);
        songInfoActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ObjectAnimator progressBarFadeOut = ObjectAnimator.ofFloat(progressBar, "alpha", 1, 0).setDuration(FADE_TIME);
                progressBarFadeOut.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        HeaderView headerView = songInfoActivity.findViewById(R.id.float_header_view);
                        AppBarLayout appBarLayout = songInfoActivity.findViewById(R.id.app_bar_layout);
                        // The app bar is expanded and the header behaviour is told that its
                        // dependency changed, so the floating header follows the app bar's new
                        // position.
                        appBarLayout.setExpanded(true, true);
                        try {
                            // Any exception from this call is swallowed, including the
                            // NullPointerException thrown when the singleton holds no behaviour,
                            // so the fade carries on.
                            CrossApplicationReferencesSingleton.getInstance().getViewBehavior()
                                    .onDependentViewChanged(null, headerView, appBarLayout);
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Set to GONE only after alpha reaches 0, so the fade stays visible and
                        // the bar then stops taking up layout space.
                        progressBar.setVisibility(View.GONE);
                        HeaderView headerView = songInfoActivity.findViewById(R.id.float_header_view);
                        AppBarLayout appBarLayout = songInfoActivity.findViewById(R.id.app_bar_layout);
                        appBarLayout.setExpanded(true, true);
                        try {
                            CrossApplicationReferencesSingleton.getInstance().getViewBehavior()
                                    .onDependentViewChanged(null, headerView, appBarLayout);
                        } catch (Exception e) {
                        }

                        // With null information the content wrapper keeps whatever visibility and
                        // alpha it already had.
                        if (informationInterface != null) {
                            songInfoActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    LinearLayoutManager verticalLayoutManager = new LinearLayoutManager(songInfoActivity.getApplicationContext(), LinearLayoutManager.VERTICAL, false);
                                    recyclerView.setLayoutManager(verticalLayoutManager);
                                    recyclerView.setItemAnimator(new DefaultItemAnimator());
                                    recyclerView.setAdapter(informationAdapter);
                                    recyclerView.setHasFixedSize(false);

                                    // A null or empty image URL leaves the current header image in
                                    // place.
                                    if (informationInterface.getImageUrl() != null && !informationInterface.getImageUrl().equals("")) {
                                        toolbarHandler.changeHeaderImage(informationInterface.getImageUrl());
                                    }

                                    // The shared secondary list shows similar artists for an
                                    // artist with at least one, or tracks for an album with at
                                    // least one. Otherwise, song information included, the wrapper
                                    // is hidden.
                                    if (informationInterface instanceof ArtistInformationBean && ((ArtistInformationBean) informationInterface).getSimilarArtist().size() > 0) {
                                        setSimilarArtists(informationInterface);
                                    } else if (informationInterface instanceof AlbumInformationBean && ((AlbumInformationBean) informationInterface).getTracks().size() > 0) {
                                        setAlbumTracks(informationInterface);
                                    } else {
                                        songInfoActivity.findViewById(R.id.similarArtistWrapper).setVisibility(View.GONE);
                                    }

                                    if (informationInterface instanceof ArtistInformationBean) {
                                        // Top songs exist only for artists. The lookup gets its
                                        // own thread because it returns its result directly, and
                                        // downloadTopSongs posts its view work back to the UI
                                        // thread.
                                        new Thread(new Runnable() {
                                            public void run() {
                                                downloadTopSongs((ArtistInformationBean) informationInterface);
                                            }
                                        }).start();
                                    } else {
                                        songInfoActivity.findViewById(R.id.topSongsWrapper).setVisibility(View.GONE);
                                    }

                                    // Nested scrolling is turned off so the list scrolls together
                                    // with the enclosing NestedScrollView instead of on its own.
                                    ViewCompat.setNestedScrollingEnabled(recyclerView, false);

                                    // Only null wiki text hides the expandable text; an empty
                                    // string is set as it is.
                                    if (informationInterface.getWikiText() != null) {
                                        textView.setText(StringUtilities.fromHtml(informationInterface.getWikiText()));
                                    } else {
                                        songInfoActivity.findViewById(R.id.expand_text_view).setVisibility(View.GONE);
                                    }

                                    // A non-empty link shows the link view and stores the URL for
                                    // the touch listener. A null or empty link hides the view and
                                    // keeps the old URL.
                                    if (informationInterface.getLastFMLink() != null && !informationInterface.getLastFMLink().equals("")) {
                                        songInfoActivity.findViewById(R.id.lasftFMLinkTextView).setVisibility(View.VISIBLE);
                                        lastFmLink = informationInterface.getLastFMLink();
                                    } else {
                                        songInfoActivity.findViewById(R.id.lasftFMLinkTextView).setVisibility(View.GONE);
                                    }

                                    // Posting to the wrapper's queue runs the scroll and fade
                                    // after the current pass has handled the changes above, so the
                                    // page opens at the top.
                                    songInfoActivity.findViewById(R.id.songInfoWrapper2).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            NestedScrollView scrollView = songInfoActivity.findViewById(R.id.scroll);
                                            scrollView.scrollTo(0, 0);
                                            final View songInfoWrapper = songInfoActivity.findViewById(R.id.songInformationWrapper);
                                            songInfoWrapper.setVisibility(View.VISIBLE);

                                            // The wrapper fades from alpha 0 to 1. The YouTube
                                            // lookup waits for the end of this fade, so
                                            // suggestions never load ahead of the main content.
                                            final ObjectAnimator wrapperFadeIn = ObjectAnimator.ofFloat(songInfoWrapper, "alpha", 0f, 1f).setDuration(FADE_TIME);
                                            wrapperFadeIn.addListener(new Animator.AnimatorListener() {
                                                @Override
                                                public void onAnimationStart(Animator animation) {
                                                }

                                                @Override
                                                public void onAnimationEnd(Animator animation) {
                                                    new Thread(new Runnable() {
                                                        public void run() {
                                                            downloadYoutubeSuggestions(informationInterface);
                                                        }
                                                    }).start();

                                                    // The wiki text is collapsed after the fade-in, once
                                                    // its text has been set.
                                                    textView.collapseView();
                                                }

                                                @Override
                                                public void onAnimationCancel(Animator animation) {
                                                }

                                                @Override
                                                public void onAnimationRepeat(Animator animation) {
                                                }
                                            });
                                            wrapperFadeIn.start();
                                        }
                                    });
                                }
                            });
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                // Nothing else appears until this 500 ms fade-out ends, because all the filling
                // work hangs off its onAnimationEnd.
                progressBarFadeOut.start();
            }
        });
    }

    /**
     * Runs on a worker thread and builds the search term from the bean's type. A song gives "song
     * artist"; for example, song "Song A" by "Band B" gives "Song A Band B". An artist gives the
     * artist name alone. Any other bean is cast to AlbumInformationBean and gives "album artist".
     */
    private void downloadYoutubeSuggestions(InformationInterface informationInterface) {
        String artist;
        String track;
        String searchTerm;

        if (informationInterface instanceof SongInformationBean) {
            SongInformationBean songInformationBean = (SongInformationBean) informationInterface;
            track = songInformationBean.getSong();
            artist = songInformationBean.getArtist();
            searchTerm = track + " " + artist;
        } else if (informationInterface instanceof ArtistInformationBean) {
            ArtistInformationBean artistInformationBean = (ArtistInformationBean) informationInterface;
            artist = artistInformationBean.getArtist();
            searchTerm = artist;
        } else {
            AlbumInformationBean albumInformationBean = (AlbumInformationBean) informationInterface;
            track = albumInformationBean.getAlbumName();
            artist = albumInformationBean.getArtist();
            searchTerm = track + " " + artist;
        }

        // The video lookup blocks this worker thread. Only the animations and list setup after it
        // are posted to the UI thread.
        final List<YoutubeVideoBean> youtubeVideoBeans = youtubeVideoLinkDownloader.getYoutubeVideo(searchTerm);
        songInfoActivity.runOnUiThread(new Runnable() {
            public void run() {
                final View progressBar = songInfoActivity.findViewById(R.id.youtubeProgressBar);
                // The YouTube progress bar fades from alpha 1 to 0 whether or not any videos were
                // found.
                ObjectAnimator progressBarFadeOut = ObjectAnimator.ofFloat(progressBar, "alpha", 1, 0).setDuration(FADE_TIME);
                progressBarFadeOut.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        progressBar.setVisibility(View.GONE);

                        // A null or empty result hides only the progress bar; the suggestions
                        // wrapper keeps its earlier state.
                        if (youtubeVideoBeans != null && youtubeVideoBeans.size() > 0) {
                            showYoutubeSuggestions(youtubeVideoBeans);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                progressBarFadeOut.start();
            }
        });
    }

    /**
     * Must run on the UI thread. It is only called from the end of a fade-out, which runs there.
     */
    private void showYoutubeSuggestions(List<YoutubeVideoBean> youtubeVideoBeans) {
        YoutubeVideosAdapter youtubeVideosAdapter = new YoutubeVideosAdapter(youtubeVideoBeans, songInfoActivity, new OnYoutubeVideoClickListener() {
            @Override
            public void onItemClick(YoutubeVideoBean youtubeVideoBean) {
                // Tapping a video opens its URL with ACTION_VIEW, but only when isIntentValid
                // accepts the intent.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(youtubeVideoBean.getVideoUrl()));
                if (CommonVariables.isIntentValid(i, songInfoActivity.getApplicationContext())) {
                    songInfoActivity.startActivity(i);
                }
            }
        });
        // A horizontal layout manager lays the suggestions out as a single row.
        LinearLayoutManagerWithSmoothScroller horizontalLayoutManager = new LinearLayoutManagerWithSmoothScroller(songInfoActivity.getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
        RecyclerView youtubeVideos = songInfoActivity.findViewById(R.id.youtubeSuggestionsRecyclerView);
        youtubeVideos.setLayoutManager(horizontalLayoutManager);
        youtubeVideos.setItemAnimator(new DefaultItemAnimator());
        youtubeVideos.setAdapter(youtubeVideosAdapter);

        final View youtubeSuggestionWrapper = songInfoActivity.findViewById(R.id.youtubeSuggestionsWrapper);
        // The wrapper must be made visible before its alpha animation starts, or the fade would
        // not show.
        youtubeSuggestionWrapper.setVisibility(View.VISIBLE);

        final ObjectAnimator wrapperFadeIn = ObjectAnimator.ofFloat(youtubeSuggestionWrapper, "alpha", 0f, 1f).setDuration(FADE_TIME);
        wrapperFadeIn.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        wrapperFadeIn.start();
    }

    /**
     * labelClicked decides what to look up next, by a case-insensitive contains test against
     * string resources. The checks run in a fixed order: artist, then song, then album, then the
     * literal "customSearch", and the first match wins. The content fades out, the toolbar text
     * changes and the progress bars reset. When the progress bar starts fading in, a worker thread
     * runs the lookup and passes the result, or the last shown information, to setInfoToViews.
     */
    public void refreshInformation(final String labelClicked, final InformationInterface informationInterface) {
        // The FAB is hidden at once. The lookup on the worker thread configures it again with
        // whichever bean ends up shown.
        fabHandler.hideButton(true);
        final View songInfoWrapper = songInfoActivity.findViewById(R.id.songInformationWrapper);

        // Despite its name, this animator fades the content wrapper out, from alpha 1 to 0.
        ObjectAnimator wrapperFadeIn = ObjectAnimator.ofFloat(songInfoWrapper, "alpha", 1f, 0f).setDuration(FADE_TIME);
        wrapperFadeIn.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                NestedScrollView scrollView = songInfoActivity.findViewById(R.id.scroll);
                scrollView.scrollTo(0, 0);

                songInfoActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        // The toolbar gets the known names at once, before the lookup: the artist
                        // alone for an artist label, title and artist for a song or album, and the
                        // "searching" text for a custom search.
                        if (labelClicked.toLowerCase(Locale.ENGLISH).contains(songInfoActivity.getString(R.string.artist_enum).toLowerCase())) {
                            if (informationInterface instanceof SongInformationBean) {
                                SongInformationBean songInformation = (SongInformationBean) informationInterface;
                                toolbarHandler.setText(songInformation.getArtist(), "", true);
                            } else if (informationInterface instanceof AlbumInformationBean) {
                                AlbumInformationBean songInformation = (AlbumInformationBean) informationInterface;
                                toolbarHandler.setText(songInformation.getArtist(), "", true);
                            }
                        } else if (labelClicked.toLowerCase(Locale.ENGLISH).contains(songInfoActivity.getString(R.string.song_enum).toLowerCase())) {
                            // The song and album branches cast the argument to
                            // SongInformationBean, so callers must pass that type with these
                            // labels.
                            SongInformationBean songInformation = (SongInformationBean) informationInterface;
                            toolbarHandler.setText(songInformation.getSong(), songInformation.getArtist(), true);
                        } else if (labelClicked.toLowerCase(Locale.ENGLISH).contains(songInfoActivity.getString(R.string.album).toLowerCase())) {
                            SongInformationBean songInformation = (SongInformationBean) informationInterface;
                            toolbarHandler.setText(songInformation.getAlbum(), songInformation.getArtist(), true);
                        } else if (labelClicked.contains("customSearch")) {
                            toolbarHandler.setText(songInfoActivity.getString(R.string.searching) + "...", "", true);
                        }
                    }
                });

                // INVISIBLE rather than GONE keeps the wrapper's space while the progress bar
                // shows.
                songInfoWrapper.setVisibility(View.INVISIBLE);
                songInfoActivity.findViewById(R.id.youtubeSuggestionsWrapper).setVisibility(View.GONE);
                // The YouTube progress bar was left GONE at alpha 0 by the last fade-out. It is
                // shown again, and its alpha goes back to 1 over 10 ms.
                songInfoActivity.findViewById(R.id.youtubeProgressBar).setVisibility(View.VISIBLE);
                ObjectAnimator.ofFloat(songInfoActivity.findViewById(R.id.youtubeProgressBar), "alpha", 1f).setDuration(10).start();
                final View progressBar = songInfoActivity.findViewById(R.id.songInfoProgressBar);
                progressBar.setVisibility(View.VISIBLE);

                // The download starts from onAnimationStart, so it runs while the bar is still
                // fading in rather than after the fade.
                ObjectAnimator progressBarFadeIn = ObjectAnimator.ofFloat(progressBar, "alpha", 0f, 1f).setDuration(FADE_TIME);
                progressBarFadeIn.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        //The information is downloaded off the UI thread while the progress bar fades in
                        new Thread(new Runnable() {
                            public void run() {
                                // This stays null when no label matches, or when the artist label
                                // comes with a bean that is neither a song nor an album. Either
                                // case leads to the fallback below.
                                InformationInterface newInformationInterface = null;

                                if (labelClicked.toLowerCase(Locale.ENGLISH).contains(songInfoActivity.getString(R.string.artist_enum).toLowerCase())) {
                                    if (informationInterface instanceof SongInformationBean) {
                                        SongInformationBean songInformation = (SongInformationBean) informationInterface;
                                        // A song bean passes its artist id on to the artist
                                        // lookup. An album bean has none, so null is passed.
                                        newInformationInterface = songInfoDownloader.getArtistInfo(songInformation.getArtistId(), songInformation.getArtist(), isTablet);
                                    } else if (informationInterface instanceof AlbumInformationBean) {
                                        AlbumInformationBean songInformation = (AlbumInformationBean) informationInterface;
                                        newInformationInterface = songInfoDownloader.getArtistInfo(null, songInformation.getArtist(), isTablet);
                                    }
                                } else if (labelClicked.toLowerCase(Locale.ENGLISH).contains(songInfoActivity.getString(R.string.song_enum).toLowerCase())) {
                                    SongInformationBean songInformation = (SongInformationBean) informationInterface;
                                    newInformationInterface = songInfoDownloader.getSongInfo(songInformation.getArtist(), songInformation.getSong());
                                } else if (labelClicked.toLowerCase(Locale.ENGLISH).contains(songInfoActivity.getString(R.string.album).toLowerCase())) {
                                    SongInformationBean songInformation = (SongInformationBean) informationInterface;
                                    newInformationInterface = songInfoDownloader.getAlbumInformation(songInformation.getAlbumId(), songInformation.getAlbum(), songInformation.getArtist());
                                } else if (labelClicked.contains("customSearch")) {
                                    SongInformationBean songInformationBean = (SongInformationBean) informationInterface;
                                    // The song field of the bean is used as the free-text query.
                                    // The result may be a song or an artist. The toolbar then
                                    // shows the title and artist for a song, the artist name with
                                    // an empty subtitle for an artist, or empty text otherwise.
                                    newInformationInterface = songInfoDownloader.getCustomSearchInfo(songInformationBean.getSong(), isTablet);

                                    String song = "";
                                    String artist = "";
                                    if (newInformationInterface instanceof SongInformationBean) {
                                        SongInformationBean songInformation = (SongInformationBean) newInformationInterface;
                                        song = songInformation.getSong();
                                        artist = songInformation.getArtist();
                                    } else if (newInformationInterface instanceof ArtistInformationBean) {
                                        ArtistInformationBean artistInformationBean = (ArtistInformationBean) newInformationInterface;
                                        song = artistInformationBean.getArtist();
                                    }

                                    final String finalSong = song;
                                    final String finalArtist = artist;
                                    songInfoActivity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            toolbarHandler.setText(finalSong, finalArtist, true);
                                        }
                                    });
                                }

                                if (newInformationInterface != null) {
                                    fabHandler.configureFabButton(newInformationInterface);
                                    // Unlike setInfoToViews, this passes the image URL even when
                                    // it is null or empty.
                                    toolbarHandler.changeHeaderImage(newInformationInterface.getImageUrl());
                                    setInfoToViews(newInformationInterface);
                                } else {
                                    // The fallback shows the previous information again, restores
                                    // its toolbar text and shows the songNotFound toast. Any
                                    // exception is swallowed. If lastInformationInterface is null,
                                    // the getImageUrl call or an earlier step throws, so the
                                    // fallback stops silently and no toast appears.
                                    try {
                                        fabHandler.configureFabButton(lastInformationInterface);
                                        toolbarHandler.changeHeaderImage(lastInformationInterface.getImageUrl());
                                        setInfoToViews(lastInformationInterface);
                                        String song;
                                        String artist = "";
                                        if (lastInformationInterface instanceof SongInformationBean) {
                                            song = ((SongInformationBean) lastInformationInterface).getSong();
                                            artist = ((SongInformationBean) lastInformationInterface).getArtist();
                                        } else if (lastInformationInterface instanceof ArtistInformationBean) {
                                            song = ((ArtistInformationBean) lastInformationInterface).getArtist();
                                        } else {
                                            song = ((AlbumInformationBean) lastInformationInterface).getAlbumName();
                                            artist = ((AlbumInformationBean) lastInformationInterface).getArtist();
                                        }

                                        final String finalSong = song;
                                        final String finalArtist = artist;
                                        songInfoActivity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                toolbarHandler.setText(finalSong, finalArtist, true);
                                                Toast.makeText(songInfoActivity.getApplicationContext(), songInfoActivity.getString(R.string.songNotFound), Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }).start();
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                // Starting this animator triggers the download thread through its onAnimationStart
                // listener.
                progressBarFadeIn.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        // Everything above happens in this fade-out's onAnimationEnd, so the lookup waits at least
        // 500 ms after the call.
        wrapperFadeIn.start();
    }

    /**
     * Runs on a worker thread. The lookup, the adapter and the layout manager are all created
     * here, and only the view changes are posted to the UI thread. A null or empty list hides the
     * top-songs wrapper.
     */
    private void downloadTopSongs(final ArtistInformationBean artistInformationBean) {
        List<String> topSongs = songInfoDownloader.getArtistTopSongs(artistInformationBean, isTablet);
        if (topSongs != null && topSongs.size() > 0) {
            final SongInfoElementAdapter topSongsAdapter = new SongInfoElementAdapter(topSongs, songInfoActivity, artistInformationBean.getArtist(), SongInfoType.TOP_SONG, new OnSongInfoElementClickListener() {
                @Override
                public void onMenuButtonClick(String songName) {
                    // The menu button searches the song in the main activity and closes this
                    // screen. Both steps are skipped when the singleton holds no main activity.
                    MainActivity mainActivity = CrossApplicationReferencesSingleton.getInstance().getMainActivity();
                    if (mainActivity != null) {
                        mainActivity.searchSong(songName, SearchType.SONG);
                        songInfoActivity.onBackPressed();
                    }
                }

                @Override
                public void onItemClick(String songName) {
                    // Tapping a song builds a bean with only the artist and song name, then
                    // refreshes with the lowercased song label. That label passes the song check
                    // in refreshInformation, as long as it does not also contain the artist label.
                    SongInformationBean songInformationBean = new SongInformationBean();
                    songInformationBean.setArtist(artistInformationBean.getArtist());
                    songInformationBean.setSong(songName);
                    refreshInformation(songInfoActivity.getString(R.string.song_enum).toLowerCase(), songInformationBean);
                }
            });
            final RecyclerView.LayoutManager layoutManager;

            // Tablets show the songs in a two-column grid; phones use a vertical list.
            if (isTablet) {
                layoutManager = new GridLayoutManager(songInfoActivity.getApplicationContext(), 2);
            } else {
                layoutManager = new LinearLayoutManager(songInfoActivity.getApplicationContext(), LinearLayoutManager.VERTICAL, false);
            }

            final RecyclerView topSongsRecycleView = songInfoActivity.findViewById(R.id.topSongsRecyclerView);

            songInfoActivity.runOnUiThread(new Runnable() {
                public void run() {
                    ImageView artistLogo = songInfoActivity.findViewById(R.id.topSongsLogo);
                    // The logo is tinted white with SRC_ATOP, which keeps its shape and replaces
                    // its colours.
                    artistLogo.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                    topSongsRecycleView.setLayoutManager(layoutManager);
                    topSongsRecycleView.setItemAnimator(new DefaultItemAnimator());
                    topSongsRecycleView.setAdapter(topSongsAdapter);
                    topSongsRecycleView.setHasFixedSize(false);
                    ViewCompat.setNestedScrollingEnabled(topSongsRecycleView, false);

                    View topSongsWrapper = songInfoActivity.findViewById(R.id.topSongsWrapper);
                    topSongsWrapper.setVisibility(View.VISIBLE);
                    // The wrapper is made visible before it fades from alpha 0 to 1 over
                    // FADE_TIME.
                    ObjectAnimator.ofFloat(topSongsWrapper, "alpha", 0f, 1f).setDuration(FADE_TIME).start();
                }
            });
        } else {
            songInfoActivity.runOnUiThread(new Runnable() {
                public void run() {
                    songInfoActivity.findViewById(R.id.topSongsWrapper).setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Called from inside setInfoToViews' UI-thread runnable, so it changes views directly. It
     * fills the shared secondary list with similar artists. Tapping an artist refreshes with a
     * song bean that carries only the artist name; the artist label then makes getArtistInfo run
     * with that bean's artist id, which is not set here. The menu button searches the artist in
     * the main activity and closes this screen.
     */
    private void setSimilarArtists(InformationInterface informationInterface) {
        final ArtistInformationBean artistInformationBean = (ArtistInformationBean) informationInterface;

        final SongInfoElementAdapter similarArtistsAdapter = new SongInfoElementAdapter(artistInformationBean.getSimilarArtist(), songInfoActivity, null, SongInfoType.SIMILAR_ARTIST, new OnSongInfoElementClickListener() {
            @Override
            public void onMenuButtonClick(String artistName) {
                MainActivity mainActivity = CrossApplicationReferencesSingleton.getInstance().getMainActivity();
                if (mainActivity != null) {
                    mainActivity.searchSong(artistName, SearchType.ARTIST);
                    songInfoActivity.onBackPressed();
                }
            }

            @Override
            public void onItemClick(String artistName) {
                SongInformationBean songInformationBean = new SongInformationBean();
                songInformationBean.setArtist(artistName);
                refreshInformation(songInfoActivity.getString(R.string.artist_enum).toLowerCase(), songInformationBean);
            }
        });
        final RecyclerView.LayoutManager layoutManager;
        if (isTablet) {
            layoutManager = new GridLayoutManager(songInfoActivity.getApplicationContext(), 2);
        } else {
            layoutManager = new LinearLayoutManager(songInfoActivity.getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        }

        final RecyclerView similarArtistRecycleView = songInfoActivity.findViewById(R.id.similarArtistRecyclerView);

        similarArtistRecycleView.setLayoutManager(layoutManager);
        similarArtistRecycleView.setItemAnimator(new DefaultItemAnimator());
        similarArtistRecycleView.setAdapter(similarArtistsAdapter);
        similarArtistRecycleView.setHasFixedSize(false);
        ViewCompat.setNestedScrollingEnabled(similarArtistRecycleView, false);
        TextView categoryLabel = songInfoActivity.findViewById(R.id.similarArtistLabel);
        // The label and icon are set on every call, because setAlbumTracks reuses the same wrapper
        // with its own label and icon.
        categoryLabel.setText(songInfoActivity.getString(R.string.similarArtistLabel));

        ImageView artistLogo = songInfoActivity.findViewById(R.id.artistLogo);
        artistLogo.setImageResource(R.drawable.ic_mic_white_24dp);
        songInfoActivity.findViewById(R.id.similarArtistWrapper).setVisibility(View.VISIBLE);
    }

    /**
     * Fills the same views as setSimilarArtists, but with the album's tracks, the album label and
     * the album icon. Tapping a track refreshes with a song bean built from the album's artist and
     * the track name. The menu button searches the track as a song.
     */
    private void setAlbumTracks(InformationInterface informationInterface) {
        final AlbumInformationBean albumInformationBean = (AlbumInformationBean) informationInterface;

        final SongInfoElementAdapter albumTracks = new SongInfoElementAdapter(albumInformationBean.getTracks(), songInfoActivity, albumInformationBean.getArtist(), SongInfoType.ALBUM_TRACKS, new OnSongInfoElementClickListener() {
            @Override
            public void onMenuButtonClick(String songName) {
                MainActivity mainActivity = CrossApplicationReferencesSingleton.getInstance().getMainActivity();
                if (mainActivity != null) {
                    mainActivity.searchSong(songName, SearchType.SONG);
                    songInfoActivity.onBackPressed();
                }
            }

            @Override
            public void onItemClick(String songName) {
                SongInformationBean songInformationBean = new SongInformationBean();
                songInformationBean.setArtist(albumInformationBean.getArtist());
                songInformationBean.setSong(songName);
                refreshInformation(songInfoActivity.getString(R.string.song_enum).toLowerCase(), songInformationBean);
            }
        });
        final RecyclerView.LayoutManager layoutManager;
        if (isTablet) {
            layoutManager = new GridLayoutManager(songInfoActivity.getApplicationContext(), 2);
        } else {
            layoutManager = new LinearLayoutManager(songInfoActivity.getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        }

        // This is the same RecyclerView that setSimilarArtists uses, so the adapter set here
        // replaces the similar-artists adapter.
        final RecyclerView similarArtistRecycleView = songInfoActivity.findViewById(R.id.similarArtistRecyclerView);

        similarArtistRecycleView.setLayoutManager(layoutManager);
        similarArtistRecycleView.setItemAnimator(new DefaultItemAnimator());
        similarArtistRecycleView.setAdapter(albumTracks);
        similarArtistRecycleView.setHasFixedSize(false);
        ViewCompat.setNestedScrollingEnabled(similarArtistRecycleView, false);
        TextView categoryLabel = songInfoActivity.findViewById(R.id.similarArtistLabel);
        categoryLabel.setText(songInfoActivity.getString(R.string.albumTracksLabel));

        ImageView artistLogo = songInfoActivity.findViewById(R.id.artistLogo);
        artistLogo.setImageResource(R.drawable.ic_album_white_24dp);
        songInfoActivity.findViewById(R.id.similarArtistWrapper).setVisibility(View.VISIBLE);
    }
}
