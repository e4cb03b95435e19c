/*
 * Wraps a MediaPlayer that prepares one track asynchronously and reports back to the main activity
 * and the owning LocalServerMusicPlayer. Remote http URLs are played through the local proxy, and
 * other sources are played directly. The prepared, error and completion listeners act only while
 * this player's URL still matches the activity's first song, so a stale player does not advance
 * the queue. Once the track is prepared, startPlaying starts it, makes this the shared primary
 * player and refreshes the UI, queue and notification on background threads.
 */
package com.tellaren.rndradio.music.player.local.server;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;

import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.singletons.CrossApplicationReferencesSingleton;

import java.net.URLEncoder;

public class CustomMediaPlayer extends MediaPlayer {

    private String url = "";
    /**
     * isPreparing stays true from preparePlayer until the prepared or error callback. prepareError
     * is set only by the error callback, and it is cleared by each new prepare and by each
     * successful one.
     */
    private boolean isPreparing = false;
    private LocalServerMusicPlayer localServerMusicPlayer;
    private boolean prepareError = false;

    public void preparePlayer(String url, Integer audioSessionId, LocalServer localServer, MainActivity mainActivity, LocalServerMusicPlayer localServerMusicPlayer) {
        this.url = url;
        this.localServerMusicPlayer = localServerMusicPlayer;
        isPreparing = true;
        prepareError = false;
        try {
            setAudioSessionId(audioSessionId);

            if (Build.VERSION.SDK_INT >= 21) {
                setAudioAttributes(new AudioAttributes.Builder()
                                .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .build()
                );
            } else {
                setAudioStreamType(AudioManager.STREAM_MUSIC);
            }

            if (url.startsWith("http")) {
                setDataSource("http://localhost:" + localServer.getPort() + "?url=" + URLEncoder.encode(url, "UTF-8"));
            } else {
                setDataSource(url);
            }

            setOnCompletionListener(new OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    try {
                        // When the current song ends, it restarts from 0 in repeat mode and
                        // otherwise advances. A player that is no longer current does nothing.
                        if(mainActivity.getFirstSong().getUrl().equals(CustomMediaPlayer.this.url)) {
                            if (mainActivity.isRepeatCurrentSong()) {
                                CustomMediaPlayer.this.localServerMusicPlayer.seekTo(0f);
                            } else {
                                mainActivity.nextSong();
                            }
                        }
                    } catch (Exception ignored) { }
                }
            });

            setOnErrorListener(new OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                    try {
                        // The flags record the failure for callers, and only the current song
                        // skips ahead. Returning false reports the error as not handled here.
                        isPreparing = false;
                        prepareError = true;
                        if (mainActivity.getFirstSong().getUrl().equals(CustomMediaPlayer.this.url)) {
                            mainActivity.nextSong();
                        }
                    } catch (Exception ignored) { }
                    return false;
                }
            });

            setOnPreparedListener(new OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer p) {
                    isPreparing = false;
                    prepareError = false;

                    try {
                        // Playback starts only if this track is still the current song and the
                        // owning player still holds this instance, so a player replaced during
                        // preparation stays silent.
                        if (mainActivity.getFirstSong().getUrl().equals(CustomMediaPlayer.this.url) && localServerMusicPlayer.isPlayerStillPresent(CustomMediaPlayer.this)) {
                            startPlaying(mainActivity);
                        }
                    } catch (Exception ignored) { }

                    //Start a thread to check and remove possible zero length song
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // After one second, the reported duration is handed to the owning
                                // player along with the URL, so a zero-length track can be caught.
                                Thread.sleep(1000);
                                localServerMusicPlayer.checkZeroLengthSong(CustomMediaPlayer.this.url, getDurationCustom());
                            } catch (Exception e) {
                            }
                        }
                    }).start();
                }
            });

            // This returns at once, and the outcome arrives through the prepared or error
            // listener.
            prepareAsync();
        } catch (Exception e) {
            // Synchronous failures, such as a rejected data source, skip to the next song when
            // this track is the current one.
            if (mainActivity.getFirstSong().getUrl().equals(CustomMediaPlayer.this.url)) {
                mainActivity.nextSong();
            }
        }
    }

    public void startPlaying(final MainActivity mainActivity) {
        try {
            // The steps after start() run only if it does not throw. Any failure among them also
            // skips to the next song.
            start();

            //Set this instance of CustomMediaPlayer as primary player
            CrossApplicationReferencesSingleton.getInstance().setMediaPlayer(this);

            //Enable pause button
            mainActivity.enablePauseButton();

            //Hide progress bar loading
            mainActivity.stopProgresBarLoading();

            //Need to reset scrobbler time
            mainActivity.resetScrobbling();

            //Need to start progress bar again
            mainActivity.updateProgressBarPlaying();

            // The queue refresh runs off the calling thread. The cover is set 500 ms later on
            // another thread, using whatever song is first at that moment.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    //Update queue list
                    localServerMusicPlayer.updateQueueList();

                    //After a short delay, set cover image to notification
                    if(mainActivity.getFirstSong() != null) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(500);
                                    mainActivity.setCoverImageToNotification(mainActivity.getFirstSong().getBitmapImage());
                                } catch (Exception ignored) {}
                            }
                        }).start();
                    }
                }
            }).start();
        } catch (Exception e) {
            mainActivity.nextSong();
        }
    }

    public boolean isPreparing() {
        return isPreparing;
    }

    public String getUrl() {
        return url;
    }

    public boolean isPrepareError() {
        return prepareError;
    }

    public int getDurationCustom() {
        return getDuration();
    }

}
