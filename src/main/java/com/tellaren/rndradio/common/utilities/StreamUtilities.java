/*
 * Decides whether a song can be played from its source.
 */
package com.tellaren.rndradio.common.utilities;

import com.tellaren.rndradio.beans.SongInfo;
import com.tellaren.rndradio.enums.StreamingSource;
import com.tellaren.rndradio.singletons.ServerInfoSingleton;

public class StreamUtilities {

    /**
     * Only SoundCloud streams depend on the server's isSoundcloudWorking flag; local files and
     * other sources always pass, and a null songInfo gives false.
     */
    public static boolean isSongStreammable(SongInfo songInfo){

        boolean result = false;

        try {

            if(songInfo.isLocalFile() ||
                    songInfo.getSource() != StreamingSource.SOUNDCLOUD ||
                    ServerInfoSingleton.getInstance().isSoundcloudWorking())
            {
                result = true;
            }

        }catch (Exception e){ }

        return result;

    }

}
