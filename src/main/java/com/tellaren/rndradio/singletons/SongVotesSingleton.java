package com.tellaren.rndradio.singletons;

import android.content.Context;
import android.os.Environment;

import com.tellaren.rndradio.R;
import com.tellaren.rndradio.beans.SongInfo;
import com.tellaren.rndradio.enums.SongVote;
import com.tellaren.rndradio.handlers.preferences.SongUtilites;
import com.tellaren.rndradio.handlers.preferences.SongVotesHandler;
import com.tellaren.rndradio.stream.searchers.AbstractStreamSearcher;
import com.tellaren.rndradio.stream.searchers.AudiusSearcher;
import com.tellaren.rndradio.stream.searchers.FanburstSearcher;
import com.tellaren.rndradio.stream.searchers.SoundCloudSearcher;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.List;

public class SongVotesSingleton {
    
    private static SongVotesSingleton instance = null;

    /**
     * Both lists are the ones returned by SongVotesHandler.getSongList and are changed in place;
     * every add or remove is also sent to SongVotesHandler so the two stay in step.
     */
    private final List<String> likedSongs;
    private final List<String> dislikedSongs;
    
    /**
     * The context is used only by the first call, which builds the instance; later calls ignore
     * it.
     */
    public static SongVotesSingleton getInstance(Context context){
        if(instance == null) instance = new SongVotesSingleton(context);
        return instance;
    }

    private SongVotesSingleton(Context context){
        this.likedSongs = SongVotesHandler.getSongList(context, SongVote.LIKE);
        this.dislikedSongs = SongVotesHandler.getSongList(context, SongVote.DISLIKE);
        // Runs after both lists are fetched, because it only imports the file when both are empty.
        tryToLoad(context);
    }
    
    public boolean isSongPresent(String songId, SongVote songVote) {
        List<String> list = (songVote == SongVote.LIKE) ? likedSongs : dislikedSongs;
        return list.contains(songId.replace("http://", "https://"));
    }

