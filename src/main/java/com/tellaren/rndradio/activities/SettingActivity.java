/*
 * Shows the settings screen from R.xml.preferences using the platform PreferenceActivity, passes
 * their setup to PreferenceUtilities, and installs the same report-then-kill crash handler as the
 * other activities. On destroy it clears the grid preference held by the references singleton.
 */
package com.tellaren.rndradio.activities;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.tellaren.rndradio.R;
import com.tellaren.rndradio.context.MyContextWrapper;
import com.tellaren.rndradio.handlers.ExceptionHandler;
import com.tellaren.rndradio.preferences.PreferenceUtilities;
import com.tellaren.rndradio.singletons.CrossApplicationReferencesSingleton;

public class SettingActivity extends PreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        addPreferencesFromResource(R.xml.preferences);

        // Runs after addPreferencesFromResource, so the XML preference hierarchy is already loaded
        // when it initializes.
        new PreferenceUtilities(this, null, getApplicationContext(), this).initialize();


        Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler()
        {
            public void uncaughtException(Thread thread, final Throwable e)
            {

                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        ExceptionHandler.saveAndSendException(getApplicationContext(), e);
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(1);

                    }
                }).start();

            }
        };
        // Process-wide: replaces the default handler installed by any other activity.
        Thread.setDefaultUncaughtExceptionHandler(handler);

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        if (Build.VERSION.SDK_INT >= 26) {
            super.attachBaseContext(MyContextWrapper.wrap(newBase));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared in onDestroy, so the singleton stops holding that preference once this screen is
        // gone.
        CrossApplicationReferencesSingleton.getInstance().setGridPreference(null);
    }
}
