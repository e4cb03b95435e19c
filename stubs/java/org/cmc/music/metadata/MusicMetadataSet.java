package org.cmc.music.metadata;

import com.mpatric.mp3agic.Mp3File;

/**
 * Stand-in for the MyID3 library's MusicMetadataSet, which is not served: the tags of one file as
 * read by MyID3.read, held as the mp3agic Mp3File they came from.
 */
public class MusicMetadataSet {

    private final Mp3File mp3File;

    public MusicMetadataSet(Mp3File mp3File) {
        this.mp3File = mp3File;
    }

    public Mp3File getMp3File() {
        return mp3File;
    }
}
