package com.tellaren.rndradio.enums;

/**
 * Which song list the songs dialog shows.
 */
public enum ShowSongsType {
    SAVED_SONGS
}
