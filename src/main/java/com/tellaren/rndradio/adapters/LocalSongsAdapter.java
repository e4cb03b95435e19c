/*
 * Shows local songs in a RecyclerView as one header row followed by one row per LocalSongBean, and
 * handles the actions the user picks for a song. Adapter position 0 is always the header, so
 * position n shows songList entry n-1, and getItemCount, onBindViewHolder and getSectionName all
 * apply that offset. LocalElementsType decides the row layout and content: SONG and FOLDER rows
 * show a title and subtitle (plus a menu button on SONG rows), while ARTIST and ALBUM rows show a
 * name and an optional artist line. The chosen menu label comes back through menuItemClick, which
 * starts playback, queueing, deletion, ringtone setting, the info screen, metadata editing or
 * adding to a playlist. Deleting and editing change the file, the shared list or the database
 * first, then run the follow-up refresh on a new thread.
 */
package com.tellaren.rndradio.adapters;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.tellaren.rndradio.R;
import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.activities.SongInfoActivity;
import com.tellaren.rndradio.animations.ClickScaleAnimator;
import com.tellaren.rndradio.beans.LocalSongBean;
import com.tellaren.rndradio.beans.MenuItemBean;
import com.tellaren.rndradio.common.utilities.RingtoneSetter;
import com.tellaren.rndradio.common.utilities.StringUtilities;
import com.tellaren.rndradio.database.handlers.LocalSongsDbSingleton;
import com.tellaren.rndradio.enums.FilterType;
import com.tellaren.rndradio.enums.LocalElementsType;
import com.tellaren.rndradio.handlers.LocalSongsHandler;
import com.tellaren.rndradio.handlers.MenuBottomSheetHandler;
import com.tellaren.rndradio.interfaces.OnSongClickListener;
import com.tellaren.rndradio.layout.SelectableBackgroundApplier;
import com.tellaren.rndradio.singletons.CrossApplicationReferencesSingleton;
import com.tellaren.rndradio.singletons.TypefaceSingleton;
import com.tellaren.rndradio.singletons.images.DiscoDefaultBitmapSingleton;
import com.google.android.material.textfield.TextInputLayout;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Implements the fast-scroll SectionedAdapter so the scroll bubble can show the first letter of
 * the current row's sort field, supplied by getSectionName.
 */
public class LocalSongsAdapter extends RecyclerView.Adapter<LocalSongsAdapter.MyViewHolder> implements FastScrollRecyclerView.SectionedAdapter {
    /**
     * The constructor stores the caller's list object itself, so the removal done after a delete
     * also changes the caller's list.
     */
    private final List<LocalSongBean> songList;
    private final OnSongClickListener onSongClickListener;
    private final MainActivity mainActivity;
    private final LocalElementsType localElementsType;
    private final FilterType filterType;
    private final LocalSongsHandler localSongsHandler;
    private final Drawable defaultDrawable;
    /**
     * Assigned by the header MyViewHolder constructor and read again when the header is bound, so
     * it is null until a header holder has been created.
     */
    private Spinner choiceSpinner;
    /**
     * Set in onAttachedToRecyclerView; the delete confirmation uses it to clear the recycled view
     * pool, so deleting needs the adapter to be attached.
     */
    private RecyclerView mRecyclerView;

