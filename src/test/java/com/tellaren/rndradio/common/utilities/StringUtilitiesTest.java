package com.tellaren.rndradio.common.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

/** The compressed format of the bodies the app and its backend exchange (playlists, suggestions, settings). */
public class StringUtilitiesTest {

    @Test
    public void compressedBodyComesBackWhole() throws Exception {
        // The "é" and the JSON quotes must come back unchanged through compression.
        String body = "[{\"song\":\"Café Noir\",\"artist\":\"Oskar Vey\"}]";
        assertEquals(body, StringUtilities.decompress(StringUtilities.compress(body)));
        // a body that is not compressed is refused, and the callers check for that
        assertNull(StringUtilities.decompress("plain".getBytes(StandardCharsets.UTF_8)));
    }
}
