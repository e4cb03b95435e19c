/*
 * Drives the player screen's song area: it fills the user and song text views, makes them open
 * links, shows the source footer text and logos, and runs the two vote buttons and the repeat-one
 * button. configure must run first, since it stores the activity and the views that every later
 * method reads. Each new song goes through setViewsForSong, which sets the texts and then calls
 * configureFooterAndThumbs. That method compares the song with the previous one through
 * wasPreviousLocal. On a switch between local and streamed songs it animates the logos and
 * buttons, and otherwise it sets them at once. The same two buttons act as like/dislike for
 * streamed songs and as shuffle/repeat toggles for local files.
 */
package com.tellaren.rndradio.handlers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.animations.OnPressureAnimation;
import com.tellaren.rndradio.beans.SongInfo;
import com.tellaren.rndradio.common.utilities.CommonVariables;
import com.tellaren.rndradio.common.utilities.StringUtilities;
import com.tellaren.rndradio.custom.views.CustomTextView;
import com.tellaren.rndradio.custom.views.FocusedTextView;
import com.tellaren.rndradio.custom.views.LogoView;
import com.tellaren.rndradio.enums.PlaySetting;
import com.tellaren.rndradio.enums.SongVote;
import com.tellaren.rndradio.enums.StreamingSource;
import com.tellaren.rndradio.handlers.preferences.CommunitySuggestionHandler;
import com.tellaren.rndradio.handlers.preferences.FirstTimesHandler;
import com.tellaren.rndradio.singletons.FragmentUtilitiesSingleton;
import com.tellaren.rndradio.singletons.LocalPlaySettingsSingleton;
import com.tellaren.rndradio.singletons.RootUserSingleton;
import com.tellaren.rndradio.singletons.SongVotesSingleton;
import com.tellaren.rndradio.viewPager.objects.CustomViewPager;

import java.util.Locale;

public class SongInfoTextViewsHandler {

    /**
     * Duration in milliseconds of the footer logo scale animations; animateThumbs halves it, so
     * each thumbs shrink and grow step takes 500 ms.
     */
    private static final int FOOTER_LOGO_ANIMATION_TIME = 1000;

    /**
     * Null until the first song is shown, then whether the last song was a local file. Null sends
     * configureFooterAndThumbs to the no-animation branch.
     */
    private Boolean wasPreviousLocal = null;

    private MainActivity mainActivity;

    /**
     * Assigned in configure; any method that reads these before configure runs throws a
     * NullPointerException.
     */
    private CustomTextView userTextView;
    private CustomTextView songTextView;

    /**
     * Alpha for a button whose vote or setting is on, and for one that is off; setThumbsColor,
     * setLocalSettingsButtonColor and setRepeatOneButtonColor all use them.
     */
    private static final float THUMBS_ACTIVE_ALPHA = 0.8f, THUMBS_ALPHA = 0.5f;
    /**
     * Peak scale of the pulse that setThumbsColor plays on a voted button. The pulse grows for
     * half of THUMBS_ANIMATION_TIME and shrinks back for the other half.
     */
    private static final float THUMBS_ANIMATION_SCALE = 1.5f;
    private static final long THUMBS_ANIMATION_TIME = 300;
    /**
     * The next four arrays are parallel and indexed by button position: index 0 is thumbs up, LIKE
     * and green, and index 1 is thumbs down, DISLIKE and red. executeThumbAction finds the
     * opposite vote with (j + 1) % 2, which works only while there are exactly two entries.
     */
    private static final int[] THUMBS_BUTTONS_IDS = new int[] {R.id.thumbsUp, R.id.thumbsDown};
    private static final int[] THUMBS_BUTTONS_IMAGES = new int[] {R.drawable.ic_thumb_up_white_24dp,
            R.drawable.ic_thumb_down_white_24dp};
    private static final int[] THUMBS_COLORS = new int[] {Color.GREEN, Color.RED};
    private static final SongVote[] THUMBS_VOTES = new SongVote[] {SongVote.LIKE, SongVote.DISLIKE};

