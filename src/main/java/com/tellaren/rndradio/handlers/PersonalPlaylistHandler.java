/*
 * Shows the dialogs that add a song to an existing playlist or create a new playlist for it, and
 * keeps the user's nickname in shared preferences. showAddToPlaylistDialog picks local or
 * streaming playlists according to the song's source and lists them. Picking one adds the song and
 * sends a like vote. Its create button opens showCreatePlaylistDialog, which validates the name
 * and nickname and then calls saveNewPlaylist. The songInfo field is shared state set by
 * showAddToPlaylistDialog and read later by the click handler and the create dialog, so that
 * method must run first. Reading the nickname also copies an older "username" key into "nickname".
 */
package com.tellaren.rndradio.handlers;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.adapters.PlaylistListAdapter;
import com.tellaren.rndradio.beans.PlaylistBean;
import com.tellaren.rndradio.beans.SongInfo;
import com.tellaren.rndradio.enums.PlaylistFilterType;
import com.tellaren.rndradio.enums.PlaylistVisibilityType;
import com.tellaren.rndradio.enums.SongVote;
import com.tellaren.rndradio.handlers.preferences.CommunitySuggestionHandler;
import com.tellaren.rndradio.handlers.preferences.PlaylistUtilitiesHandler;
import com.tellaren.rndradio.handlers.preferences.ThemeHandler;
import com.tellaren.rndradio.interfaces.OnPlaylistClickListener;
import com.tellaren.rndradio.singletons.TypefaceSingleton;
import com.google.android.material.textfield.TextInputLayout;

import java.util.List;
import java.util.Locale;

public class PersonalPlaylistHandler
{
    /**
     * Name of the private SharedPreferences file that holds the "nickname" key and the older
     * "username" key that is read during migration.
     */
    private static final String FILE_NAME = "credentialFile";
    private final MainActivity mainActivity;
    private final boolean isTablet;
    /**
     * Song being added; set on every showAddToPlaylistDialog call and read later by the list click
     * handler and by showCreatePlaylistDialog, which takes no song parameter.
     */
    private SongInfo songInfo;


    /**
     * Caches whether the device is a tablet from a boolean resource; this later decides whether
     * the add dialog is widened to full width.
     */
    PersonalPlaylistHandler(MainActivity context)
    {
        this.mainActivity = context;
        this.isTablet = context.getResources().getBoolean(R.bool.isTablet);
    }


