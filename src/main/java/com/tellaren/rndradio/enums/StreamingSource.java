package com.tellaren.rndradio.enums;

import com.tellaren.rndradio.R;

/**
 * Services songs are streamed from. The lowercased name is the preference key that enables each
 * source, and names are matched with contains, so no name may contain another.
 */
public enum StreamingSource {
    SOUNDCLOUD,
    FANBURST,
    YOUTUBE,
    JAMENDO,
    AUDIUS;

    /**
     * SOUNDCLOUD has no case of its own and gets the default. A null source throws
     * NullPointerException.
     */
    public static String getHomePageAddress(StreamingSource streamingSource) {
        switch (streamingSource) {
            case FANBURST:
                return "https://fanburst.com";
            case YOUTUBE:
                return "https://www.youtube.com";
            case JAMENDO:
                return "https://www.jamendo.com";
            case AUDIUS:
                return "https://audius.co";
            // Any source without a case here gets the SoundCloud home page.
            default:
                return "http://www.soundcloud.com";
        }
    }

    /**
     * A new source needs a case here and in getHomePageAddress, or it shows SoundCloud's.
     */
    public static int getLogoResourceId(StreamingSource streamingSource) {
        switch (streamingSource) {
            case FANBURST:
                return R.drawable.fanburst;
            case YOUTUBE:
                return R.drawable.youtube;
            case JAMENDO:
                return R.drawable.jamendo;
            case AUDIUS:
                return R.drawable.audius;
            default:
                return R.drawable.soundcloud_round;
        }
    }
}