    /**
     * In local mode the same two buttons show these icons. Index 0 is shuffle and index 1 is
     * repeat, and setLocalSettingsButtonColor assumes that order when it picks which setting to
     * read.
     */
    private static final int[] LOCAL_SETTING_IMAGES = new int[] {R.drawable.ic_shuffle_white_24dp, R.drawable.ic_repeat_white_24dp};
    private static final PlaySetting[] PLAY_SETTINGS = new PlaySetting[] {PlaySetting.SHUFFLE, PlaySetting.REPEAT};
    /**
     * Tint for active local settings and for repeat-one. It is set in configure, so it stays 0
     * until then.
     */
    private int LOCAL_SETTINGS_COLOR;

    /**
     * Default text colours captured in configure, used to restore each text view after the red
     * pressed highlight.
     */
    private int userTextColor;
    private int songTextColor;

    /**
     * Looks up and stores the views, records their default colours, attaches press animations to
     * the two footer logos, and listens for page scrolling. Must be called once before
     * setViewsForSong.
     */
    public void configure(MainActivity mainActivity) {

        this.mainActivity = mainActivity;
        // The user view is textView4 and the song view is textView3; the cast just below requires
        // the song view to be a FocusedTextView.
        this.userTextView = mainActivity.findViewById(R.id.textView4);
        this.songTextView = mainActivity.findViewById(R.id.textView3);
        ((FocusedTextView) this.songTextView).setMainActivity(mainActivity);

        // getDefaultColor returns the colour of the view's default state, captured before any
        // press highlight can change it.
        userTextColor = this.userTextView.getTextColors().getDefaultColor();
        songTextColor = this.songTextView.getTextColors().getDefaultColor();

        // Initial press animations with fixed links. configureButtomLogos later re-attaches one to
        // the source logo, using the current song's source home page.
        OnPressureAnimation.addPressureAnimation(mainActivity.findViewById(R.id.lastFMView), "http://www.lastfm.com", mainActivity);
        OnPressureAnimation.addPressureAnimation(mainActivity.findViewById(R.id.soundCloudView), "http://www.soundcloud.com", mainActivity);

        // The parsed colour is stored here once and reused by every setting and repeat-one tint.
        LOCAL_SETTINGS_COLOR = Color.parseColor("#42A5F5");

        // The listener reacts only when a scroll settles, so a swipe triggers at most one refresh
        // check.
        final CustomViewPager viewPager = mainActivity.findViewById(R.id.pager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // SCROLL_STATE_IDLE arrives once a drag or settle animation has ended and the
                // pager rests on a page.
                if(state == ViewPager.SCROLL_STATE_IDLE) {
                    checkSongViewRefresh(viewPager.getCurrentItem(), viewPager);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }
        });
    }

    /**
     * Only when the pager rests on the player page does this re-assign the song text to itself.
     * That makes the TextView lay out and draw the text again after paging away and back. Other
     * pages are ignored.
     */
    private void checkSongViewRefresh(int currentItem, final ViewPager viewPager) {
        if(currentItem == FragmentUtilitiesSingleton.getInstance().getPlayerPageId()) {
            // Posting runs the reset after the pager's current layout pass instead of during the
            // scroll-state callback.
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    songTextView.setText(songTextView.getText());
                }
            });
        }
    }

    /**
     * Shows the social user and title, binds up to two space-separated links, and updates the
     * footer and buttons. For example, links "a b" bind a to the song view and b to the user view.
     * A single link binds only the song view. An empty string binds neither, so each view keeps
     * any listener from an earlier song.
     */
    public void setViewsForSong(final SongInfo songInfo) {

        userTextView.setText(songInfo.getSocialUser());
        songTextView.setText(songInfo.getSocialTitle());

        // compareTo("") is 0 only for the empty string, so a non-empty links value always yields
        // at least one element after split.
        if(songInfo.getLinks().compareTo("") != 0) {
            String[] linksList = songInfo.getLinks().split(" ");

            configureClickOnTextView(songTextView, songTextColor, linksList[0]);

            if (linksList.length > 1)
                configureClickOnTextView(userTextView, userTextColor, linksList[1]);
        }

        configureFooterAndThumbs(songInfo);
    }

    /**
     * Turns a text view into a link: it shows red while pressed and opens the URL in a VIEW intent
     * on release. The listener returns true, so the view consumes every touch event itself.
     */
    private void configureClickOnTextView(final CustomTextView customTextView, final int textViewColor, final String url) {
        customTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Only ACTION_DOWN highlights. Every other action, including the first MOVE or a
                // CANCEL, restores the stored colour, and only ACTION_UP goes on to open the link.
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    customTextView.setTextColor(Color.RED);
                } else {
                    customTextView.setTextColor(textViewColor);
                    if(event.getAction() == MotionEvent.ACTION_UP) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        // The activity starts only when isIntentValid accepts the intent, and any
                        // exception from startActivity is swallowed, so a bad URL leaves the
                        // screen unchanged.
                        if(CommonVariables.isIntentValid(i, mainActivity.getApplicationContext())) {
                            try {
                                mainActivity.startActivity(i);
                            } catch (Exception e) {}
                        }
                    }
                }
                // Forces a redraw so the colour change shows right away.
                customTextView.invalidate();
                return true;
            }
        });
    }

    /**
     * Writes the source line, then either animates the logos and buttons into their new mode or
     * sets them at once. It animates only when a previous song exists and its local flag differs
     * from this song's.
     */
    private void configureFooterAndThumbs(final SongInfo songInfo) {

        // Streamed songs show the "from" string plus the source name. The name is lowercased with
        // Locale.ENGLISH so the device locale cannot change the letters, then capitalized by
        // StringUtilities.
        String textToAdd = songInfo.isLocalFile() ? mainActivity.getString(R.string.fromLocalLibrary) :
                (mainActivity.getString(R.string.from) + " " + StringUtilities.capitalizeString(songInfo.getSource().toString().toLowerCase(Locale.ENGLISH)));
        TextView sourceInfoTextView = mainActivity.findViewById(R.id.sourceInfoTextView);
        // The source line is set only if the view is present; a null lookup is skipped without
        // error.
        if(sourceInfoTextView != null)
            sourceInfoTextView.setText(textToAdd);

        // Example: the first song is streamed, so the flag is null and the else branch runs. If
        // the next song is local, true differs from false and both animations play. A third local
        // song then goes back to the else branch.
        if (wasPreviousLocal != null && wasPreviousLocal != songInfo.isLocalFile()) {
            // Local and soundcloud logos animations
            animateFooterLogos(songInfo);

            // Thumbs up and down animation
            animateThumbs(songInfo);

            // The flag is updated right after the animations are started. Their listeners later
            // configure the logos and buttons for this song.
            wasPreviousLocal = songInfo.isLocalFile();
        } else {
            wasPreviousLocal = songInfo.isLocalFile();
            // No transition, so the footer logos and the two buttons are switched to this song's
            // mode immediately.
            configureButtomLogos(songInfo);
            if (!songInfo.isLocalFile())
                adaptThumbsButtons(songInfo);
            else
                setLocalActionsButtons();
        }
    }

    /**
     * Puts the two buttons in vote mode for a streamed song. The first link is the key under which
     * SongVotesSingleton stores votes, and null links use the empty string. Each button is
     * recoloured from its stored vote and wired to executeThumbAction.
     */
    private void adaptThumbsButtons(final SongInfo songInfo) {

        String bitMapLink;

        // The null check guards split here, unlike setViewsForSong.
        if (songInfo.getLinks() == null)
            bitMapLink = "";
        else
            bitMapLink = songInfo.getLinks().split(" ")[0];

        setThumbsColor(bitMapLink, false);

        // Each iteration has its own try, so a failure on one button, such as a missing view, does
        // not stop the other from being set.
        for (int i = 0; i < THUMBS_BUTTONS_IDS.length; i++) {
            try {
                ImageButton thumbsImage = mainActivity.findViewById(THUMBS_BUTTONS_IDS[i]);
                thumbsImage.setImageResource(THUMBS_BUTTONS_IMAGES[i]);
                // Copied into finals so the listener keeps this button's index and key.
                final int j = i;
                final String bitMapPicLink = bitMapLink;
                thumbsImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        executeThumbAction(songInfo, bitMapPicLink, j, false);
                    }
                });
                // Long press is added only for root users and sends the vote with isRoot true.
                // Non-root users get only the plain click.
                if(RootUserSingleton.getInstance().isRoot()) {
                    thumbsImage.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            executeThumbAction(songInfo, bitMapPicLink, j, true);
                            return true;
                        }
                    });
                }
            } catch (Exception e) {
            }
        }
        try {
            ImageButton repeatOneImageButton = mainActivity.findViewById(R.id.repeatOne);
            final String finalBitMapLink = bitMapLink;
            // In vote mode a repeat-one click toggles the activity's flag and redraws the thumbs.
            // setThumbsColor ends by recolouring repeat-one too.
            repeatOneImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mainActivity.switchRepeatOneValue();
                    setThumbsColor(finalBitMapLink, false);
                }
            });
        } catch (Exception e) {}
    }

    /**
     * Toggles a vote. If the song does not yet hold vote j, any opposite vote is removed first, so
     * a song never holds both; then vote j is stored, the player reacts, and the vote is sent in
     * the background. If the song already holds vote j, the vote is only removed. The isRoot
     * argument marks a long-press vote; RootUserSingleton separately decides the player reaction.
     */
    private void executeThumbAction(final SongInfo songInfo, final String bitMapPicLink, final int j, final boolean isRoot) {
        if(!SongVotesSingleton.getInstance(mainActivity.getApplicationContext()).isSongPresent(bitMapPicLink, THUMBS_VOTES[j])) {
            // Example: j = 1 (dislike) gives (1 + 1) % 2 = 0, so any LIKE is removed before
            // DISLIKE is added; j = 0 removes DISLIKE.
            SongVotesSingleton.getInstance(mainActivity.getApplicationContext()).removeSong(bitMapPicLink, THUMBS_VOTES[(j + 1) % 2], mainActivity.getApplicationContext());
            SongVotesSingleton.getInstance(mainActivity.getApplicationContext()).addSong(songInfo, THUMBS_VOTES[j], mainActivity.getApplicationContext());
            // A root user's dislike searches for another version of the song, while anyone else
            // skips to the next song. A like adds the song to scrobbling.
            if (THUMBS_VOTES[j] == SongVote.DISLIKE) {
                if(RootUserSingleton.getInstance().isRoot())
                    mainActivity.searchAnotherVersion();
                else
                    mainActivity.nextSong();
            } else if (THUMBS_VOTES[j] == SongVote.LIKE) {
                mainActivity.addSongToScrobbling();
            }
            // The community call runs on its own minimum-priority thread so the click handler is
            // not held up by it.
            Thread sendSongVoteThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Suggest vote to community
                    CommunitySuggestionHandler.sendSongVote(songInfo, THUMBS_VOTES[j], isRoot);
                    if (isRoot) {
                        // The toast must be built on the UI thread, so the background thread posts
                        // it there. It sits at the top, offset down by the header height, with its
                        // message text turned red.
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast toast = Toast.makeText(mainActivity.getApplicationContext(), "Root vote sent!!", Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, mainActivity.getHeaderHeight());

                                TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
                                v.setTextColor(Color.RED);

                                toast.show();
                            }
                        });
                    }
                }
            });
            sendSongVoteThread.setPriority(Thread.MIN_PRIORITY);
            sendSongVoteThread.start();
        } else {
            // The second click on an already voted button takes the vote off without a player
            // action or community message.
            SongVotesSingleton.getInstance(mainActivity.getApplicationContext()).removeSong(bitMapPicLink, THUMBS_VOTES[j], mainActivity.getApplicationContext());

        }

        // The buttons are recoloured with the pulse only for root users or for likes. A non-root
        // dislike leaves them as they are, since that path has already moved to the next song.
        if(RootUserSingleton.getInstance().isRoot() || THUMBS_VOTES[j] == SongVote.LIKE)
            setThumbsColor(bitMapPicLink, true);

        // The check and the 500 ms pause run off the UI thread, and the tips dialog appears only
        // for non-root users while isFirstTimeLike returns true.
        new Thread(new Runnable() { // just to show the "first time like" message
            @Override
            public void run() {
                if(FirstTimesHandler.isFirstTimeLike(mainActivity.getApplicationContext()) && !RootUserSingleton.getInstance().isRoot()) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                    DialogsHandler.showTipsDialog(R.string.likeTips, mainActivity);
                }
            }
        }).start();
    }

    /**
     * Colours each vote button from the stored votes for bitMapLink. A voted button gets the
     * active alpha and its green or red tint, and can pulse when animate is true. An unvoted one
     * gets the lower alpha and white. The repeat-one button is recoloured at the end.
     */
    private void setThumbsColor(final String bitMapLink, final boolean animate) {
        for (int i = 0; i < THUMBS_BUTTONS_IDS.length; i++) {
            try {
                final ImageButton thumbsImage = mainActivity.findViewById(THUMBS_BUTTONS_IDS[i]);

                if(SongVotesSingleton.getInstance(mainActivity.getApplicationContext()).isSongPresent(bitMapLink, THUMBS_VOTES[i])) {
                    // A 1 ms ObjectAnimator with one value animates from the current alpha to the
                    // target, so the change is in effect immediately.
                    ObjectAnimator.ofFloat(thumbsImage, "alpha", new float[]{THUMBS_ACTIVE_ALPHA}).setDuration(1).start();
                    thumbsImage.setColorFilter(THUMBS_COLORS[i], PorterDuff.Mode.SRC_IN);
                    if(animate) {
                        AnimatorSet first = new AnimatorSet();
                        // Pulse: scaleX and scaleY grow together to 1.5 in 150 ms, and the second
                        // set brings them back to 1 in another 150 ms.
                        ObjectAnimator enlargeX = ObjectAnimator.ofFloat(thumbsImage, "scaleX", new float[]{THUMBS_ANIMATION_SCALE}).setDuration(THUMBS_ANIMATION_TIME / 2);
                        ObjectAnimator enlargeY = ObjectAnimator.ofFloat(thumbsImage, "scaleY", new float[]{THUMBS_ANIMATION_SCALE}).setDuration(THUMBS_ANIMATION_TIME / 2);
                        first.playTogether(enlargeX, enlargeY);

                        AnimatorSet second = new AnimatorSet();
                        ObjectAnimator returnX = ObjectAnimator.ofFloat(thumbsImage, "scaleX", new float[]{1f}).setDuration(THUMBS_ANIMATION_TIME / 2);
                        ObjectAnimator returnY = ObjectAnimator.ofFloat(thumbsImage, "scaleY", new float[]{1f}).setDuration(THUMBS_ANIMATION_TIME / 2);
                        second.playTogether(returnX, returnY);

                        AnimatorSet set = new AnimatorSet();
                        // playSequentially makes the shrink start only after the growth ends.
                        set.playSequentially(first, second);

                        set.start();
                    }
                } else {
                    ObjectAnimator.ofFloat(thumbsImage, "alpha", new float[]{THUMBS_ALPHA}).setDuration(1).start();
                    thumbsImage.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                }
            } catch (Exception e) {}
        }
        setRepeatOneButtonColor();
    }

    /**
     * Puts the two vote buttons in local mode: button 0 toggles shuffle and button 1 toggles
     * repeat. Each button shows its setting's icon and colour, and the repeat-one button is
     * rebound.
     */
    private void setLocalActionsButtons() {
        for(int i = 0; i < THUMBS_BUTTONS_IDS.length; i++) {
            try {
                final int j = i;
                final ImageButton imageButton = mainActivity.findViewById(THUMBS_BUTTONS_IDS[i]);
                imageButton.setImageResource(LOCAL_SETTING_IMAGES[i]);
                setLocalSettingsButtonColor(i, imageButton);

                imageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The stored setting is flipped first, so the recolour below reads the new
                        // state.
                        LocalPlaySettingsSingleton.getInstance(mainActivity.getApplicationContext()).switchSettingState(PLAY_SETTINGS[j], mainActivity.getApplicationContext());

                        // Only a shuffle change rebuilds the local song queue; repeat does not.
                        if(PLAY_SETTINGS[j] == PlaySetting.SHUFFLE)
                            mainActivity.refreshLocalSongsQueue();

                        setLocalSettingsButtonColor(j, imageButton);

                    }
                });
                // Clears any root long-press vote left from vote mode, so a long press cannot vote
                // on a local file.
                imageButton.setOnLongClickListener(null);
            } catch (Exception e) {}
        }
        setRepeatOneButtonColor();
        try {
            ImageButton repeatOneImageButton = mainActivity.findViewById(R.id.repeatOne);
            // Unlike in vote mode, this click recolours only repeat-one, because the buttons show
            // settings and not votes.
            repeatOneImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mainActivity.switchRepeatOneValue();
                    setRepeatOneButtonColor();
                }
            });
        } catch (Exception e) {}
    }

    /**
     * Index 0 reads shuffle and any other index reads repeat, matching the order of PLAY_SETTINGS.
     * An active setting gets the active alpha and the settings colour, and an inactive one gets
     * the lower alpha and white.
     */
    private void setLocalSettingsButtonColor(final int i, final ImageButton imageButton) {
        boolean isActive = (i == 0) ? LocalPlaySettingsSingleton.getInstance(mainActivity.getApplicationContext()).isShuffleActivated() :
                LocalPlaySettingsSingleton.getInstance(mainActivity.getApplicationContext()).isRepeatActivated();
        if(isActive) {
            ObjectAnimator.ofFloat(imageButton, "alpha", new float[]{THUMBS_ACTIVE_ALPHA}).setDuration(1).start();
            imageButton.setColorFilter(LOCAL_SETTINGS_COLOR, PorterDuff.Mode.SRC_IN);
        } else {
            ObjectAnimator.ofFloat(imageButton, "alpha", new float[]{THUMBS_ALPHA}).setDuration(1).start();
            imageButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Public so other code can recolour repeat-one after changing the activity's
     * repeat-current-song flag. The button uses the settings colour when the flag is on and white
     * when it is off.
     */
    public void setRepeatOneButtonColor() {
        try {
            ImageButton repeatOneImageButton = mainActivity.findViewById(R.id.repeatOne);
            if(mainActivity.isRepeatCurrentSong()) {
                ObjectAnimator.ofFloat(repeatOneImageButton, "alpha", new float[]{THUMBS_ACTIVE_ALPHA}).setDuration(1).start();
                repeatOneImageButton.setColorFilter(LOCAL_SETTINGS_COLOR, PorterDuff.Mode.SRC_IN);
            } else {
                ObjectAnimator.ofFloat(repeatOneImageButton, "alpha", new float[]{THUMBS_ALPHA}).setDuration(1).start();
                repeatOneImageButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            }
        } catch (Exception e) {}
    }

    /**
     * Shows or hides the footer logos for the song. It first waits for the source logo view to
     * exist, polling at most 5 times with 500 ms sleeps, which blocks the calling thread for up to
     * 2500 ms. An interrupted sleep does not advance the count.
     */
    private void configureButtomLogos(final SongInfo songInfo) {
        int count = 0;

        while (mainActivity.findViewById(R.id.soundCloudView) == null && count < 5) {
            try {
                Thread.sleep(500);
                count++;
            } catch (Exception e) {
            }
        }

        final LogoView logoView = mainActivity.findViewById(R.id.soundCloudView);

        try {
            // Both branches post their view changes with runOnUiThread, so the method can be
            // called from any thread.
            if (songInfo.isLocalFile()) {
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // clearAnimation runs before hiding so a running view animation does not
                        // keep showing the logos.
                        logoView.clearAnimation();
                        logoView.setVisibility(View.INVISIBLE);

                        mainActivity.findViewById(R.id.lastFMView).clearAnimation();
                        mainActivity.findViewById(R.id.lastFMView).setVisibility(View.INVISIBLE);
                    }
                });
            } else {
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The image and the press target both follow the song's source;
                        // StreamingSource maps the source to a logo resource and a home page
                        // address.
                        logoView.setImageResource(StreamingSource.getLogoResourceId(songInfo.getSource()));

                        OnPressureAnimation.addPressureAnimation(logoView,
                                StreamingSource.getHomePageAddress(songInfo.getSource()), mainActivity);

                        logoView.setVisibility(View.VISIBLE);
                        mainActivity.findViewById(R.id.lastFMView).setVisibility(View.VISIBLE);
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    /**
     * On the UI thread, scales both footer logos on X and Y, giving four animators of 1000 ms
     * each, after making the logos visible so the motion shows. A switch to local shrinks them
     * from 1 to 0, and each animator calls configureButtomLogos at its end to hide them. A switch
     * to streaming grows them from 0 to 1 with overshoot, and each animator calls
     * configureButtomLogos at its start to set the new logo.
     */
    private void animateFooterLogos(final SongInfo songInfo) {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int[] footerLogosIds = new int[]{R.id.soundCloudView, R.id.lastFMView};
                String[] properties = new String[]{"scaleX", "scaleY"};
                for (int i = 0; i < footerLogosIds.length; i++) {
                    for (int j = 0; j < properties.length; j++) {
                        try {
                            mainActivity.findViewById(footerLogosIds[i]).setVisibility(View.VISIBLE);

                            ObjectAnimator footerLogoObjectAnimator;
                            if (songInfo.isLocalFile()) {
                                footerLogoObjectAnimator = ObjectAnimator.ofFloat(mainActivity.findViewById(footerLogosIds[i]), properties[j], new float[]{1f, 0f}).setDuration(FOOTER_LOGO_ANIMATION_TIME);
                                footerLogoObjectAnimator.setInterpolator(new DecelerateInterpolator());
                                footerLogoObjectAnimator.addListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        configureButtomLogos(songInfo);
                                    }
                                });
                            } else {
                                footerLogoObjectAnimator = ObjectAnimator.ofFloat(mainActivity.findViewById(footerLogosIds[i]), properties[j], new float[]{0f, 1f}).setDuration(FOOTER_LOGO_ANIMATION_TIME);
                                footerLogoObjectAnimator.setInterpolator(new OvershootInterpolator());
                                footerLogoObjectAnimator.addListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                        configureButtomLogos(songInfo);
                                    }
                                });
                            }

                            footerLogoObjectAnimator.start();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        });
    }

    /**
     * On the UI thread, plays a 500 ms shrink and then a 500 ms grow on both vote buttons, on X
     * and Y, as four sequences that start together. Only the last pair, thumbsDown scaleY, gets
     * listeners, because all four end at the same time and one callback is enough.
     */
    private void animateThumbs(final SongInfo songInfo) {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int[] thumbsIds = new int[]{R.id.thumbsUp, R.id.thumbsDown};
                String[] properties = new String[]{"scaleX", "scaleY"};
                for (int i = 0; i < thumbsIds.length; i++) {
                    for (int j = 0; j < properties.length; j++) {
                        final ObjectAnimator thumbsDisappearing = ObjectAnimator.ofFloat(mainActivity.findViewById(thumbsIds[i]), properties[j], new float[]{1f, 0f}).setDuration(FOOTER_LOGO_ANIMATION_TIME / 2);
                        thumbsDisappearing.setInterpolator(new AccelerateInterpolator());
                        // While the buttons are invisible, the end of the shrink switches them to
                        // vote or local mode, so the new icons appear as they grow back.
                        if (i == 1 && j == 1)
                            thumbsDisappearing.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    if (!songInfo.isLocalFile()) {
                                        adaptThumbsButtons(songInfo);
                                    } else
                                        setLocalActionsButtons();
                                }
                            });


                        final ObjectAnimator thumbsAppearing = ObjectAnimator.ofFloat(mainActivity.findViewById(thumbsIds[i]), properties[j], new float[]{0f, 1f}).setDuration(FOOTER_LOGO_ANIMATION_TIME / 2);
                        thumbsAppearing.setInterpolator(new DecelerateInterpolator());
                        // At the start of the grow a streamed song's buttons are recoloured again
                        // from the first link, or the empty string when the links are null.
                        if (i == 1 && j == 1)
                            thumbsAppearing.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    if (!songInfo.isLocalFile()) {
                                        String bitMapLink;
                                        if (songInfo.getLinks() == null)
                                            bitMapLink = "";
                                        else
                                            bitMapLink = songInfo.getLinks().split(" ")[0];

                                        setThumbsColor(bitMapLink, false);
                                    }
                                }
                            });

                        AnimatorSet animationSet = new AnimatorSet();
                        // playSequentially starts the grow only after the shrink ends, so the mode
                        // switch in the shrink listener runs before the recolour in the grow
                        // listener.
                        animationSet.playSequentially(thumbsDisappearing, thumbsAppearing);
                        animationSet.start();
                    }
                }
            }
        });
    }
}