    public void addSong(final SongInfo songInfo, SongVote songVote, final Context context){
        List<String> list = (songVote == SongVote.LIKE) ? likedSongs : dislikedSongs;
        list.add(songInfo.getLinks().split(" ")[0].replace("http://", "https://"));
        SongVotesHandler.addSong(songInfo.getLinks().split(" ")[0].replace("http://", "https://"), context, songVote);
        // Work after the list and handler updates runs on a new thread, so the caller is not
        // blocked by saving song info.
        if(songVote == SongVote.DISLIKE){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SongVotesHandler.addAvoidedSongInfo(songInfo, context);
                }
            }).start();
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Rewrites every link in the bean, not just the first one used as the key
                    // above.
                    songInfo.setLinks(songInfo.getLinks().replace("http://", "https://"));
                    SongUtilites.saveSong(songInfo, context);
                    // The main activity reference can be null, so scrobbling is only updated when
                    // an activity is registered.
                    if(CrossApplicationReferencesSingleton.getInstance().getMainActivity() != null){
                        CrossApplicationReferencesSingleton.getInstance().getMainActivity().addSongToScrobbling();
                    }
                }
            }).start();
        }
    }
    
    public void removeSong(final String songId, SongVote songVote, final Context context){
        // The normalized id is used for the list, the handler and the avoided-info removal.
        final String id = songId.replace("http://", "https://");
        List<String> list = (songVote == SongVote.LIKE) ? likedSongs : dislikedSongs;
        list.remove(id);
        SongVotesHandler.removeSong(id, context, songVote);
        if(songVote == SongVote.DISLIKE){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SongVotesHandler.removeAvoidedSongInfo(id, context);
                }
            }).start();
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SongUtilites.removeSong(context, id);
                    // The remove is tried with both the normalized id and the caller's original
                    // id, so a saved entry keyed by either form is covered.
                    SongUtilites.removeSong(context, songId);
                }
            }).start();
        }
    }

    private void tryToLoad(Context context) {
        // The file is imported only when SongVotesHandler returned no votes of either kind.
        if(likedSongs.size() == 0 && dislikedSongs.size() == 0) {
            try {
                // Same path that saveOnSD writes: <external storage>/<app name>/songVotes.dat.
                String path = Environment.getExternalStorageDirectory().toString() + "/" + context.getString(R.string.app_name) + "/songVotes.dat";
                BufferedReader br = new BufferedReader(new FileReader(path));
                String likes = br.readLine();
                // If the file has fewer than two lines, readLine returns null and trim throws. The
                // catch below swallows it before anything is added, so the lists stay empty.
                likes = likes.trim();
                String dislikes = br.readLine();
                dislikes = dislikes.trim();
                br.close();
                if (!likes.trim().equals("")) {
                    // Leading and trailing spaces were trimmed above, so a line " a b " yields
                    // ["a", "b"].
                    String[] likesArray = likes.split(" ");
                    for (int i = 0; i < likesArray.length; i++) {
                        likedSongs.add(likesArray[i]);
                        // Each imported link is also written to SongVotesHandler, so on the next
                        // start the stored lists are not empty and the file is not read again.
                        SongVotesHandler.addSong(likesArray[i], context, SongVote.LIKE);
                    }
                }
                if (!dislikes.trim().equals("")) {
                    String[] dislikesArray = dislikes.split(" ");
                    for (int i = 0; i < dislikesArray.length; i++) {
                        dislikedSongs.add(dislikesArray[i]);
                        SongVotesHandler.addSong(dislikesArray[i], context, SongVote.DISLIKE);
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    public void saveOnSD(Context context) {
        try {
            BufferedWriter bw;
            String path = Environment.getExternalStorageDirectory().toString() + "/" + context.getString(R.string.app_name) + "/songVotes.dat";
            File mediaStorageDir = new File(Environment.getExternalStorageDirectory()
                    , context.getString(R.string.app_name));
            // Creates the app-named folder on first save so the FileWriter below can open the
            // file.
            if (!mediaStorageDir.exists()) {
                mediaStorageDir.mkdirs();
            }
            FileWriter fw = new FileWriter(path);
            bw = new BufferedWriter(fw);
            // First line holds liked songs, second line disliked songs, space separated
            bw.write(" ");
            for (String item: likedSongs){
                bw.write(item + " ");
            }
            bw.write("\n ");
            for (String item: dislikedSongs){
                bw.write(item + " ");
            }
            bw.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds avoided-song info for each disliked link and stores it through
     * SongVotesHandler.addAvoidedSongInfo.
     */
    private void downloadDislikeSongsInfo(Context context) {
        for (int i = 0; i < dislikedSongs.size(); i++) {
            SongInfo songInfo;
            // For non-root users the searcher is chosen by a substring of the link. Root users
            // always get the placeholder bean below.
            if(!RootUserSingleton.getInstance().isRoot()) {
                AbstractStreamSearcher streamSearcher = null;
                if (dislikedSongs.get(i).contains("soundcloud")) {
                    streamSearcher = new SoundCloudSearcher();
                }
                else if (dislikedSongs.get(i).contains("fanburs")) {
                    streamSearcher = new FanburstSearcher();
                }
                else if (dislikedSongs.get(i).contains("audius")) {
                    streamSearcher = new AudiusSearcher();
                }
                // With no matching searcher, or a null resolve result, the placeholder bean below
                // is used, which puts the link in its link fields.
                songInfo = (streamSearcher != null) ? streamSearcher.resolveFromIntent(dislikedSongs.get(i)) : null;
                if(songInfo != null){
                    songInfo.setArtist("test");
                    songInfo.setSong("test");
                } else {
                    songInfo = new SongInfo("test", "test", dislikedSongs.get(i), "", "", dislikedSongs.get(i),
                            dislikedSongs.get(i) + " " + dislikedSongs.get(i));
                }
            }
            else {
                songInfo = new SongInfo("test", "test", dislikedSongs.get(i), "", "", dislikedSongs.get(i),
                        dislikedSongs.get(i) + " " + dislikedSongs.get(i));
            }
            SongVotesHandler.addAvoidedSongInfo(songInfo, context);
        }
    }

    /**
     * Returns the live list itself, so changes made by the caller affect this singleton.
     */
    public List<String> getAllLikedSongs() {
        return likedSongs;
    }

}
