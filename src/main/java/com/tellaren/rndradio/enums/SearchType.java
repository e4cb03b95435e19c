package com.tellaren.rndradio.enums;

/**
 * How a search text is interpreted. The name passes through the search task as a string and is
 * read back with valueOf.
 */
public enum SearchType {
    /**
     * valueOf throws on any string that is not exactly a constant name.
     */
    ARTIST,
    SONG,
    CHART,
    FREE_TEXT,
    INTENT
}
