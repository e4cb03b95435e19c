package com.tellaren.rndradio.singletons;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.beans.SimpleSongBean;
import com.tellaren.rndradio.beans.SongInfo;
import com.tellaren.rndradio.crypto.Decrypter;
import com.tellaren.rndradio.database.handlers.SuggestedDbSingleton;
import com.tellaren.rndradio.database.handlers.TemporaryInfoDbSingleton;
import com.tellaren.rndradio.enums.SongVote;
import com.tellaren.rndradio.enums.StreamingSource;
import com.tellaren.rndradio.handlers.preferences.CommunitySuggestionHandler;
import com.tellaren.rndradio.preferences.PreferenceUtilities;
import com.tellaren.rndradio.song.searchers.LastFMSearcher;

import java.util.ArrayList;
import java.util.List;

public class CommunitySuggestionsSingleton {

    /**
     * A space-joined record of sent URLs: addSongSent appends to it and isSongAlreadySent searches
     * it.
     */
    private String songsSent;
    private List<String> suggestedSongUrls = new ArrayList<>();
    private List<String> avoidedSongs;

    private static CommunitySuggestionsSingleton instance;

    /**
     * Loads the same data as refresh but without a try/catch, so a database error here escapes
     * from getInstance.
     */
    private CommunitySuggestionsSingleton(Context context) {
        this.avoidedSongs = CommunitySuggestionHandler.getAvoidedSongs(context);
        this.songsSent = "";
        suggestedSongUrls.clear();
        SQLiteDatabase db = SuggestedDbSingleton.getInstance(context).getDatabase();
        Cursor cursor = db.rawQuery("SELECT URL FROM SONG", null);
        while (cursor.moveToNext()) {
            String url = cursor.getString(cursor.getColumnIndexOrThrow("URL"));
            // Songs marked DISLIKE in SongVotesSingleton are left out, so isSongPresent(url, LIKE)
            // returns false for them.
            if (!SongVotesSingleton.getInstance(context).isSongPresent(url, SongVote.DISLIKE)) {
                suggestedSongUrls.add(url);
            }
        }
        cursor.close();
    }

    /**
     * The context is used only on the first call; later calls return the instance built from that
     * first context.
     */
    public static CommunitySuggestionsSingleton getInstance(Context context) {
        if (instance == null) {
            instance = new CommunitySuggestionsSingleton(context);
        }

        return instance;
    }

    public void refresh(Context context) {
        try {
            this.avoidedSongs = CommunitySuggestionHandler.getAvoidedSongs(context);

            List<String> list = new ArrayList<>();
            SQLiteDatabase db = SuggestedDbSingleton.getInstance(context).getDatabase();
            Cursor cursor = db.rawQuery("SELECT URL FROM SONG", null);
            while (cursor.moveToNext()) {
                String url = cursor.getString(cursor.getColumnIndexOrThrow("URL"));
                if (!SongVotesSingleton.getInstance(context).isSongPresent(url, SongVote.DISLIKE)) {
                    list.add(url);
                }
            }
            cursor.close();

            // The new list replaces the old one only after the whole query succeeds. On an
            // exception the previous list is kept, although avoidedSongs may already have been
            // replaced.
            this.suggestedSongUrls = list;
        } catch (Exception e) {

        }
    }

    public boolean isSongPresent(String url, SongVote vote) {
        List<String> list;
        // LIKE checks the suggested URLs; any other vote, including null, checks the avoided list.
        if (vote == SongVote.LIKE) {
            list = this.suggestedSongUrls;
        } else {
            list = this.avoidedSongs;
        }


        // Only the argument is rewritten; stored entries are compared exactly as stored.
        String comparedUrl = url.replace("http://", "https://");

        for (String songUrl : list) {
            if (songUrl.equals(comparedUrl)) {
                return true;
            }
        }

        return false;
    }

    public boolean isSongAlreadySent(String url) {
        url = url.replace("http://", "https://");

        return songsSent.contains(url);
    }

    public void addSongSent(String url) {
        url = url.replace("http://", "https://");

        songsSent += " " + url;
    }

    /**
     * Looks rows up by the first URL in the space-separated links. It copies artist and song from
     * the first row whose artist differs from the social user and whose title differs from the
     * social title, and returns true. It returns false when no row qualifies or any exception
     * occurs.
     */
    public boolean fillSongInfo(SongInfo songInfo) {
        try {
            // When links are null, an empty string becomes the lookup key.
            String url = (songInfo.getLinks() == null) ? "" : songInfo.getLinks().split(" ")[0];

            Context context = CrossApplicationReferencesSingleton.getInstance().getMainActivity().getApplicationContext();

            SQLiteDatabase db = SuggestedDbSingleton.getInstance(context).getDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM SONG WHERE URL = ?", new String[]{ url });
            while (cursor.moveToNext()) {
                String artist = cursor.getString(cursor.getColumnIndexOrThrow("ARTIST"));
                String song = cursor.getString(cursor.getColumnIndexOrThrow("SONG"));

                if (!artist.equals(songInfo.getSocialUser()) && !song.equals(songInfo.getSocialTitle())) {
                    songInfo.setArtist(cursor.getString(cursor.getColumnIndexOrThrow("ARTIST")));
                    songInfo.setSong(cursor.getString(cursor.getColumnIndexOrThrow("SONG")));
                    songInfo.setImageUrl(cursor.getString(cursor.getColumnIndexOrThrow("IMAGE_URL")));
                    // The cursor is closed here because the early return skips the close after the
                    // loop.
                    cursor.close();
                    return true;
                }
            }
            cursor.close();

            // Reached only when no row in the suggested table qualified; this lookup sets artist
            // and song but not the image URL.
            db = TemporaryInfoDbSingleton.getInstance(context).getDatabase();
            cursor = db.rawQuery("SELECT * FROM SONG WHERE URL=?", new String[]{ url });
            while (cursor.moveToNext()) {
                String artist = cursor.getString(cursor.getColumnIndexOrThrow("ARTIST"));
                String song = cursor.getString(cursor.getColumnIndexOrThrow("SONG"));

                if (!artist.equals(songInfo.getSocialUser()) && !song.equals(songInfo.getSocialTitle())) {
                    songInfo.setArtist(artist);
                    songInfo.setSong(song);
                    cursor.close();
                    return true;
                }
            }
            cursor.close();
        } catch (Exception e) {

        }
        return false;
    }

