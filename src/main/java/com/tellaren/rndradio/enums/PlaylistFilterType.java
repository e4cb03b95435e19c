package com.tellaren.rndradio.enums;

/**
 * Personal playlist kinds; the name is stored in the TYPE column of the playlist database.
 */
public enum PlaylistFilterType {
    /**
     * Rows stored under a constant's old name no longer match it after a rename.
     */
    LOCAL,
    STREAMING
}
