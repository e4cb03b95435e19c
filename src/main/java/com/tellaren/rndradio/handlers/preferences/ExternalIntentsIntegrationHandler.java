/*
 * Publishes the current song to other apps and to Bluetooth controllers. It broadcasts the
 * standard music "metachanged" and "playstatechanged" intents with track, artist, duration,
 * position, playing flag and this package as scrobbling source. While Bluetooth A2DP is on, it
 * also pushes metadata and playback state to a RemoteControlClient below Lollipop, or to a
 * MediaSessionCompat from Lollipop on. The constructor picks one of those two by SDK level, and on
 * Lollipop and later it turns hardware media-button presses into app broadcasts. The new-song and
 * state-changed sends record lastTrack and lastArtist, which the stop send reuses; close releases
 * whichever object the constructor created.
 */
package com.tellaren.rndradio.handlers.preferences;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.beans.SongInfo;
import com.tellaren.rndradio.common.utilities.StringUtilities;
import com.tellaren.rndradio.enums.ChartType;
import com.tellaren.rndradio.enums.PlaylistType;
import com.tellaren.rndradio.singletons.CrossApplicationReferencesSingleton;
import com.tellaren.rndradio.singletons.GenresSingleton;
import com.tellaren.rndradio.singletons.MoodsSingleton;
import com.tellaren.rndradio.singletons.PlaylistInfoSingleton;

public class ExternalIntentsIntegrationHandler {

    private final AudioManager mAudioManager;
    @SuppressWarnings("deprecation")
    private RemoteControlClient mRemoteControlClient;
    /**
     * Kept for the string resources and assets that getAlbumString reads.
     */
    private final Activity activity;
    /**
     * Set only from Lollipop on; the counterpart of mRemoteControlClient.
     */
    private MediaSessionCompat mMediaSession;

    /**
     * Start empty, so a stop broadcast sent before any song was announced carries empty track and
     * artist.
     */
    private String lastTrack = "";
    private String lastArtist = "";


