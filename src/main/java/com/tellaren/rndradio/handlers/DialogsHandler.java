/*
 * Static helpers that build and show two dialogs on the UI thread. One renders an HTML tip string
 * in a scrollable dialog that cannot be cancelled; its close button is revealed only after a
 * background thread waits two seconds. The other loads either the saved or the disliked songs. If
 * the list is empty it shows a long toast; otherwise it lists the songs in a dialog sized from the
 * display metrics. Tapping a saved song asks MainActivity to search for it and closes the dialog.
 */
package com.tellaren.rndradio.handlers;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Build;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.adapters.SongsAdapter;
import com.tellaren.rndradio.beans.SongInfo;
import com.tellaren.rndradio.common.utilities.StringUtilities;
import com.tellaren.rndradio.enums.PlaylistType;
import com.tellaren.rndradio.enums.ShowSongsType;
import com.tellaren.rndradio.handlers.preferences.SongUtilites;
import com.tellaren.rndradio.handlers.preferences.SongVotesHandler;
import com.tellaren.rndradio.layout.SelectableBackgroundApplier;
import com.tellaren.rndradio.singletons.TypefaceSingleton;

import java.util.List;

public class DialogsHandler {


    /**
     * tip is a string resource id whose text is rendered as HTML; everything runs inside
     * runOnUiThread, so the method can be called from any thread.
     */
    public static void showTipsDialog(final int tip, final Activity mainActivity){

        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Dialog d;

                // The Material dialog theme exists only from API 21, so older devices fall back to
                // the default dialog theme.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    d = new Dialog(mainActivity, android.R.style.Theme_Material_Dialog);
                }
                else {
                    d = new Dialog(mainActivity);
                }

                // The window feature must be requested before setContentView, or the framework
                // throws.
                d.requestWindowFeature(Window.FEATURE_LEFT_ICON);
                d.setContentView(R.layout.tips_dialog_layout);
                d.setTitle(mainActivity.getString(R.string.tipsAndTricks));
                d.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_lightbulb_outline_white_24dp);
                d.getWindow().getAttributes().windowAnimations = R.style.SimpleDialogAnimation;
                // With cancelling off, back and outside touches do nothing, so the button is the
                // only way to close the dialog.
                d.setCancelable(false);

                TextView tv = d.findViewById(R.id.tipsBodyTextView);
                final Typeface typeface = TypefaceSingleton.getInstance(mainActivity.getApplicationContext().getAssets())
                        .getNotBoldTypegace();
                tv.setTypeface(typeface);
                tv.setText(StringUtilities.fromHtml(mainActivity.getString(tip)));

                // make it scrollable
                tv.setMovementMethod(new ScrollingMovementMethod());

                final Dialog dialog = d;
                final Button bt = d.findViewById(R.id.button1);
                bt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                SelectableBackgroundApplier.apply(bt, mainActivity);
                // Hidden here and revealed by the thread below after 2000 ms, so the dialog cannot
                // be closed during that time.
                bt.setVisibility(View.INVISIBLE);

                dialog.setCancelable(false);

                // A failed show is swallowed; the reveal thread still starts afterwards.
                try{
                    d.show();
                }catch(Exception ignored){
                }

                // The wait happens on a plain thread so the UI thread is not blocked, and the
                // visibility change is posted back because views may only be touched on the UI
                // thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            Thread.sleep(2000);
                            mainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // Errors are ignored, for example if the dialog's views are no
                                    // longer usable when the delay ends.
                                    try {
                                        bt.setVisibility(View.VISIBLE);
                                    }catch (Exception e){}

                                }
                            });
                        } catch (Exception ignored){}
                    }
                }).start();
            }
        });
    }

    /**
     * The song list is read on the calling thread; only the toast or the dialog is posted to the
     * UI thread.
     */
    public static void showSongsDialog(Activity activity, final ShowSongsType showSongsType){

        List<SongInfo> songsArray = null;

        if (showSongsType == ShowSongsType.SAVED_SONGS){
            songsArray = SongUtilites.getSavedSongs(activity.getApplicationContext());
        }
        else {
            songsArray = SongVotesHandler.getDislikedSongsList(activity.getApplicationContext());
        }

        // A null or empty list ends the method after a toast whose text matches the requested
        // type, so no empty dialog is shown.
        if (songsArray == null || songsArray.size() == 0){

            final Activity finalActivity = activity;

            String temp = "";

            if (showSongsType == ShowSongsType.SAVED_SONGS){
                temp = activity.getString(R.string.noSongSaved);
            }
            else {
                temp = activity.getString(R.string.noSongDisliked);
            }
            final String text = temp;

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(finalActivity.getApplicationContext(), text, Toast.LENGTH_LONG).show();
                }
            });
            return;
        }

        final Activity activity1 = activity;
        final List<SongInfo> finalSongsArray = songsArray;

        activity1.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                final Dialog dialog = new Dialog(activity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.saved_songs_layout);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.getWindow().getAttributes().windowAnimations = R.style.SimpleDialogAnimation;

                // Display size in pixels, used below to size the list relative to the screen.
                DisplayMetrics displayMetrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);



                SongsAdapter adapter = new SongsAdapter(activity.getApplicationContext(), finalSongsArray, showSongsType);
                final ListView lv = dialog.findViewById(R.id.songListView);
                lv.setAdapter(adapter);

                final boolean isTablet = activity.getResources().getBoolean(R.bool.isTablet);
                final boolean landscape = displayMetrics.widthPixels > displayMetrics.heightPixels;

                // Phones get half the screen height. Tablets in landscape get two thirds of the
                // height and half the width; in portrait they get half the height and two thirds
                // of the width. For a 1920x1200 landscape tablet the list is 800 high and 960
                // wide.
                if (!isTablet){
                    lv.getLayoutParams().height = displayMetrics.heightPixels / 2;
                }
                else {

                    lv.getLayoutParams().height = landscape ? displayMetrics.heightPixels * 2 / 3 : displayMetrics.heightPixels / 2;
                    lv.getLayoutParams().width = landscape ? displayMetrics.widthPixels / 2 : displayMetrics.widthPixels * 2 / 3;
                }

                final Button button = dialog.findViewById(R.id.button1);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                SelectableBackgroundApplier.apply(button,activity);

                // The clicked row's id, cast to int, is used as the index into finalSongsArray, so
                // it depends on the adapter's item ids matching list positions.
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Only saved songs react to taps; rows in the disliked list do nothing.
                        if (showSongsType == ShowSongsType.SAVED_SONGS){
                            ((MainActivity)activity)
                                    .getFirstSearchResult(finalSongsArray.get((int)id), PlaylistType.SONG);
                            dialog.dismiss();
                        }
                    }
                });

                dialog.show();
            }
        });
    }
}
