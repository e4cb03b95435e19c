package com.tellaren.rndradio.enums;

/**
 * The kind of list shown by SongInfoElementAdapter on the song information page.
 */
public enum SongInfoType {
    TOP_SONG,
    SIMILAR_ARTIST,
    ALBUM_TRACKS
}
