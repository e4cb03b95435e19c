package com.tellaren.rndradio.enums;

import android.content.Context;

import com.tellaren.rndradio.R;

/**
 * Visibility of a personal playlist; the name is stored in the VSB_TYP column of the playlist
 * database.
 */
public enum PlaylistVisibilityType {
    /**
     * A stored VSB_TYP value stops matching if its constant is renamed. Reword the label resource
     * instead.
     */
    PUBLIC(R.string.public_enum),
    PRIVATE(R.string.private_enum);

    private final int stringId;

    PlaylistVisibilityType(int stringId) {
        this.stringId = stringId;
    }

    public String toLocalizedString(Context context) {
        return context.getString(stringId);
    }
}
