package com.tellaren.rndradio.stream.searchers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tellaren.rndradio.common.utilities.DiceDistance;
import com.tellaren.rndradio.common.utilities.LevenshteinDistance;

import org.junit.Test;

/** The fuzzy rules that decide whether a streamed track is the song that was asked for. */
public class SearcherUtilitiesTest {

    @Test
    public void distancesFollowTheirDefinitions() {
        // kitten to sitting: replace k and e, insert g, so 3 edits.
        assertEquals(3, LevenshteinDistance.computeLevenshteinDistance("kitten", "sitting"));
        // Bigrams ni, ig, gh, ht and na, ac, ch, ht share only ht: 2 * 1 / (4 + 4) = 0.25.
        assertEquals(0.25, DiceDistance.diceCoefficient("night", "nacht"), 1e-9);
    }

    @Test
    public void candidateMustHoldArtistAndTitleWithinTolerance() {
        // one typo in a 12-letter title is within ceil(12 / 6) = 2 edits
        assertTrue(SearcherUtilities.isConsistent("Ada Lune", "Silver Harbour", "ada lune - silver harbor", "ada lune - silver harbor", null));
        // A different title is far beyond two edits.
        assertFalse(SearcherUtilities.isConsistent("Ada Lune", "Silver Harbour", "ada lune - golden field", "ada lune - golden field", null));
        // a short title keeps one edit: ceil(4 / 6) = 1
        assertTrue(SearcherUtilities.isConsistent("Ada Lune", "Tide", "ada lune - tyde", "ada lune - tyde", null));
    }

    @Test
    public void disturbWordRejectsUnlessAskedFor() {
        String[] disturbs = {"remix"};
        // "Remix" in the candidate but not in the request rejects it.
        assertFalse(SearcherUtilities.isConsistent("Ada Lune", "Tide", "Ada Lune Tide (Remix)", "Ada Lune Tide (Remix)", disturbs));
        // When the request holds the same word, it is accepted.
        assertTrue(SearcherUtilities.isConsistent("Ada Lune", "Tide Remix", "Ada Lune Tide Remix", "Ada Lune Tide Remix", disturbs));
    }
}
