package com.tellaren.rndradio.enums;

/**
 * Which song list the songs dialog shows: saved songs, or otherwise the disliked ones.
 */
public enum ShowSongsType {
    SAVED_SONGS,
    DISLIKED_SONGS
}
