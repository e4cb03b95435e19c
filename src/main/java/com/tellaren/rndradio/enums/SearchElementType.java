package com.tellaren.rndradio.enums;

/**
 * Rows of the search results list. The ordinal is the RecyclerView view type, and SONG must stay
 * first because unknown rows fall back to view type 0.
 */
public enum SearchElementType {
    SONG,
    ARTIST,
    LABEL,
    TAG,
    /**
     * New rows go at the end, so the existing rows keep their view types.
     */
    HISTORY
}
