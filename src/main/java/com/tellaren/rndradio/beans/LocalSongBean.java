/*
 * Represents a song file on the device with its tags, path and image urls, and orders songs by
 * title, then artist. createSongInfo converts it into a SongInfo and fills blank fields. The path
 * helpers split songPath on '/' and '.' and return an empty string whenever the path lacks the
 * expected separators.
 */
package com.tellaren.rndradio.beans;

import java.util.Locale;

public class LocalSongBean implements Comparable<LocalSongBean> {

    /**
     * Every string field starts empty rather than null.
     */
    private String artist = "";
    private String song = "";
    private String album = "";
    private String songPath = "";

    private String coverImageUrl = "";
    private String artistImageUrl = "";

    private boolean isProcessed = false;

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getSong() {
        return song;
    }

    public void setSong(String song) {
        this.song = song;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getSongPath() {
        return songPath;
    }

    public void setSongPath(String songPath) {
        this.songPath = songPath;
    }

    public String getCoverImageUrl() {
        return coverImageUrl;
    }

    public void setCoverImageUrl(String coverImageUrl) {
        this.coverImageUrl = coverImageUrl;
    }

    public String getArtistImageUrl() {
        return artistImageUrl;
    }

    public void setArtistImageUrl(String artistImageUrl) {
        this.artistImageUrl = artistImageUrl;
    }

    public void setProcessed(boolean isProcessed) {
        this.isProcessed = isProcessed;
    }

    @Override
    public int compareTo(LocalSongBean another) {
        // The sort key is the lowercased title, a space, then the lowercased artist, e.g. Hello by
        // Adele becomes "hello adele", so ties on title fall back to artist.
        String text1 = (this.getSong().toLowerCase(Locale.ENGLISH)) + " " + (this.getArtist().toLowerCase(Locale.ENGLISH));
        String text2 = (another.getSong().toLowerCase(Locale.ENGLISH)) + " " + (another.getArtist().toLowerCase(Locale.ENGLISH));

        return text1.compareTo(text2);
    }

    public SongInfo createSongInfo() {
        SongInfo songInfo = new SongInfo(this.artist, this.song, songPath, coverImageUrl, this.artist, this.song, "");
        // A blank artist or title becomes a single space, and a missing cover url falls back to
        // the artist image url.
        if (songInfo.getArtist() == null || songInfo.getArtist().equals("")) {
            songInfo.setArtist(" ");
        }
        if (songInfo.getSong() == null || songInfo.getSong().equals("")) {
            songInfo.setSong(" ");
        }
        if (songInfo.getImageUrl() == null || songInfo.getImageUrl().equals("")) {
            songInfo.setImageUrl(artistImageUrl);
        }
        return songInfo;
    }

    public String getLastFolder() {
        try {
            String lastFolder = "";
            String completePath = getSongPath();
            // For /a/b/song.mp3, end is 4 and start is 2, giving "b"; a path with no '/' makes
            // substring throw and yields an empty string.
            int end = completePath.lastIndexOf("/");
            int start = completePath.lastIndexOf("/", end - 1);
            lastFolder = completePath.substring(start + 1, end);
            return lastFolder;
        } catch (Exception e) {
            return "";
        }
    }

    public String getCompletePath() {
        try {
            String completePath = getSongPath();
            int end = completePath.lastIndexOf("/");
            // Keeps everything before the last '/', e.g. /a/b/song.mp3 gives /a/b.
            completePath = completePath.substring(0, end);
            return completePath;
        } catch (Exception e) {
            return "";
        }
    }

    public String getFileNameWithoutExtension() {
        try {
            String fileNameWithoutExtension = "";

            String completePath = getSongPath();
            int startFileName = completePath.lastIndexOf("/") + 1;
            // For /a/b/song.mp3 the name spans 5 to 9, giving "song"; a path with no '.' gives an
            // end of -1, so substring throws and an empty string is returned.
            int endFileName = completePath.lastIndexOf(".");
            fileNameWithoutExtension = completePath.substring(startFileName, endFileName);
            return fileNameWithoutExtension;
        } catch (Exception e) {
            return "";
        }
    }
}
