/*
 * Scores two strings by their distinct adjacent-character pairs as 2 × shared / (pairs in s1 +
 * pairs in s2), from 0 to 1, case-sensitive. For example, "night" and "nacht" share only "ht",
 * giving 2/8 = 0.25.
 */
package com.tellaren.rndradio.common.utilities;

import java.util.HashSet;
import java.util.Set;

public class DiceDistance {
    public static double diceCoefficient(String s1, String s2) {
        Set<String> nx = new HashSet<>();
        Set<String> ny = new HashSet<>();
        for (int i = 0; i < s1.length() - 1; i++) {
            nx.add("" + s1.charAt(i) + s1.charAt(i + 1));
        }
        for (int j = 0; j < s2.length() - 1; j++) {
            ny.add("" + s2.charAt(j) + s2.charAt(j + 1));
        }
        Set<String> intersection = new HashSet<>(nx);
        intersection.retainAll(ny);
        // If both strings are shorter than two characters, this is 0, and the result is NaN.
        double totall = (double) (nx.size() + ny.size());
        double intersected = (double) intersection.size();
        return (2.0d * intersected) / totall;
    }
}
