/*
 * Downloads a song's URL to an mp3 file named after its social title, inside an app-named folder
 * on external storage. While the download runs, a floating action button scales in, and tapping it
 * cancels the download. downloadSong prepares the button and animation, then starts a worker
 * thread that streams the file through a 1024-byte buffer and checks the shared stopped flag
 * before each write. On success it writes ID3 tags for files under 20 MB, asks the media scanner
 * to index the file, hides the button and refreshes local songs on another thread. Any failure
 * hides the button and shows an error dialog.
 */
package com.tellaren.rndradio.handlers;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;

import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.beans.SongInfo;
import com.tellaren.rndradio.handlers.preferences.ThemeHandler;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.myid3.MyID3;

public class DownloadSongHandler {

    private static final int ANIMATION_TIME = 400;
    private MainActivity mainActivity;
    private View downloadWrapperView;
    /**
     * Set by the cancel click on the UI thread and read by the download thread; each new download
     * thread resets it to false.
     */
    private boolean stopped = false;
    private FloatingActionButton floatingActionButton;

    /**
     * Makes the wrapper visible, then, once the view has been laid out, runs hideProgressFab,
     * which scales it to nothing and sets it GONE, so the button starts hidden.
     */
    public void initialize(final MainActivity mainActivity){

        this.mainActivity  = mainActivity;

        downloadWrapperView = mainActivity.findViewById(R.id.downloadIconWrapper);

        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                downloadWrapperView.setVisibility(View.VISIBLE);
                downloadWrapperView.post(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressFab();
                    }
                });
            }
        });
    }


    public void downloadSong(final MainActivity mainActivity, final SongInfo songInfo){

        this.mainActivity = mainActivity;
        downloadWrapperView = mainActivity.findViewById(R.id.downloadIconWrapper);
        // Stays INVISIBLE until the scale-in animation's start callback makes it visible.
        downloadWrapperView.setVisibility(View.INVISIBLE);
        floatingActionButton = mainActivity.findViewById(R.id.downloadFab);
        ViewCompat.setBackgroundTintList(floatingActionButton,
                ColorStateList.valueOf(ThemeHandler.getPrimaryColor(mainActivity.getApplicationContext())));

        downloadWrapperView.post(new Runnable() {
            @Override
            public void run() {

                // Scales from 0 to 1 around the view's center; fillAfter keeps the final full size
                // once the animation ends.
                Animation animation = new ScaleAnimation(0f,1f,0f,1f,
                        ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                animation.setFillAfter(true);
                animation.setDuration(ANIMATION_TIME);
                animation.setInterpolator(new OvershootInterpolator());

                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        downloadWrapperView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                downloadWrapperView.startAnimation(animation);
                Toast.makeText(mainActivity.getApplicationContext(),
                        mainActivity.getString(R.string.songDownloadStarted), Toast.LENGTH_SHORT).show();
                floatingActionButton.setClickable(true);
                floatingActionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Setting stopped makes the copy loop break before its next write and the
                        // worker return before tagging. The file at the computed path is then
                        // deleted.
                        stopped = true;
                        hideProgressFab();
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mainActivity.getApplicationContext(),
                                        mainActivity.getString(R.string.downloadStopped), Toast.LENGTH_LONG).show();
                            }
                        });

                        try {
                            new File(getNewFilePath(songInfo)).delete();
                        }catch (Exception e){}
                    }
                });

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Reset inside the new thread, so a cancel left over from an earlier
                        // download does not stop this one.
                        stopped = false;
                        startDownload(songInfo);
                    }
                }).start();
            }


        });

    }

    /**
     * Runs on the worker thread. Any exception, including the IllegalArgumentException from
     * getNewFilePath, lands in the outer catch and produces the error dialog.
     */
    private void startDownload(final SongInfo songInfo){

        try {

            String newFileName = getNewFilePath(songInfo);

            URL url = new URL(songInfo.getUrl());
            InputStream ip = url.openConnection().getInputStream();
            BufferedInputStream bStream = new BufferedInputStream(ip);
            OutputStream opStream = new FileOutputStream(newFileName);

            byte data[] = new byte[1024];
            int read;

            // read returns -1 at end of stream. The stopped check comes before each write, so
            // after a cancel no further chunk is written.
            while ((read = bStream.read(data)) != -1) {

                if (stopped){
                    break;
                }
                opStream.write(data, 0, read);
            }

            opStream.flush();
            opStream.close();

            // A cancelled download returns here, skipping tagging, the media scan, the success
            // toast and the refresh.
            if (stopped){
                return;
            }

            // Setting song metadata
            try {

                File file = new File(newFileName);

                // 20 MB is the limit
                if (file.length() < 20*1024*1024){

                    MusicMetadataSet set = new MyID3().read(file);
                    final MusicMetadata metadata = new MusicMetadata("name");

                    // Artist, title and image come from mainActivity.getCurrentSong(), not from
                    // songInfo, so they reflect whatever song is current when tagging runs.
                    metadata.setArtist(mainActivity.getCurrentSong().getArtist());
                    metadata.setSongTitle(mainActivity.getCurrentSong().getSong());

                    final String imageUrl = mainActivity.getCurrentSong().getImageUrl();

                    // The image URL is stored in the comment with an "image-" prefix, and only
                    // when it is non-null and non-empty.
                    if (imageUrl != null && !imageUrl.equals("")){
                        metadata.setComment("image-"+imageUrl);
                    }

                    new MyID3().update(file, set, metadata);
                }
            }catch(Exception e){}

            final File src = new File(newFileName);
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The scan broadcast is always sent, but the toast and hide are skipped if a
                    // cancel arrived after the copy loop finished.
                    mainActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(src)));

                    if (!stopped){

                        Toast.makeText(mainActivity.getApplicationContext(),
                                mainActivity.getString(R.string.songDownloadFinished), Toast.LENGTH_LONG).show();
                        hideProgressFab();
                    }
                }
            });

            // refreshing local songs
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Refreshed on its own thread so the download thread can end without waiting
                    // for it.
                    mainActivity.refreshLocalSongs(true);
                }
            }).start();
        } catch (Exception e) {

            // displaying error message to user
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Reached for failures in path building, the network or file writing; the
                    // button is hidden before the dialog, whose OK button only closes it.
                    hideProgressFab();

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(mainActivity);
                    alertDialog.setTitle(mainActivity.getString(R.string.error));
                    alertDialog.setMessage(mainActivity.getString(R.string.songDownloadError));
                    alertDialog.setPositiveButton(mainActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    alertDialog.show();

                }
            });
        }
    }


    /**
     * Scales the wrapper from 1 to 0 around its center with an anticipate curve and sets it GONE
     * at the end; it starts an animation, so it must run on the UI thread.
     */
    private void hideProgressFab() {

        Animation animation = new ScaleAnimation(1f,0f,1f,0f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        animation.setFillAfter(true);
        animation.setDuration(ANIMATION_TIME);
        animation.setInterpolator(new AnticipateInterpolator());

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                downloadWrapperView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        downloadWrapperView.startAnimation(animation);
    }

    /**
     * Builds the path as external storage + "/" + app name + "/" + social title + ".mp3". It then
     * requires the canonical parent of that file to equal the canonical folder. A title such as
     * "a/b" resolves to a parent of folder/a, and "../x" resolves outside the folder; both throw
     * IllegalArgumentException, as does any IOException from canonicalisation.
     */
    private String getNewFilePath(SongInfo songInfo) {

        String folder = Environment.getExternalStorageDirectory().toString()
                + "/"+mainActivity.getString(R.string.app_name)+"/";
        String path = folder + songInfo.getSocialTitle() + ".mp3";

        try {
            String base = new File(folder).getCanonicalPath();
            File parent = new File(path).getCanonicalFile().getParentFile();
            if (parent == null || !parent.getPath().equals(base)) {
                throw new IllegalArgumentException("File name is not inside the download folder");
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }

        return path;
    }
}
