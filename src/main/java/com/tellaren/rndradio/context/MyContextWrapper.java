package com.tellaren.rndradio.context;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;

import com.tellaren.rndradio.preferences.PreferenceUtilities;

import java.util.Locale;

/**
 * Applies the language stored in "languagePreference" to a context; the API 26+ counterpart of
 * PreferenceUtilities.forceLocale.
 */
public class MyContextWrapper extends ContextWrapper {

    public MyContextWrapper(Context base) {
        super(base);
    }

    /**
     * With no stored language the context is wrapped unchanged.
     */
    public static ContextWrapper wrap(Context context) {
        String language = PreferenceUtilities.getSelectedLocale(context);
        if (!language.equals("")) {
            Locale locale = new Locale(language);
            // Sets the JVM-wide default locale too, so formatting anywhere in the process follows
            // the chosen language.
            Locale.setDefault(locale);
            // Works on a copy, so the configuration of the incoming context is left unchanged.
            Configuration config = new Configuration(context.getResources().getConfiguration());
            config.setLocale(locale);
            context = context.createConfigurationContext(config);
        }
        return new MyContextWrapper(context);
    }
}
