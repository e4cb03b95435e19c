package com.tellaren.rndradio.enums;

/**
 * Element types of the local songs page. The declaration order is the order of the spinner
 * labels in R.array.localSongTypes, and the name is saved as the last selected type.
 */
public enum LocalElementsType {
    /**
     * A new type needs its label at the same position in R.array.localSongTypes.
     */
    SONG,
    ARTIST,
    ALBUM,
    FOLDER
}
