/*
 * Maps each way a playlist can start to a string resource, so toLocalizedString turns a constant
 * into a label in the language of the given context.
 */
package com.tellaren.rndradio.enums;

import android.content.Context;

import com.tellaren.rndradio.R;

/**
 * What a playing playlist was started from.
 */
public enum PlaylistType {
    ARTIST(R.string.artist_enum),
    SONG(R.string.song_enum),
    CHART(R.string.chart_enum),
    GENRE(R.string.genre_enum),
    MOOD(R.string.mood_enum),
    TAG(R.string.tag_enum);

    private final int stringId;

    PlaylistType(int stringId) {
        this.stringId = stringId;
    }

    public String toLocalizedString(Context context) {
        return context.getString(stringId);
    }
}
