package com.tellaren.rndradio.enums;

import com.tellaren.rndradio.R;

/**
 * Where lyrics come from. The name must match the "source" value sent by the lyrics server.
 */
public enum LyricsSource {
    /**
     * A new source needs its display name and a logo drawable, or null to hide the logo.
     */
    MUSIXMATCH("Musixmatch", R.drawable.musixmatch);

    private final String formattedSource;
    /**
     * This is Integer rather than int, so that a source can have no logo.
     */
    private final Integer iconId;

    LyricsSource(String formattedSource, Integer iconId) {
        this.formattedSource = formattedSource;
        this.iconId = iconId;
    }

    /**
     * The source name as shown in the lyrics title and footer.
     */
    public String getFormattedSource() {
        return formattedSource;
    }

    /**
     * Drawable of the source logo; null hides the logo.
     */
    public Integer getIconId() {
        return iconId;
    }
}
