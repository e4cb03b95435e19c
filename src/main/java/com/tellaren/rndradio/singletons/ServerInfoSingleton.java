package com.tellaren.rndradio.singletons;

import com.tellaren.rndradio.common.utilities.CommonVariables;
import com.tellaren.rndradio.common.utilities.InternetUtilityClass;

import org.json.JSONObject;

/**
 * Server clock offset and service status, fetched once in the background when the instance is
 * created (MainActivity creates it on the UI thread, so the constructor does no network work).
 * Until the answer arrives, or if it never does, the offset is 0 and SoundCloud counts as working.
 */
public class ServerInfoSingleton
{
    /**
     * No secret in the query: the secret itself depends on the offset fetched here. The answer is
     * {"time": server Unix time in seconds, "soundcloudWorking": boolean}.
     */
    private static final String SERVER_INFO_URL = CommonVariables.JAVA_BACKEND_HOST + "/serverInfo";
    private static ServerInfoSingleton instance;

    /**
     * These fields are volatile because the fetch thread writes them while other threads read
     * them.
     */
    private volatile long timeDifference = 0;
    private volatile boolean soundcloudWorking = true;

    private ServerInfoSingleton()
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any network or JSON failure keeps both defaults, and nothing retries the
                    // fetch.
                    JSONObject serverInfo = new JSONObject(InternetUtilityClass.getPageContent(SERVER_INFO_URL));
                    // Without a "time" field the offset stays 0.
                    if (serverInfo.has("time")) {
                        // For example, device 1000 and server 990 give 10; server time is then
                        // device time minus 10.
                        timeDifference = System.currentTimeMillis() / 1000 - serverInfo.getLong("time");
                    }
                    // A missing field keeps SoundCloud counted as working.
                    soundcloudWorking = serverInfo.optBoolean("soundcloudWorking", true);
                } catch (Exception ignored) {
                }
            }
        }).start();
    }

    /**
     * Synchronized so that only one instance, and so one fetch thread, is ever created.
     */
    public static synchronized ServerInfoSingleton getInstance()
    {
        if(instance == null)
        {
            instance = new ServerInfoSingleton();
        }

        return instance;
    }

    /**
     * Device seconds minus server seconds, so device time minus this value is server time.
     */
    public long getTimeDifference()
    {
        return timeDifference;
    }

    public boolean isSoundcloudWorking()
    {
        return soundcloudWorking;
    }
}
