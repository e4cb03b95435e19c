package com.tellaren.rndradio.enums;

/**
 * Colour themes, in the order of the theme preference list. The name is the stored preference
 * value and ThemeHandler maps each constant to its colours.
 */
public enum Themes {
    /**
     * A new colour goes at the same position in the theme preference list and needs colours in
     * ThemeHandler.
     */
    RED,
    BLUE,
    PURPLE,
    ORANGE,
    TEAL,
    GREEN,
    GRAY
}
