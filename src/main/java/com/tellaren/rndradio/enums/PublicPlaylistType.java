package com.tellaren.rndradio.enums;

/**
 * The downloaded lists of public playlists.
 */
public enum PublicPlaylistType {
    TOP,
    TRENDY,
    LATEST
}
