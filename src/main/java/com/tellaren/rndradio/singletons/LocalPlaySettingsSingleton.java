package com.tellaren.rndradio.singletons;

import android.content.Context;

import com.tellaren.rndradio.enums.PlaySetting;
import com.tellaren.rndradio.handlers.preferences.LocalPlaySettingsHandler;

/**
 * Caches the shuffle and repeat flags of local playback, stored by LocalPlaySettingsHandler.
 */
public class LocalPlaySettingsSingleton
{
    private static LocalPlaySettingsSingleton instance;

    private final Context context;
    private boolean shuffleActivated;
    private boolean repeatActivated;

    private LocalPlaySettingsSingleton(Context context)
    {
        // The application context is kept so that this static instance holds no activity.
        this.context = context.getApplicationContext();
        refresh();
    }

    /**
     * Only the first context is kept; later arguments are ignored.
     */
    public static LocalPlaySettingsSingleton getInstance(Context context)
    {
        if(instance == null)
        {
            instance = new LocalPlaySettingsSingleton(context);
        }

        return instance;
    }

    /**
     * Reads both flags again from the stored settings.
     */
    public void refresh()
    {
        // The constructor calls this to fill both cached flags from storage.
        shuffleActivated = LocalPlaySettingsHandler.getSetting(PlaySetting.SHUFFLE, context);
        repeatActivated = LocalPlaySettingsHandler.getSetting(PlaySetting.REPEAT, context);
    }

    /**
     * Flips the setting and saves the new value.
     */
    public void switchSettingState(PlaySetting setting, Context context)
    {
        // The stored value is flipped, not the cached flag, so a stale cache cannot save the wrong
        // value.
        boolean newValue = !LocalPlaySettingsHandler.getSetting(setting, context);
        LocalPlaySettingsHandler.saveSetting(setting, newValue, context);
        // Any setting other than SHUFFLE updates the repeat flag.
        if(setting == PlaySetting.SHUFFLE)
        {
            shuffleActivated = newValue;
        }
        else
        {
            repeatActivated = newValue;
        }
    }

    public boolean isShuffleActivated()
    {
        return shuffleActivated;
    }

    public boolean isRepeatActivated()
    {
        return repeatActivated;
    }
}
