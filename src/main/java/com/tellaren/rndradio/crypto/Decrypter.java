package com.tellaren.rndradio.crypto;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in: the original class hid the API keys and the secret's decoding, and is not in the
 * source. This one decodes nothing and holds no key: dec joins its inputs, each key getter returns
 * the API's public query parameter with an empty value, and hash is a one-element list.
 */
public class Decrypter {

    /**
     * Joins the parts in order; null parts (a failed native call) are skipped.
     */
    public static String dec(String[] parts) {
        StringBuilder result = new StringBuilder();
        // An empty array gives "".
        for (String part : parts) {
            if (part != null) {
                result.append(part);
            }
        }
        return result.toString();
    }

    // Last.fm
    public static String getLF() {
        // Each getter returns a query parameter name ending in "=", so a value can be appended
        // directly.
        return "api_key=";
    }

    public static String getFanbust() {
        return "client_id=";
    }

    // Musixmatch
    public static String getMx() {
        return "apikey=";
    }

    // YouTube Data API (www.googleapis.com)
    public static String getYx() {
        return "key=";
    }

    // SoundCloud
    public static String getSs() {
        return "consumer_key=";
    }

    public static List<String> hash() {
        // Collections.singletonList is immutable: adding to or removing from the result throws
        // UnsupportedOperationException.
        return Collections.singletonList("");
    }
}
