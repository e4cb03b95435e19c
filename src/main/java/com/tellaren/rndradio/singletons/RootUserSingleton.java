package com.tellaren.rndradio.singletons;

import com.tellaren.rndradio.BuildConfig;

/**
 * Tells whether the app runs as a developer ("root") build: no statistics are sent, every song
 * can be downloaded and checks run on every start. Debug builds are root builds.
 */
public class RootUserSingleton
{
    /**
     * The instance is created at class loading, so the flag is fixed for the life of the process.
     */
    private static final RootUserSingleton instance = new RootUserSingleton();

    private final boolean root;

    private RootUserSingleton()
    {
        // Release builds are never root.
        root = BuildConfig.DEBUG;
    }

    public static RootUserSingleton getInstance()
    {
        return instance;
    }

    public boolean isRoot()
    {
        return root;
    }
}