    //-------ADD TO LOCAL/PUBLIC PLAYLIST SECTION ---------//
    //-----------------------------------------------------------------------------------------------------------
    void showAddToPlaylistDialog(SongInfo songInfo)
    {
        // A null argument falls back to the activity's first song; the next line dereferences the
        // result, so that fallback must not return null.
        if (songInfo != null)
        {
            this.songInfo = songInfo;
        }
        else
        {
            this.songInfo = mainActivity.getFirstSong();
        }

        // Local files are offered only local playlists and other songs only streaming ones, so the
        // filter follows the song's source.
        PlaylistFilterType typeToLoad = this.songInfo.isLocalFile() ? PlaylistFilterType.LOCAL : PlaylistFilterType.STREAMING;

        //Retrieve the playlists to display
        List<PlaylistBean> playlistList = PlaylistUtilitiesHandler.getPlaylistList(mainActivity.getApplicationContext(), typeToLoad);
        // Decided here on the calling thread, before the UI runnable, so the dialog only reads
        // this flag to choose what to show.
        boolean arePlaylistPresents = playlistList.size() > 0;

        //Show the dialog
        PlaylistFilterType finalTypeToLoad = typeToLoad;
        // The playlist list is loaded on the calling thread, but all view work is posted to the UI
        // thread, so this method can be called from a background thread.
        mainActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                final Dialog dialog = new Dialog(mainActivity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.add_to_playlist_layout);
                dialog.setCancelable(true);

                // These metrics are captured once and reused later by the posted runnable that
                // caps the list height.
                DisplayMetrics displaymetrics = new DisplayMetrics();
                mainActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

                int dialogWindowHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
                dialog.getWindow().getAttributes().windowAnimations = R.style.SimpleDialogAnimation;

                // Title bar background is a top-to-bottom gradient from the theme's darker primary
                // color to a fixed color.
                int[] colors = {ThemeHandler.getPrimaryDarkerColor(mainActivity.getApplicationContext()), Color.parseColor("#099F2626")};
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                View titleLayout = dialog.findViewById(R.id.textView1);
                titleLayout.setBackgroundDrawable(gradientDrawable);

                // With no playlists the selection area is hidden, leaving only the create and skip
                // buttons.
                if (!arePlaylistPresents)
                {
                    //Hide the playlist selection area
                    View availablePlaylistLayout = dialog.findViewById(R.id.myPlaylistsWrapper);
                    availablePlaylistLayout.setVisibility(View.GONE);
                }
                else
                {
                    // The streaming heading from the layout is kept as is; only local playlists
                    // swap in their own heading text.
                    if (finalTypeToLoad == PlaylistFilterType.LOCAL)
                    {
                        ((TextView) dialog.findViewById(R.id.textView3)).setText(R.string.myLocalPlaylists);
                    }

                    PlaylistListAdapter adapter = new PlaylistListAdapter(playlistList, mainActivity, new OnPlaylistClickListener()
                    {
                        @Override
                        public void onItemClick(PlaylistBean item)
                        {
                            // Duplicate check by playlist id; on a duplicate it shows a toast and
                            // returns without dismissing, so the user can pick another playlist.
                            if (PlaylistUtilitiesHandler.isSongPresentInPlaylist(mainActivity.getApplicationContext(), PersonalPlaylistHandler.this.songInfo, item.getId()))
                            {
                                Toast.makeText(mainActivity.getApplicationContext(), mainActivity.getString(R.string.songAlreadyPresentInPlaylist), Toast.LENGTH_LONG).show();
                                return;
                            }

                            // Reads the field rather than a parameter, so it always adds the song
                            // resolved at the top of showAddToPlaylistDialog.
                            PlaylistUtilitiesHandler.addSongToPlaylist(mainActivity.getApplicationContext(), PersonalPlaylistHandler.this.songInfo, item.getId());
                            //Count the addition as a like for the song
                            CommunitySuggestionHandler.sendSongVote(PersonalPlaylistHandler.this.songInfo, SongVote.LIKE, false);

                            // The dialog closes only after a successful add; the confirmation
                            // toast follows.
                            dialog.dismiss();
                            Toast.makeText(mainActivity.getApplicationContext(), mainActivity.getString(R.string.songAddedToPlaylist), Toast.LENGTH_LONG).show();
                        }
                    });

                    LinearLayoutManager mManager = new LinearLayoutManager(mainActivity.getApplicationContext(), LinearLayoutManager.VERTICAL, false);
                    RecyclerView recyclerView = dialog.findViewById(R.id.playlistsRecycleView);
                    recyclerView.setHasFixedSize(true);
                    recyclerView.setLayoutManager(mManager);
                    recyclerView.setItemAnimator(new DefaultItemAnimator());
                    recyclerView.setAdapter(adapter);
                    ViewCompat.setNestedScrollingEnabled(recyclerView, false);
                    // Posted so it runs after layout, when getHeight returns the measured height.
                    // The cap is a third of the screen height in portrait and half in landscape.
                    // For example, on a 1080×1920 portrait screen the cap is 640; a 900 px list
                    // shrinks to 640, while a 500 px list is left alone.
                    recyclerView.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
                            int maxHeight;
                            if (displaymetrics.widthPixels < displaymetrics.heightPixels)
                            {
                                maxHeight = displaymetrics.heightPixels / 3;
                            }
                            else
                            {
                                maxHeight = displaymetrics.heightPixels / 2;
                            }

                            if (maxHeight < recyclerView.getHeight())
                            {
                                layoutParams.height = maxHeight;
                                recyclerView.setLayoutParams(layoutParams);
                            }
                        }
                    });
                }

                // Closes the dialog without adding the song.
                Button skipButton = dialog.findViewById(R.id.button2);
                skipButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        dialog.dismiss();
                    }
                });

                // Closes this dialog before opening the create dialog; the songInfo field still
                // holds the song, which the create dialog reads.
                LinearLayout createButton = dialog.findViewById(R.id.createPlaylistButton);
                createButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        dialog.dismiss();
                        showCreatePlaylistDialog();
                    }
                });

                dialog.show();

                // On phones the window is stretched to full width with wrapped height; tablets
                // keep the default dialog width.
                if (!isTablet)
                {
                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, dialogWindowHeight);
                }
            }
        });
    }


    /**
     * Shows an alert with a text field prefilled with the saved nickname; OK saves the entry only
     * if it passes the checks below, otherwise it is dropped with no error message.
     */
    private void showRenameUser()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);
        String savedUsername = getSavedUSername(mainActivity.getApplicationContext());

        final EditText input = new EditText(mainActivity);
        input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        FrameLayout container = new FrameLayout(mainActivity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Equal left and right margins inside a FrameLayout keep the field from touching the
        // alert's edges.
        params.leftMargin = mainActivity.getResources().getDimensionPixelSize(R.dimen.homeMargin);
        params.rightMargin = mainActivity.getResources().getDimensionPixelSize(R.dimen.homeMargin);

        input.setLayoutParams(params);
        container.addView(input);
        input.setText(savedUsername);

        alert.setView(container);

        alert.setTitle(mainActivity.getString(R.string.changeUsername));

        alert.setPositiveButton(mainActivity.getString(R.string.ok), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                String enteredUsername = input.getText().toString();
                // Blank entries and the reserved name are rejected. Lowercasing with the English
                // locale keeps the comparison the same on every device locale, for example a
                // Turkish locale would otherwise change how "I" lowercases.
                if (enteredUsername != null && !enteredUsername.trim().equals("") && !enteredUsername.toLowerCase(Locale.ENGLISH).equals("shuffly music"))
                {
                    saveNickname(mainActivity.getApplicationContext(), enteredUsername);
                }
            }
        });

        alert.show();
    }
    //-----------------------------------------------------------------------------------------------------------


    //-------CREATE PLAYLIST SECTION ---------//
    //------------------------------------------------------------------------------------------------------
    private void showCreatePlaylistDialog()
    {
        // Uses the field set by showAddToPlaylistDialog; reaching here without that call would
        // dereference null.
        boolean isLocalPlaylist = songInfo.isLocalFile();
        String savedNickname = getSavedUSername(mainActivity.getApplicationContext());
        // Trimmed so that a nickname made only of spaces counts as no nickname in the checks
        // below.
        savedNickname = savedNickname.trim();
        // Copied into a variable that is never reassigned so the anonymous classes below can
        // capture it; savedNickname itself is reassigned and cannot be captured.
        String savedUsername = savedNickname;
        mainActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                final Dialog dialog = new Dialog(mainActivity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.create_playlist_layout);
                dialog.setCancelable(true);

                DisplayMetrics displaymetrics = new DisplayMetrics();
                mainActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

                dialog.getWindow().getAttributes().windowAnimations = R.style.SimpleDialogAnimation;

                //Set gradient in titlebar
                int[] colors = {ThemeHandler.getPrimaryDarkerColor(mainActivity.getApplicationContext()), Color.parseColor("#099F2626")};
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                View titleLayout = dialog.findViewById(R.id.textView1);
                titleLayout.setBackgroundDrawable(gradientDrawable);


                //Changes typeface
                int[] textInputARR = {R.id.playlistNameWrapper, R.id.nicknameWrapper};
                // Applies the shared app typeface to both text-input wrappers, and below to both
                // radio buttons.
                for (int el : textInputARR)
                {
                    TextInputLayout tv = dialog.findViewById(el);
                    tv.setTypeface(TypefaceSingleton.getInstance(null).getTypeface());
                }

                int[] radioRR = {R.id.publicRadioButton, R.id.privateRadioButton};
                for (int el : radioRR)
                {
                    RadioButton tv = dialog.findViewById(el);
                    tv.setTypeface(TypefaceSingleton.getInstance(null).getTypeface());
                }

                // A known nickname is prefilled and its field hidden, so the user is not asked
                // again; the submit handler still reads it from that hidden field.
                if (!savedUsername.equals(""))
                {
                    EditText nicknameET = dialog.findViewById(R.id.nicknameInput);
                    nicknameET.setText(savedUsername);
                    View nicknameLayout = dialog.findViewById(R.id.nicknameWrapper);
                    nicknameLayout.setVisibility(View.GONE);
                }

                //If is local, hide the public/private layout
                if (isLocalPlaylist)
                {
                    // Local playlists hide the visibility choice and the nickname together, so the
                    // submit handler never treats them as public.
                    View typeAndNicknameLayout = dialog.findViewById(R.id.typeAndNicknameWrapper);
                    typeAndNicknameLayout.setVisibility(View.GONE);
                }

                View nicknameView = dialog.findViewById(R.id.nicknameWrapper);

                // The nickname field appears only when public is chosen and no nickname is saved;
                // choosing private always hides it.
                RadioGroup playlistTypeRadioGroup = dialog.findViewById(R.id.playlistTypeRadioGroup);
                playlistTypeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId)
                    {
                        if (checkedId == R.id.publicRadioButton && savedUsername.equals("")) nicknameView.setVisibility(View.VISIBLE);
                        else nicknameView.setVisibility(View.GONE);
                    }
                });

                // This button submits the form. Checks run in order, and the first failure sets an
                // error on its field and keeps the dialog open: reserved nickname, public playlist
                // with a blank nickname, blank playlist name, and a name already used by a
                // playlist of the same kind.
                Button skipButton = dialog.findViewById(R.id.button2);
                skipButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        String playlistName = ((EditText) dialog.findViewById(R.id.playlistNameInput)).getText().toString();
                        String nickname = ((EditText) dialog.findViewById(R.id.nicknameInput)).getText().toString();
                        boolean isPublicPlaylist = false;
                        if (!isLocalPlaylist)
                        {
                            isPublicPlaylist = ((RadioButton) dialog.findViewById(R.id.publicRadioButton)).isChecked();
                        }

                        // Runs whatever the visibility is, so a reserved name in the hidden,
                        // prefilled field also blocks creation.
                        if (nickname.toLowerCase(Locale.ENGLISH).equals("shuffly music"))
                        {
                            ((EditText) dialog.findViewById(R.id.nicknameInput)).setError(mainActivity.getString(R.string.nicknameNotAllowed));
                        }
                        else if (isPublicPlaylist && nickname.trim().equals(""))
                        {
                            ((EditText) dialog.findViewById(R.id.nicknameInput)).setError(mainActivity.getString(R.string.nicknameNotAllowed));
                        }
                        else if (playlistName.trim().equals(""))
                        {
                            ((EditText) dialog.findViewById(R.id.playlistNameInput)).setError(mainActivity.getString(R.string.specifyPlaylistName));
                        }
                        else if (PlaylistUtilitiesHandler.isPlaylistAlreadyPresent(mainActivity.getApplicationContext(), playlistName, isLocalPlaylist))
                        {
                            ((EditText) dialog.findViewById(R.id.playlistNameInput)).setError(mainActivity.getString(R.string.usernameAlreadyUsed));
                        }
                        else
                        {
                            dialog.dismiss();
                            // Defaults to public and becomes private only when the private button
                            // is checked; for local playlists, whose buttons are hidden, the value
                            // comes from the layout's initial check state.
                            PlaylistVisibilityType visibilityType = PlaylistVisibilityType.PUBLIC;
                            if (((RadioButton) dialog.findViewById(R.id.privateRadioButton)).isChecked())
                            {
                                visibilityType = PlaylistVisibilityType.PRIVATE;
                            }

                            // The nickname is stored only for public streaming playlists; with a
                            // saved nickname this rewrites the same prefilled value.
                            if (visibilityType == PlaylistVisibilityType.PUBLIC && !isLocalPlaylist)
                            {
                                saveNickname(mainActivity.getApplicationContext(), nickname);
                            }

                            // The new playlist is created with the current song as its first
                            // entry.
                            saveNewPlaylist(playlistName, visibilityType, isLocalPlaylist, songInfo);
                        }
                    }
                });

                //Display the dialog
                dialog.show();
            }
        });
    }


    /**
     * Creates the playlist with the song through the utilities handler and counts it as a like, as
     * adding to an existing playlist does. The toast is posted to the UI thread, so callers on any
     * thread can use it.
     */
    private void saveNewPlaylist(String playlistName, PlaylistVisibilityType visibilityType, boolean isLocalPlaylists, SongInfo song)
    {
        PlaylistUtilitiesHandler.createPlaylist(mainActivity.getApplicationContext(), playlistName, visibilityType, isLocalPlaylists, song);
        CommunitySuggestionHandler.sendSongVote(song, SongVote.LIKE, false);
        mainActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(mainActivity.getApplicationContext(), mainActivity.getString(R.string.playlistCreated), Toast.LENGTH_LONG).show();
            }
        });
    }
    //------------------------------------------------------------------------------------------------------


    //-------FILE SECTION ---------//
    //------------------------------------------------------------------------------------------------------
    public static String getSavedUSername(Context context)
    {
        // MODE_PRIVATE keeps the file readable only by this app.
        SharedPreferences prefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        String usernameRetrieved = prefs.getString("nickname", "");
        // Migration step: when "nickname" is empty, a non-empty "username" value is copied into
        // "nickname" so later reads find it directly; the old key is left in place. If neither key
        // is set the result is "", which callers treat as no nickname.
        if (usernameRetrieved.equals(""))
        {
            String oldName = prefs.getString("username", "");
            if (!oldName.equals(""))
            {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("nickname", oldName);
                // apply writes to disk asynchronously, but the value is returned right away from
                // the local variable.
                editor.apply();
                usernameRetrieved = oldName;
            }
        }
        return usernameRetrieved;
    }


    /**
     * Overwrites the stored nickname with no checks of its own; the reserved-name and blank checks
     * happen in the dialogs that call it.
     */
    public static void saveNickname(Context context, String nickname)
    {
        SharedPreferences prefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("nickname", nickname);
        editor.apply();
    }
    //------------------------------------------------------------------------------------------------------
}
