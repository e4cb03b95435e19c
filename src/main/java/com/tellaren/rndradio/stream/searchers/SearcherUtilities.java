/*
 * Decides whether a search result matches a wanted artist and title by fuzzy substring matching,
 * and rejects results that contain unwanted words. isConsistent does the matching and calls
 * isToAvoid for the word filter.
 */
package com.tellaren.rndradio.stream.searchers;

import com.tellaren.rndradio.common.utilities.LevenshteinDistance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class SearcherUtilities {
    /**
     * The allowed edit distance is the pattern length divided by this factor, rounded up, which
     * gives one edit per six characters.
     */
    private static final int DISTANCE_TOLLERANCE_FACTOR = 6;

    /**
     * Returns true only if both the artist and the title, with whitespace removed, each match some
     * same-length window of stringToCheck within tolerance, and isToAvoid is false.
     */
    public static boolean isConsistent(String originalArtist, String originalTitle, String stringToCheck, String allTogether, String[] disturbs) {
        ArrayList<String> mayBeContained = new ArrayList<String>(Arrays.asList(originalArtist.replaceAll("\\s+", ""), originalTitle.replaceAll("\\s+", "")));
        boolean isSubString, ret = true;

        stringToCheck = stringToCheck.replaceAll("\\s+", "");

        for (String s : mayBeContained) {
            isSubString = false;
            int countEx = s.length();
            // Windows start only where they fit, so a pattern longer than stringToCheck gets no
            // window and fails. For example, "Hello" (5 chars) allows ceil(5/6)=1 edit, so the
            // window "hallo" matches; a 13-character artist allows 3 edits. Symbols are stripped
            // after slicing, so they still count toward the window length.
            for (int i = 0; i < stringToCheck.length() - countEx + 1; i++) {
                if (LevenshteinDistance.computeLevenshteinDistance(
                        s.toLowerCase(Locale.ENGLISH).replaceAll("[^a-zA-Z0-9 ]", ""),
                        stringToCheck.substring(i, i + countEx).toLowerCase(Locale.ENGLISH).replaceAll("[^a-zA-Z0-9 ]", "")) <= Math.ceil((double) countEx / DISTANCE_TOLLERANCE_FACTOR)) {
                    isSubString = true;
                    break;
                }
            }
            if (!isSubString || isToAvoid(originalArtist, originalTitle, allTogether, disturbs)) {
                ret = false;
                break;
            }
        }

        return ret;
    }

    /**
     * True if any disturb word, lowercased and stripped of symbols, occurs in allTogether but in
     * neither the original artist nor the title. For example, "remix" rejects "Song Remix" when
     * the title is "Song", but not when the title itself contains "remix". Null disturbs avoids
     * nothing.
     */
    private static boolean isToAvoid(String originalArtist, String originalTitle, String allTogether, String[] disturbs) {
        boolean ret = false;
        if (disturbs != null) {
            for (int i = 0; i < disturbs.length; i++) {
                String dist = disturbs[i].toLowerCase(Locale.ENGLISH).replaceAll("[^a-zA-Z0-9 ]", "");
                if (!originalArtist.toLowerCase(Locale.ENGLISH).contains(dist) &&
                        !originalTitle.toLowerCase(Locale.ENGLISH).contains(dist) &&
                        allTogether.toLowerCase(Locale.ENGLISH).replaceAll("[^a-zA-Z0-9 ]", "").contains(dist)) {
                    ret = true;
                }
            }
        }
        return ret;
    }
}