    /**
     * Callback invoked by the name "menuItemClick" from the bottom-sheet menu; it reads index 0 as
     * the listener, index 1 as the song and index 2 as the chosen label, so the list must hold at
     * least three entries of those types.
     */
    public void menuItemClick(List<Object> bundle) {
        OnSongClickListener onSongClickListener = (OnSongClickListener) bundle.get(0);
        LocalSongBean localSongBean = (LocalSongBean) bundle.get(1);
        String menuItemString = (String) bundle.get(2);

        // Labels are matched against localized string resources, so a menu item only triggers an
        // action if its text equals one of these strings exactly; an unmatched label does nothing.
        if (menuItemString.equals(mainActivity.getString(R.string.playSong)))
            onSongClickListener.onItemClick(localSongBean);
        else if (menuItemString.equals(mainActivity.getString(R.string.nextSong)))
            queueAsNextSong(localSongBean);
        else if (menuItemString.equals(mainActivity.getString(R.string.deleteSong)))
            showDeleteSongChoice(localSongBean);
        else if (menuItemString.equals(mainActivity.getString(R.string.useAsRingtone)))
            RingtoneSetter.setSongAsRingtone(localSongBean.getSongPath(), localSongBean.getArtist(), localSongBean.getSong(), mainActivity);
        else if (menuItemString.equals(mainActivity.getString(R.string.showSongInfo)))
            showSongInfo(localSongBean, false);
        else if (menuItemString.equals(mainActivity.getString(R.string.showArtistInfo)))
            showSongInfo(localSongBean, true);
        else if (menuItemString.equals(mainActivity.getString(R.string.modifyMetadata)))
            editSongInfo(localSongBean);
        else if (menuItemString.equals(mainActivity.getString((R.string.addToPlaylist))))
            localSongsHandler.addLocalSongToPlaylist(localSongBean);
    }

    /**
     * The default disc drawable is fetched once here and reused as the Glide placeholder and as
     * the fallback cover for every row.
     */
    public LocalSongsAdapter(List<LocalSongBean> songs, MainActivity mainActivity, FilterType filterType, LocalElementsType localElementsType, OnSongClickListener listener, LocalSongsHandler localSongsHandler) {
        this.songList = songs;
        this.onSongClickListener = listener;
        this.filterType = filterType;
        this.localSongsHandler = localSongsHandler;
        defaultDrawable = DiscoDefaultBitmapSingleton.getInstance(mainActivity.getApplicationContext()).getDrawable();
        this.mainActivity = mainActivity;
        this.localElementsType = localElementsType;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType 1 comes from getItemViewType for position 0 and selects the header layout.
        View itemView;
        if (viewType == 1)
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.local_songs_header_layout, parent, false);
        else {
            // SONG and FOLDER share the layout with the menu button, while ARTIST and ALBUM use
            // the element layout; MyViewHolder looks up view ids using the same split, so both
            // places must change together.
            int viewResource = (localElementsType == LocalElementsType.SONG || localElementsType == LocalElementsType.FOLDER) ? R.layout.top_song_item_layout : R.layout.local_element_item;
            itemView = LayoutInflater.from(parent.getContext()).inflate(viewResource, parent, false);
        }


