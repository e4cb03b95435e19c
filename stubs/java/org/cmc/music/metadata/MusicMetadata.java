package org.cmc.music.metadata;

/**
 * Stand-in for the MyID3 library's MusicMetadata, which is not served: holds the tag values the
 * app sets (artist, song title, comment); MyID3.update writes them with mp3agic.
 */
public class MusicMetadata {

    private String artist;
    private String songTitle;
    private String comment;

    /**
     * The name labels the metadata set in MyID3; nothing here reads it.
     */
    public MusicMetadata(String name) {
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setSongTitle(String songTitle) {
        this.songTitle = songTitle;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getArtist() {
        return artist;
    }

    public String getSongTitle() {
        return songTitle;
    }

    public String getComment() {
        return comment;
    }
}
