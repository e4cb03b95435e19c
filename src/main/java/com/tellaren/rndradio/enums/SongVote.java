package com.tellaren.rndradio.enums;

/**
 * A thumbs vote on a song; the name is part of the preference key of each vote list.
 */
public enum SongVote {
    /**
     * Renaming a constant changes its key, and the stored vote list is lost.
     */
    LIKE,
    DISLIKE
}
