package com.tellaren.rndradio.enums;

/**
 * What the local song list is filtered by. The name is persisted with the local filter, so
 * constants must not be renamed.
 */
public enum FilterType {
    /**
     * Renaming a constant stops filters saved under the old name from matching it.
     */
    ALBUM,
    ARTIST,
    FOLDER
}
