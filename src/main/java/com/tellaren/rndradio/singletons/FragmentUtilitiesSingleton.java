package com.tellaren.rndradio.singletons;

import com.tellaren.rndradio.common.utilities.CommonVariables;

/**
 * Page positions of the main ViewPager: home (0), top songs (1), local songs (2, only when
 * available), then the player.
 */
public class FragmentUtilitiesSingleton
{
    private static FragmentUtilitiesSingleton instance;

    private final boolean localFragmentAvailable;

    /**
     * The local songs page needs the external storage; its availability is read once, so the
     * page layout stays the same for the whole session.
     */
    private FragmentUtilitiesSingleton()
    {
        localFragmentAvailable = CommonVariables.isExternalStorageAvailable();
    }

    public static FragmentUtilitiesSingleton getInstance()
    {
        if(instance == null)
        {
            instance = new FragmentUtilitiesSingleton();
        }

        return instance;
    }

    public boolean isLocalFragmentAvailable()
    {
        return localFragmentAvailable;
    }

    /**
     * -1, which is no page, when the local songs page is not shown.
     */
    public int getLocalSongsPageId()
    {
        // For example, with the local page the pages are home 0, top songs 1 and local songs 2.
        return localFragmentAvailable ? 2 : -1;
    }

    public int getPlayerPageId()
    {
        // The player takes the slot after the local page when it exists, and the local page's slot
        // otherwise: 3 or 2.
        return localFragmentAvailable ? 3 : 2;
    }
}