    public SongInfo searchInSuggested(SimpleSongBean simpleSongBean) {
        String artist = simpleSongBean.getArtist();
        String song = simpleSongBean.getSong();

        List<StreamingSource> streamingSources = PreferenceUtilities.getStreamingSources(CrossApplicationReferencesSingleton.getInstance().getMainActivity().getApplicationContext());

        try
        {
            Context context = CrossApplicationReferencesSingleton.getInstance().getMainActivity().getApplicationContext();
            SQLiteDatabase db = SuggestedDbSingleton.getInstance(context).getDatabase();
            // Artist and title match without regard to case, and ORDER BY RANDOM() means that when
            // several streams match, the first one that qualifies is a random pick.
            Cursor cursor = db.rawQuery("SELECT * FROM SONG WHERE ARTIST = ? COLLATE NOCASE AND SONG = ? COLLATE NOCASE ORDER BY RANDOM()", new String[] {artist, song});

            while (cursor.moveToNext())
            {
                String url = cursor.getString(cursor.getColumnIndexOrThrow("STREAM_URL"));
                String websiteUrl = cursor.getString(cursor.getColumnIndexOrThrow("URL"));

                SongInfo songInfo = new SongInfo();
                // The URL is set before the source check, which reads songInfo.getSource().
                songInfo.setUrl(url);

                if(!SongVotesSingleton.getInstance(context).isSongPresent(websiteUrl, SongVote.DISLIKE))
                {
                    if(isSourceActivated(songInfo, streamingSources))
                    {
                        songInfo.setArtist(simpleSongBean.getArtist());
                        songInfo.setSong(simpleSongBean.getSong());
                        songInfo.setLinks(cursor.getString(cursor.getColumnIndexOrThrow("LINKS")));
                        songInfo.setSocialTitle(cursor.getString(cursor.getColumnIndexOrThrow("SOCIAL_TITLE")));
                        songInfo.setSocialUser(cursor.getString(cursor.getColumnIndexOrThrow("SOCIAL_USER")));
                        String imageUrl;

                        // The bean's image wins when it is non-null, non-empty and not the text
                        // "null". Otherwise the row's IMAGE_URL is tried, and if that fails the
                        // same test, LastFMSearcher looks for a cover.
                        if(simpleSongBean.getImageUrl() != null && !simpleSongBean.getImageUrl().equals("") && !simpleSongBean.getImageUrl().equals("null"))
                        {
                            imageUrl = simpleSongBean.getImageUrl();
                        }
                        else
                        {
                            imageUrl = cursor.getString(cursor.getColumnIndexOrThrow("IMAGE_URL"));
                        }

                        if(imageUrl != null && !imageUrl.equals("") && !imageUrl.equals("null"))
                        {
                            songInfo.setImageUrl(imageUrl);
                        }
                        else
                        {
                            MainActivity mainActivity = CrossApplicationReferencesSingleton.getInstance().getMainActivity();
                            LastFMSearcher lastFMSearcher = new LastFMSearcher(mainActivity);
                            lastFMSearcher.searchSongCoverImage(songInfo);
                        }

                        cursor.close();
                        // Only the returned result gets a key. A null return means no row passed
                        // the dislike and source filters, or an exception occurred.
                        addKeyToUrl(songInfo);
                        return songInfo;
                    }
                }
            }

            cursor.close();
        }
        catch(Exception e)
        {
        }

        return null;
    }

    private void addKeyToUrl(SongInfo songInfo)
    {
        String url;

        try
        {
            url = songInfo.getUrl();

            // Appends a parameter from Decrypter only when the matching key name is not already in
            // the URL. It joins with "&" if the URL already has a "?", and with "?" otherwise.
            if (url.contains("soundcloud") && !url.contains("consumer_key"))
            {
                url = url + (url.contains("?") ? "&" : "?") + Decrypter.getSs();
            }
            else if( url.contains("fanburst") && !url.contains("client_id"))
            {
                url = url + (url.contains("?") ? "&" : "?") + Decrypter.getFanbust();
            }

            // If an exception occurs, for example because the URL is null, the URL is left
            // unchanged.
            songInfo.setUrl(url);
        }
        catch(Exception e)
        {

        }
    }

    private boolean isSourceActivated(SongInfo songInfo, List<StreamingSource> sources)
    {
        // True only when the song's source is among the streaming sources enabled in preferences.
        StreamingSource songSource = songInfo.getSource();
        return sources.contains(songSource);
    }
}