        return new MyViewHolder(itemView, viewType);
    }

    /**
     * Looks for a locally cached image in external storage, in the app-name folder under images,
     * with a file name equal to the MD5 of the URL. It returns a file Uri only if that file
     * exists, and null if it does not or if any exception is thrown.
     */
    private Uri getImageUri(String url) {
        try {
            String hashCode = StringUtilities.getMD5(url);
            String imageFilePath = android.os.Environment.getExternalStorageDirectory().toString() + "/" + mainActivity.getApplicationContext().getString(R.string.app_name) + "/" + "images" + "/" + hashCode;

            File file = new File(imageFilePath);
            if (file.exists())
                return Uri.fromFile(file);
        } catch (Exception e) {
            return null;
        }

        return null;
    }

    private void showDeleteSongChoice(final LocalSongBean localSongBean) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        String deleteSongTitle = mainActivity.getString(R.string.deleteSongTitle).replace("@songName@", localSongBean.getArtist() + " - " + localSongBean.getSong());
        builder.setTitle(deleteSongTitle);
        builder.setMessage(mainActivity.getString(R.string.deleteSongMessage));
        builder.setNegativeButton(mainActivity.getString(R.string.cancel), null);
        builder.setPositiveButton(mainActivity.getString(R.string.delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                File fileToDelete = new File(localSongBean.getSongPath());
                // The list and the screen are updated only when File.delete reports success; if it
                // fails the dialog just closes with no message.
                boolean result = fileToDelete.delete();
                if (result) {
                    Toast.makeText(mainActivity.getApplicationContext(), mainActivity.getString(R.string.deleteFinalMessage), Toast.LENGTH_LONG).show();
                    //Delete Song
                    songList.remove(localSongBean);
                    // Throws away the pooled view holders so that every row is rebuilt after the
                    // removal; this dereferences mRecyclerView, which is set only once the adapter
                    // is attached.
                    mRecyclerView.getRecycledViewPool().clear();
                    notifyDataSetChanged();

                    // The rescan through refreshLocalSongs(false) runs on a new thread, so it does
                    // not block the dialog's click handler on the UI thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            mainActivity.refreshLocalSongs(false);
                        }
                    }).start();
                }
            }
        });
        builder.show();
    }

    /**
     * Keeps a reference to the hosting RecyclerView for use in the delete flow.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    /**
     * A null list gives 0 rows, so not even a header; an empty list gives 1, which is the header
     * alone.
     */
    @Override
    public int getItemCount() {
        //Extra item for the header
        return songList != null ? songList.size() + 1 : 0;
    }

    /**
     * The header at position 0 is bound with a null bean; position n is bound with songList entry
     * n-1.
     */
    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        holder.bind(position > 0 ? songList.get(position - 1) : null, onSongClickListener);
    }

    /**
     * Returns the uppercase first letter, using the English locale, of the field matching
     * localElementsType; for example, an artist "beatles" gives "B". The header, an empty list and
     * a null or empty field all give "".
     */
    @Override
    public String getSectionName(int position) {
        String tag = "";
        if (songList != null && songList.size() != 0) {
            if (position == 0)
                return "";
            // There is no default case, so any other element type keeps the empty tag.
            switch (localElementsType) {
                case SONG:
                    tag = songList.get(position - 1).getSong();
                    break;
                case ARTIST:
                    tag = songList.get(position - 1).getArtist();
                    break;
                case ALBUM:
                    tag = songList.get(position - 1).getAlbum();
                    break;
                case FOLDER:
                    tag = songList.get(position - 1).getLastFolder();
            }
            if (tag != null && tag.length() > 0) {
                tag = tag.substring(0, 1).toUpperCase(Locale.ENGLISH);
            }
        }

        if (tag == null)
            tag = "";

        return tag;
    }

    /**
     * Opens SongInfoActivity. The artist is always passed, but the song is added only for the song
     * view or when the artist is null or empty, so the artist view falls back to song info when
     * there is no artist name.
     */
    private void showSongInfo(LocalSongBean localSongBean, boolean opennedFromArtist) {
        final Intent songInfoActivityIntent = new Intent(mainActivity.getApplicationContext(), SongInfoActivity.class);

        songInfoActivityIntent.putExtra("artist", localSongBean.getArtist());
        if (!opennedFromArtist || localSongBean.getArtist() == null || localSongBean.getArtist().equals(""))
            songInfoActivityIntent.putExtra("song", localSongBean.getSong());

        // The song view passes the cover image URL and the artist view passes the artist image
        // URL, each only when it is not null.
        if (!opennedFromArtist && localSongBean.getCoverImageUrl() != null)
            songInfoActivityIntent.putExtra("imageUrl", localSongBean.getCoverImageUrl());
        else if (opennedFromArtist && localSongBean.getArtistImageUrl() != null)
            songInfoActivityIntent.putExtra("imageUrl", localSongBean.getArtistImageUrl());

        DisplayMetrics metrics = new DisplayMetrics();
        mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Starts the reveal at half the screen height; for example, a display 1920 pixels high
        // gives 960.
        songInfoActivityIntent.putExtra("arg_drawing_start_location", metrics.heightPixels / 2);
        mainActivity.startActivity(songInfoActivityIntent);
        mainActivity.overridePendingTransition(R.anim.activity_slide, 0);
    }


    /**
     * Inserts the song at index 1 of the main activity's song array, directly after the entry at
     * index 0. Any exception, such as add(1) on an empty list, is swallowed and no toast is shown.
     */
    private void queueAsNextSong(LocalSongBean localSongBean) {
        try {
            mainActivity.getSongArray().add(1, localSongBean.createSongInfo());

            // The toast is posted through runOnUiThread, so it appears even if this runs off the
            // UI thread.
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mainActivity.getApplicationContext(), mainActivity.getString(R.string.queuedAsNext), Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Builds the metadata edit dialog on the UI thread, prefilled with the current song and
     * artist, and styles both input wrappers with the shared typeface.
     */
    private void editSongInfo(final LocalSongBean localSongBean) {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Dialog dialog = new Dialog(mainActivity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.song_metadata_layout);
                dialog.setCancelable(true);
                final DisplayMetrics metrics = new DisplayMetrics();
                mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

                dialog.getWindow().getAttributes().windowAnimations = R.style.SimpleDialogAnimation;

                int[] wrappers = {R.id.songWrapper, R.id.artistWrapper};
                for (int wrapperId: wrappers) {
                    TextInputLayout textInputLayout = dialog.findViewById(wrapperId);
                    textInputLayout.setTypeface(TypefaceSingleton.getInstance(null).getTypeface());
                }

                EditText songEditText = dialog.findViewById(R.id.songEditText);
                songEditText.setText(localSongBean.getSong());

                EditText artistEditText = dialog.findViewById(R.id.artistEditText);
                artistEditText.setText(localSongBean.getArtist());

                final Button button = dialog.findViewById(R.id.button);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String songString = ((EditText) dialog.findViewById(R.id.songEditText)).getText().toString();
                        String artistString = ((EditText) dialog.findViewById(R.id.artistEditText)).getText().toString();
                        // The update runs only if either field changed; if the bean's song or
                        // artist is null, equals returns false, so saving always writes. The
                        // dialog is cancelled in both cases.
                        if (!songString.equals(localSongBean.getSong()) || !artistString.equals(localSongBean.getArtist())) {
                            updateLocalSongInfo(artistString, songString, localSongBean);
                        }
                        dialog.cancel();
                    }
                });

                dialog.show();
            }
        });
    }

    /**
     * Writes the new artist and song to the LOCAL_SONG row matched by file path and sets
     * IS_PROCESSED to "N". The SQL runs on the calling thread, which is the UI thread when called
     * from the dialog button. The bean in memory is not changed here.
     */
    private void updateLocalSongInfo(String artist, String song, LocalSongBean localSongBean) {
        final File src = new File(localSongBean.getSongPath());
        final SQLiteDatabase db = LocalSongsDbSingleton.getInstance(mainActivity.getApplicationContext()).getDatabase();
        db.execSQL("UPDATE LOCAL_SONG SET ARTIST = ?, SONG = ?, IS_PROCESSED = ? WHERE PATH = ?", new String[]{artist, song, "N", localSongBean.getSongPath()});
        // On a new thread, asks the media scanner to rescan the file, then calls
        // refreshIncompleteSongInfo(true) on the shared local songs manager.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mainActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(src)));
                CrossApplicationReferencesSingleton.getInstance().getLocalSongsManager().refreshIncompleteSongInfo(true);
            }
        }).start();
    }


    /**
     * Type 1 is the header at position 0 and type 2 is every other row; onCreateViewHolder and
     * MyViewHolder both test for 1.
     */
    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 1 : 2;
    }

    public boolean isHeader(int itemPosition) {
        return itemPosition == 0;
    }

    /**
     * Which views are looked up depends on the row type. Header holders leave cover,
     * secondLineTextView and menuButton null, and ARTIST and ALBUM holders leave menuButton null,
     * so bind must only touch the views its branch set.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        private final int type;
        private final TextView firstLineTextView;
        private final View view;
        private TextView secondLineTextView;
        private ImageButton menuButton;
        private String defaultTitleString;
        ImageView cover;

        MyViewHolder(final View view, int viewType) {
            super(view);
            this.view = view;
            type = viewType;
            if (type == 1) {
                // The header holder stores the spinner in the adapter field, so later header binds
                // use whichever header holder was created last.
                choiceSpinner = view.findViewById(R.id.localSongsSpinner);
                firstLineTextView = view.findViewById(R.id.localSongsTitle);
                defaultTitleString = mainActivity.getString(R.string.localSongsTitle);
            } else if (localElementsType == LocalElementsType.SONG || localElementsType == LocalElementsType.FOLDER) {
                cover = view.findViewById(R.id.itemSongCover);
                firstLineTextView = view.findViewById(R.id.firstLine);
                secondLineTextView = view.findViewById(R.id.secondLine);
                menuButton = view.findViewById(R.id.menuImageButton);
                SelectableBackgroundApplier.apply(menuButton, mainActivity);
            } else {
                cover = view.findViewById(R.id.latestSongCover);
                firstLineTextView = view.findViewById(R.id.latestSongTextView1);
                secondLineTextView = view.findViewById(R.id.latestSongTextView2);
            }
        }

        /**
         * Fills a row from its bean, or fills the header when type is 1; for the header the bean
         * is null.
         */
        void bind(final LocalSongBean localSongBean, final OnSongClickListener listener) {
            if (type != 1) {
                String secondLineText = null;

                // For ARTIST and ALBUM rows the first line is the artist or album name, and an
                // empty name is replaced by the unknown string. A second line with the artist is
                // shown only for albums whose name is known; for example, album "" shows "unknown"
                // on a single line.
                if (localElementsType != LocalElementsType.SONG && localElementsType != LocalElementsType.FOLDER) {
                    //Classic case
                    String albumName;
                    if (localElementsType == LocalElementsType.ARTIST)
                        albumName = localSongBean.getArtist();
                    else
                        albumName = localSongBean.getAlbum();

                    if (albumName.equals(""))
                        albumName = mainActivity.getString(R.string.unkwown);

                    if (localElementsType != LocalElementsType.ARTIST && !albumName.equals(mainActivity.getString(R.string.unkwown))) {
                        secondLineTextView.setVisibility(View.VISIBLE);
                        firstLineTextView.setText(albumName);
                        secondLineTextView.setText(localSongBean.getArtist());
                    } else {
                        firstLineTextView.setText(albumName);
                        secondLineTextView.setVisibility(View.GONE);
                    }

                } else {
                    //Case, only song to be shown in the list
                    if (filterType != null && filterType != FilterType.ALBUM && filterType != FilterType.FOLDER)
                        secondLineText = localSongBean.getAlbum();
                    else
                        secondLineText = localSongBean.getArtist();

                    // For FOLDER rows the subtitle becomes the path before the first occurrence of
                    // the last folder name; for example, path "/music/rock/a.mp3" with last folder
                    // "rock" gives index 7 and the subtitle "/music/".
                    if (localElementsType == LocalElementsType.FOLDER) {
                        int index = localSongBean.getSongPath().indexOf(localSongBean.getLastFolder());
                        String cleanedPath = localSongBean.getSongPath().substring(0, index);
                        secondLineText = cleanedPath;
                    }

                    // With a subtitle the title is limited to one line; without one the title gets
                    // two lines and the subtitle view is hidden.
                    if (secondLineText != null && !secondLineText.equals("")) {
                        firstLineTextView.setSingleLine(false);
                        firstLineTextView.setMaxLines(1);
                        firstLineTextView.setLines(1);
                        firstLineTextView.setGravity(Gravity.CENTER_VERTICAL);
                        secondLineTextView.setVisibility(View.VISIBLE);
                    } else {
                        firstLineTextView.setSingleLine(false);
                        firstLineTextView.setMaxLines(2);
                        firstLineTextView.setLines(2);
                        firstLineTextView.setGravity(Gravity.CENTER_VERTICAL);
                        secondLineTextView.setVisibility(View.GONE);
                    }


                    if (localElementsType == LocalElementsType.FOLDER)
                        firstLineTextView.setText(localSongBean.getLastFolder());
                    else
                        firstLineTextView.setText(localSongBean.getSong());
                    secondLineTextView.setText(secondLineText);


                    // Only song rows get a menu; the handler receives this adapter, the callback
                    // name and a list holding the listener and the bean.
                    if (localElementsType != LocalElementsType.FOLDER)
                        menuButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                MenuBottomSheetHandler.showMenu(mainActivity, MenuItemBean.generateLocalSongMenu(mainActivity.getApplicationContext()), LocalSongsAdapter.this, "menuItemClick", Arrays.asList(new Object[]{listener, localSongBean}));
                            }
                        });

                }

                String imageUrl;
                // ARTIST and FOLDER rows prefer the artist image and fall back to the cover; SONG
                // and ALBUM rows prefer the cover and fall back to the artist image.
                if (localElementsType != LocalElementsType.SONG && localElementsType != LocalElementsType.ALBUM)
                    imageUrl = (localSongBean.getArtistImageUrl() != null && !localSongBean.getArtistImageUrl().equals("")) ? localSongBean.getArtistImageUrl() : localSongBean.getCoverImageUrl();
                else
                    imageUrl = (localSongBean.getCoverImageUrl() != null && !localSongBean.getCoverImageUrl().equals("")) ? localSongBean.getCoverImageUrl() : localSongBean.getArtistImageUrl();

                // Non-folder rows load only a cached local file through Glide, with a crossfade
                // and the default drawable as placeholder; if no cached file is found, the default
                // drawable is shown directly.
                if (localElementsType != LocalElementsType.FOLDER) {
                    Uri imageUri = getImageUri(imageUrl);

                    if (imageUri != null) {
                        Glide.with(mainActivity.getApplicationContext())
                                .load(imageUri)
                                .apply(new RequestOptions().placeholder(defaultDrawable))
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .into(cover);
                    } else {
                        cover.setImageDrawable(defaultDrawable);
                    }
                }
                else {
                    // Folder rows always show the folder icon, tinted white.
                    cover.setImageResource(R.drawable.ic_music_folder_white_24dp);
                    cover.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                }

                // Tapping a row plays the scale animation and passes that row's bean to the
                // listener.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        ClickScaleAnimator.addAnimation(view);
                        listener.onItemClick(localSongBean);
                    }
                });
            } else {
                // The spinner is configured only while its tag is null or blank.
                Object tag = choiceSpinner.getTag();

                if (tag == null || tag.toString().trim().equals(""))
                    localSongsHandler.configureSpinner(choiceSpinner, localElementsType);

                String localSongsTitle = "";
                // With a filter, the title comes from the first song's artist, last folder or
                // album (the default case covers ALBUM and any other type). An exception such as
                // an empty list is swallowed and leaves "", and a null or blank title becomes the
                // unknown string.
                if (filterType != null) {
                    try {
                        switch (filterType) {
                            case ARTIST:
                                localSongsTitle = songList.get(0).getArtist();
                                break;
                            case FOLDER:
                                localSongsTitle = songList.get(0).getLastFolder();
                                break;
                            default:
                                localSongsTitle = songList.get(0).getAlbum();
                        }
                    } catch (Exception ex) {
                    }

                    if (localSongsTitle == null || localSongsTitle.trim().equals(""))
                        localSongsTitle = mainActivity.getString(R.string.unkwown);
                } else
                    localSongsTitle = defaultTitleString;

                firstLineTextView.setText(localSongsTitle);
            }
        }

    }

}
