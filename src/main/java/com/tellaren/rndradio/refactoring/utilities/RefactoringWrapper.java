/*
 * Runs the playlist refactoring at most once per install. Completion is recorded as a boolean in a
 * private SharedPreferences file, and each later call reads that flag first.
 */
package com.tellaren.rndradio.refactoring.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.tellaren.rndradio.activities.MainActivity;

public class RefactoringWrapper
{
    private static final String REFACTORING_FILE_NAME = "refactoringFileName";

    public void run(MainActivity mainActivity)
    {
        SharedPreferences sharedPreferences = mainActivity.getApplicationContext().getSharedPreferences(REFACTORING_FILE_NAME, Context.MODE_PRIVATE);
        // A missing key reads as false, so on a fresh install the refactoring runs.
        boolean playlistRefactoringDone = sharedPreferences.getBoolean("playlistRefactoringDone", false);

        if(!playlistRefactoringDone)
        {
            PlaylistRefactorClass playlistRefactorClass = new PlaylistRefactorClass();
            playlistRefactorClass.startRefactoring(mainActivity.getApplicationContext());

            // The flag is written only after startRefactoring returns, so if that call throws, the
            // flag stays false and the next run tries again.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("playlistRefactoringDone", true);
            editor.apply();
        }
    }
}
