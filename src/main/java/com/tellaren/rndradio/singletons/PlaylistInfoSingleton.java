package com.tellaren.rndradio.singletons;

/**
 * Remembers the seed of the current radio: an artist alone for an artist radio, or an artist and
 * a song for a song radio. Both are null until a radio of either kind starts.
 */
public class PlaylistInfoSingleton
{
    private static PlaylistInfoSingleton instance;

    /**
     * Both values stay from the last radio until the next one replaces them; nothing here clears
     * them.
     */
    private String artist;
    private String song;

    private PlaylistInfoSingleton()
    {

    }

    public static PlaylistInfoSingleton getInstance()
    {
        if(instance == null)
        {
            instance = new PlaylistInfoSingleton();
        }

        return instance;
    }

    /**
     * Clears the song, so a null song marks an artist radio.
     */
    public void setArtistPlaylist(String artist) {
        this.artist = artist;
        this.song = null;
    }

    /**
     * Both values are set together, and the non-null song marks a song radio.
     */
    public void setFirstSong(String artist, String song) {
        this.artist = artist;
        this.song = song;
    }

    public String getArtist() {
        return artist;
    }

    public String getSong() {
        return song;
    }
}
