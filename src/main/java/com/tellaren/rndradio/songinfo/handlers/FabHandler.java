/*
 * Controls the floating play button on the song information screen: it scales the button in and
 * out and wires its click to start playback in the main activity. The constructor finds the button
 * and registers the handler in the shared references singleton, and initializeButton then puts it
 * in the hidden state. configureFabButton uses the kind of information shown to decide whether the
 * button applies and which label it carries. On the UI thread it then either hides the button, or
 * sets the text, installs the click handler and calls showButton. Two states are kept apart:
 * isVisible records whether the button should be shown, the view's Hidden/Visible tag records
 * which animation last ran, and showButton needs both.
 */
package com.tellaren.rndradio.songinfo.handlers;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.activities.SongInfoActivity;
import com.tellaren.rndradio.animations.ClickScaleAnimator;
import com.tellaren.rndradio.beans.SongChartBean;
import com.tellaren.rndradio.beans.SongInfo;
import com.tellaren.rndradio.enums.ChartType;
import com.tellaren.rndradio.enums.SearchType;
import com.tellaren.rndradio.handlers.StatisticsBackendHandler;
import com.tellaren.rndradio.handlers.preferences.ThemeHandler;
import com.tellaren.rndradio.layout.CustomFabBehavior;
import com.tellaren.rndradio.singletons.CrossApplicationReferencesSingleton;
import com.tellaren.rndradio.song.info.beans.AlbumInformationBean;
import com.tellaren.rndradio.song.info.beans.ArtistInformationBean;
import com.tellaren.rndradio.song.info.beans.InformationInterface;
import com.tellaren.rndradio.song.info.beans.SongInformationBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FabHandler {
    /**
     * Durations in milliseconds, as taken by ViewPropertyAnimator.setDuration.
     */
    private static final int APPEAR_ANIMATION_TIME = 300;
    private static final int DISAPPEAR_ANIMATION_TIME = 250;
    private final View playButton;
    private final SongInfoActivity songInfoActivity;
    /**
     * Whether the current information wants the button. configureFabButton sets or clears it, and
     * a primary hideButton call clears it, so a later showButton does nothing once the content has
     * rejected the button.
     */
    private boolean isVisible = false;

    FabHandler(SongInfoActivity songInfoActivity) {
        this.songInfoActivity = songInfoActivity;
        playButton = songInfoActivity.findViewById(R.id.playView);
        CrossApplicationReferencesSingleton.getInstance()
                .setFabHandler(this);
    }

    public void initializeButton() {
        playButton.setScaleX(0);
        playButton.setScaleY(0);
        // The "Hidden" tag drives both hideButton and showButton; it is set together with the zero
        // scale, before any information arrives, so the first showButton call animates in.
        playButton.setTag("Hidden");
        // Height and colour are read in a posted task that runs after layout, since getHeight
        // returns 0 before the view is measured; the height is stored in the singleton.
        playButton.post(() -> {
            CrossApplicationReferencesSingleton.getInstance()
                    .setPlayButtonHeight(playButton.getHeight());

            int color = ThemeHandler.getPrimaryColor(songInfoActivity.getApplicationContext());
            ((GradientDrawable) playButton.getBackground()).setColor(color);
            playButton.invalidate();
        });
    }

    /**
     * isPrimary marks a request to withdraw the button, which also clears isVisible so showButton
     * will not bring it back. A non-primary call only hides it and leaves isVisible unchanged, so
     * a later showButton can restore it.
     */
    public void hideButton(boolean isPrimary) {
        if (isPrimary) isVisible = false;

        try {
            // Runs only when the tag is missing or not Hidden, so repeated hides do not restart
            // the animation. The tag is set before animating, so a showButton call during the
            // shrink sees Hidden.
            if (playButton.getTag() == null || !playButton.getTag()
                    .equals("Hidden")) {
                playButton.clearAnimation();
                playButton.setTag("Hidden");
                ViewPropertyAnimator zoomAnimation = playButton.animate()
                        .scaleX(0)
                        .scaleY(0)
                        .setDuration(DISAPPEAR_ANIMATION_TIME);
                zoomAnimation.setInterpolator(new DecelerateInterpolator());
                zoomAnimation.start();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Decides whether the button applies to the given information and which label it shows, then
     * applies that on the UI thread. Only the song, artist and album bean types can show the
     * button; any other type, or no main activity, hides it.
     */
    public void configureFabButton(final InformationInterface informationInterface) {
        String text = "";
        boolean showButton = false;
        MainActivity mainActivity = CrossApplicationReferencesSingleton.getInstance()
                .getMainActivity();

        if (mainActivity != null) {
            if (informationInterface instanceof SongInformationBean) {
                if (mainActivity == null) {
                    showButton = false;
                } else {
                    SongInformationBean instance = (SongInformationBean) informationInterface;
                    SongInfo songInfo = mainActivity.getFirstSong();

                    if (songInfo != null) {
                        String artist = songInfo.getArtist();
                        String song = songInfo.getSong();

                        // Exact, case-sensitive match against the main activity's first song: if
                        // the shown song is that song there is nothing new to play. Example: first
                        // song X / Y and bean X / Y hides the button, while bean x / Y shows it.
                        if (artist.equals(instance.getArtist()) && song.equals(instance.getSong())) {
                            showButton = false;
                        } else {
                            text = mainActivity.getString(R.string.playSong)
                                    .toUpperCase(Locale.ENGLISH);
                            showButton = true;
                        }
                    } else {
                        // With no first song in the main activity, any song can be offered.
                        text = mainActivity.getString(R.string.playSong)
                                .toUpperCase(Locale.ENGLISH);
                        showButton = true;
                    }
                }
            } else if (informationInterface instanceof ArtistInformationBean) {
                // The label is the second entry of the playlist action array.
                text = mainActivity.getResources()
                        .getStringArray(R.array.playlistActionArray)[1].toUpperCase(Locale.ENGLISH);
                showButton = true;
            } else if (informationInterface instanceof AlbumInformationBean) {
                AlbumInformationBean instance = (AlbumInformationBean) informationInterface;

                // An album is offered only with a non-empty artist and at least one track. As long
                // as the bean's track list is unchanged, this also ensures the click handler's
                // trackList.get(0) has an element.
                if (instance.getArtist() != null && !instance.getArtist()
                        .equals("") && instance.getTracks() != null && instance.getTracks()
                        .size() > 0) {
                    text = mainActivity.getString(R.string.playAlbum)
                            .toUpperCase(Locale.ENGLISH);
                    showButton = true;
                } else {
                    showButton = false;
                }
            }
        }

        if (!showButton) {
            isVisible = false;
            // isVisible is already cleared above, so the hide is non-primary. runOnUiThread runs
            // at once when already on the UI thread and posts otherwise.
            songInfoActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideButton(false);
                }
            });
        } else {
            isVisible = true;
            // text is reassigned above, so a final copy is needed for the anonymous Runnable to
            // capture it.
            final String finalText = text;
            songInfoActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    playButton.setClickable(true);
                    ((TextView) playButton.findViewById(R.id.playAllTextView)).setText(finalText);

                    playButton.findViewById(R.id.playTouchableView)
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Clicks count only while the tag is Visible, so taps during
                                    // or after a hide animation do nothing.
                                    if (playButton.getTag() != null && playButton.getTag()
                                            .equals("Visible")) {
                                        // The information screen is left first, then the main
                                        // activity is fetched again from the singleton and the
                                        // search is started there.
                                        songInfoActivity.onBackPressed();

                                        MainActivity mainActivity = CrossApplicationReferencesSingleton.getInstance()
                                                .getMainActivity();
                                        if (mainActivity != null) {
                                            if (informationInterface instanceof SongInformationBean) {
                                                String songUrl = songInfoActivity.getIntent()
                                                        .getStringExtra("songUrl");
                                                SongInformationBean instance = (SongInformationBean) informationInterface;
                                                String intentSong = songInfoActivity.getIntent()
                                                        .getStringExtra("song");
                                                String intentArtist = songInfoActivity.getIntent()
                                                        .getStringExtra("artist");

                                                // When the screen was opened with a song URL and the
                                                // bean matches the intent's song and artist ignoring
                                                // case, that URL is searched directly. Otherwise
                                                // artist and song are joined with the @@@ separator,
                                                // e.g. A and B give A@@@B.
                                                if (songUrl != null && intentSong != null && intentArtist != null && instance.getArtist()
                                                        .equalsIgnoreCase(intentArtist) && instance.getSong()
                                                        .equalsIgnoreCase(intentSong)) {
                                                    mainActivity.searchSong(songUrl, SearchType.INTENT);
                                                } else {
                                                    mainActivity.searchSong(instance.getArtist() + "@@@" + instance.getSong(), SearchType.SONG);
                                                }
                                                StatisticsBackendHandler.sendSearchUsed("songInfo-song", mainActivity.getApplicationContext());
                                            } else if (informationInterface instanceof ArtistInformationBean) {
                                                ArtistInformationBean instance = (ArtistInformationBean)
                                                        informationInterface;
                                                mainActivity.searchSong(instance.getArtist(), SearchType.ARTIST);
                                                StatisticsBackendHandler.sendSearchUsed("songInfo-artist", mainActivity.getApplicationContext());
                                            } else if (informationInterface instanceof AlbumInformationBean) {
                                                AlbumInformationBean instance = (AlbumInformationBean) informationInterface;
                                                List<SongChartBean> trackList = getAlbumTrackList(instance);

                                                // Chart type, track list and a title such as Album -
                                                // Artist are stored in the singleton before the
                                                // search starts at the first track, whose link is
                                                // "none" as set by getAlbumTrackList.
                                                ChartType chartType = ChartType.ALBUM;
                                                CrossApplicationReferencesSingleton.getInstance()
                                                        .setSelectedChartType(chartType);
                                                CrossApplicationReferencesSingleton.getInstance()
                                                        .setSelectedSongList(trackList);
                                                CrossApplicationReferencesSingleton.getInstance()
                                                        .setAlbumName(instance.getAlbumName() + " - " + instance.getArtist());

                                                mainActivity.searchSong(trackList.get(0)
                                                        .getLink(), SearchType.CHART);
                                                StatisticsBackendHandler.sendSearchUsed("songInfo-album", mainActivity.getApplicationContext());
                                            }

                                            ClickScaleAnimator.addAnimation(playButton);
                                        }
                                    }
                                }
                            });

                    // Animates in only if isVisible is still true, which it is when this branch
                    // was chosen, unless the tag is already Visible.
                    showButton();

                    CustomFabBehavior behavior = CrossApplicationReferencesSingleton.getInstance()
                            .getCustomFabBehavior();
                    // The custom FAB behavior has its threshold flag reset only when one is
                    // registered in the singleton.
                    if (behavior != null) behavior.resetThresholdChanged();
                }
            });
        }
    }

    /**
     * Animates the button in only if the tag is missing, or it is Hidden while isVisible is true.
     * A Visible button is left alone, and a Hidden one stays hidden once the content rejected it.
     * The tag check and the height record happen on the calling thread, and the animation on the
     * UI thread.
     */
    public void showButton() {
        try {
            if (playButton.getTag() == null || (playButton.getTag()
                    .equals("Hidden") && isVisible)) {
                CrossApplicationReferencesSingleton.getInstance()
                        .setPlayButtonHeight(playButton.getHeight());

                songInfoActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        playButton.clearAnimation();
                        // The tag becomes Visible as the animation starts, so clicks are accepted
                        // at once and a following hideButton will shrink the button.
                        playButton.setTag("Visible");
                        ViewPropertyAnimator zoomAnimation = playButton.animate()
                                .scaleX(1)
                                .scaleY(1)
                                .setDuration(APPEAR_ANIMATION_TIME);
                        // The overshoot interpolator lets the scale pass 1 briefly before
                        // settling.
                        zoomAnimation.setInterpolator(new OvershootInterpolator());
                        zoomAnimation.start();
                    }
                });
            }
        } catch (Exception e) {

        }
    }

    /**
     * Builds one chart entry per album track, all sharing the album's artist and image URL and all
     * with the link "none".
     */
    private List<SongChartBean> getAlbumTrackList(AlbumInformationBean instance) {
        List<SongChartBean> trackList = new ArrayList<>();
        for (String track : instance.getTracks()) {
            SongChartBean songChartBean = new SongChartBean();
            songChartBean.setArtist(instance.getArtist());
            // Keeps only the text before the first @@@, e.g. "Intro@@@x" becomes "Intro", and a
            // track without @@@ is kept whole.
            songChartBean.setSong(track.split("@@@")[0]);
            songChartBean.setImageUrl(instance.getImageUrl());
            songChartBean.setLink("none");

            trackList.add(songChartBean);
        }
        return trackList;
    }

}
