package com.tellaren.rndradio.enums;

/**
 * Local playback settings; the name is the preference key of each boolean.
 */
public enum PlaySetting {
    /**
     * Renaming a constant changes its preference key, and the saved value is lost.
     */
    SHUFFLE,
    REPEAT
}