    public ExternalIntentsIntegrationHandler(Activity activity){
        this.activity = activity;
        mAudioManager = (AudioManager) activity
                .getSystemService(Context.AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            // RemoteControlClient needs a PendingIntent to deliver media-button events; request
            // code 0 and no flags give a plain broadcast intent.
            PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(activity, 0, mediaButtonIntent, 0);
            mRemoteControlClient = new RemoteControlClient(mediaPendingIntent);
            mAudioManager.registerRemoteControlClient(mRemoteControlClient);
        } else {
            mMediaSession = new MediaSessionCompat(activity, "PlayerServiceMediaSession");
            // Without these flags the session would not be offered media buttons or transport
            // controls.
            mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                    MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mMediaSession.setCallback(new MediaSessionCompat.Callback() {
                @Override public boolean onMediaButtonEvent(Intent intent) {
                    if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
                        KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                        // A media-button intent without a key event is left to the default
                        // handling.
                        if (keyEvent == null) {
                            return super.onMediaButtonEvent(intent);
                        }
                        int keycode = keyEvent.getKeyCode();
                        int action  = keyEvent.getAction();
                        // Only ACTION_DOWN is handled, so one press triggers one command instead
                        // of one on down and another on up. Each command is a broadcast whose
                        // methodToCall extra names the operation the receiver should run.
                        if (action == KeyEvent.ACTION_DOWN && keycode == KeyEvent.KEYCODE_MEDIA_NEXT) {
                            Intent i = new Intent("com.tellaren.rndradio.activities.services.NotificationActionReceiver");
                            i.putExtra("methodToCall", "nextSong");
                            activity.getApplicationContext().sendBroadcast(i);
                        } else if (action == KeyEvent.ACTION_DOWN && keycode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                            Intent i = new Intent("com.tellaren.rndradio.activities.services.NotificationActionReceiver");
                            i.putExtra("methodToCall", "returnToSongInit");
                            activity.getApplicationContext().sendBroadcast(i);
                        } else if (action == KeyEvent.ACTION_DOWN && keycode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                            Intent i = new Intent("com.tellaren.rndradio.activities.services.NotificationActionReceiver");
                            i.putExtra("methodToCall", "pauseOrResumeSong");
                            activity.getApplicationContext().sendBroadcast(i);
                        }
                    }
                    // Runs after any forwarding, so the default session handling still sees every
                    // event.
                    return super.onMediaButtonEvent(intent);
                }
            });
            // A session must be active before the system routes media buttons to it.
            mMediaSession.setActive(true);
        }
    }

    /**
     * The song has just started, so duration and position are sent as 0 in both the broadcast and
     * the controller update.
     */
    public void sendIntentNewSong(MainActivity mainActivity){
        Intent iNewSong = new Intent();
        iNewSong.setAction("com.android.music.metachanged");
        Bundle bundle = new Bundle();
        SongInfo songInfo = mainActivity.getFirstSong();
        // With no current song the broadcast goes out without track and artist, and lastTrack and
        // lastArtist keep their previous values.
        if (songInfo != null) {
            bundle.putString("track", songInfo.getSong());
            bundle.putString("artist", songInfo.getArtist());
            lastTrack = songInfo.getSong();
            lastArtist = songInfo.getArtist();
            bundle.putString("track", songInfo.getSong());
            bundle.putString("artist", songInfo.getArtist());
        }
        bundle.putLong("duration", 0);
        bundle.putLong("position", 0l);
        bundle.putBoolean("playing", mainActivity.isSongPlaying());
        bundle.putString("scrobbling_source", mainActivity.getApplicationContext().getPackageName());
        iNewSong.putExtras(bundle);
        // Failures in broadcasting or in updating the controller are swallowed so that announcing
        // a song cannot interrupt the caller's playback flow.
        try {
            mainActivity.getApplicationContext().sendBroadcast(iNewSong);
        } catch (Exception e) {
        }
        try {
            // onTrackChanged reads songInfo without a null check; when no song exists, the
            // resulting exception ends here.
            onTrackChanged(songInfo, 0l, 0l, mainActivity.isSongPlaying());
        } catch (Exception e) {
        }
    }

    /**
     * Same as sendIntentNewSong, except that it reports the real duration and position from
     * MainActivity and so suits pause, resume and seek updates.
     */
    public void sendIntentStateChanged(MainActivity mainActivity){
        Intent playStateIntent = new Intent();
        playStateIntent.setAction("com.android.music.playstatechanged");
        Bundle bundle = new Bundle();
        SongInfo songInfo = mainActivity.getFirstSong();
        if (songInfo != null) {
            bundle.putString("track", songInfo.getSong());
            bundle.putString("artist", songInfo.getArtist());
            lastTrack = songInfo.getSong();
            lastArtist = songInfo.getArtist();
        }
        bundle.putLong("duration", mainActivity.getSongDuration());
        bundle.putLong("position", mainActivity.getSongPosition());
        bundle.putBoolean("playing", mainActivity.isSongPlaying());
        bundle.putString("scrobbling_source", mainActivity.getApplicationContext().getPackageName());
        playStateIntent.putExtras(bundle);
        try {
            mainActivity.getApplicationContext().sendBroadcast(playStateIntent);
        } catch (Exception e) {
        }
        try {
            onTrackChanged(songInfo, mainActivity.getSongDuration(), mainActivity.getSongPosition(), mainActivity.isSongPlaying());
        } catch (Exception e) {
        }
    }

    /**
     * It does not read the current song; it reuses the last announced track and artist and forces
     * playing to false. It leaves the RemoteControlClient or media session state unchanged.
     */
    public void sendIntentStopSong(MainActivity mainActivity){
        Intent playStateIntent = new Intent();
        playStateIntent.setAction("com.android.music.playstatechanged");
        Bundle bundle = new Bundle();
        bundle.putString("track", lastTrack);
        bundle.putString("artist", lastArtist);
        bundle.putLong("duration", mainActivity.getSongDuration());
        bundle.putLong("position", mainActivity.getSongPosition());
        bundle.putBoolean("playing", false);
        bundle.putString("scrobbling_source", mainActivity.getApplicationContext().getPackageName());
        playStateIntent.putExtras(bundle);
        try {
            mainActivity.getApplicationContext().sendBroadcast(playStateIntent);
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing unless the SDK is at least Jelly Bean MR2 and Bluetooth A2DP audio is on.
     * songInfo must be non-null.
     */
    private void onTrackChanged(SongInfo songInfo, long songDuration, long songPosition, boolean songPlaying) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && mAudioManager.isBluetoothA2dpOn()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // The true argument clears the previously stored metadata, so fields from the last
                // song do not carry over. apply then commits the edit.
                RemoteControlClient.MetadataEditor editor = mRemoteControlClient.editMetadata(true);
                editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, songInfo.getSong());
                editor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, songInfo.getArtist());
                editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, getAlbumString(songInfo));
                editor.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, songDuration);
                editor.apply();
                // Position is passed as the playback position and 1.0f as normal speed.
                mRemoteControlClient.setPlaybackState(songPlaying ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED, songPosition, 1.0f);
            } else {
                MediaMetadataCompat mediaMetadataCompat = new MediaMetadataCompat.Builder()
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, songInfo.getSong())
                        .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, songInfo.getArtist())
                        .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, getAlbumString(songInfo))
                        .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, songDuration)
                        .putBitmap(MediaMetadataCompat.METADATA_KEY_ART, songInfo.getBitmapImage())
                        .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, songInfo.getBitmapImage())
                        .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, songInfo.getImageUrl())
                        .putString(MediaMetadataCompat.METADATA_KEY_ART_URI, songInfo.getImageUrl())
                        .build();
                mMediaSession.setMetadata(mediaMetadataCompat);
                PlaybackStateCompat playbackState = new PlaybackStateCompat.Builder()
                        .setActions(PlaybackStateCompat.ACTION_PLAY)
                        .setState(songPlaying ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED, songPosition, 1.0f, SystemClock.elapsedRealtime())
                        .build();
                mMediaSession.setPlaybackState(playbackState);
            }
        }
    }

    /**
     * Builds the text shown in the album slot from the source of the current playlist rather than
     * from a real album. A local file gives the local-library label unless the last playlist was a
     * chart. Otherwise the label comes from the playlist type, for example "<radio> - <artist>"
     * for ARTIST or "<radio>: <song> - <artist>" for SONG, with unlisted types giving an empty
     * string.
     */
    private String getAlbumString(SongInfo songInfo){
        String result;
        PlaylistType playlistType = CrossApplicationReferencesSingleton.getInstance().getLastPlaylistType();
        if (songInfo.isLocalFile()
                && playlistType != PlaylistType.CHART){
            result = StringUtilities.capitalizeString(activity.getString(R.string.playingLocalLibrary));
        } else {
            switch (playlistType){
                case ARTIST:
                    result = activity.getString(R.string.radio) + " - " + PlaylistInfoSingleton.getInstance().getArtist();
                    break;
                case SONG:
                    result = activity.getString(R.string.radio) + ": " + PlaylistInfoSingleton.getInstance().getSong()
                            + " - " + PlaylistInfoSingleton.getInstance().getArtist();
                    break;
                case GENRE:
                case MOOD:
                case TAG:
                    String tagName = CrossApplicationReferencesSingleton.getInstance().getTagName();
                    // The tag name goes through genre localization first, and that result then
                    // goes through mood localization, so one path serves genre, mood and tag
                    // playlists.
                    String localizedString = GenresSingleton.getInstance(activity.getAssets()).getLocalizedGenre(tagName, activity.getApplicationContext());
                    localizedString = MoodsSingleton.getInstance(activity.getAssets()).getLocalizedMood(localizedString, activity.getApplicationContext());
                    result = activity.getString(R.string.radio) + " - " + localizedString;
                    break;
                case CHART:
                    ChartType selectedChartType = CrossApplicationReferencesSingleton.getInstance().getSelectedChartType();
                    // Favourites and the playlist type use labels; an album uses its stored name,
                    // and any other chart type uses the readable name from ChartType.
                    switch (selectedChartType){
                        case FAVOURITES:
                            result = StringUtilities.capitalizeString(activity.getString(R.string.playlistFromFavourites));
                            break;
                        case ALBUM:
                            result = CrossApplicationReferencesSingleton.getInstance().getAlbumName();
                            break;
                        case PLAYLIST:
                            result = CrossApplicationReferencesSingleton.getInstance().getPlaylistBean().getName();
                            break;
                        default:
                            result = ChartType.getReadableString(selectedChartType);
                            break;
                    }
                    break;
                default:
                    result = "";
                    break;

            }
        }
        return result;
    }

    public void close(){
        // Mirrors the constructor's SDK check, so only the object that was created is unregistered
        // or released.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mAudioManager.unregisterRemoteControlClient(mRemoteControlClient);
        } else {
            mMediaSession.release();
        }
    }

}
