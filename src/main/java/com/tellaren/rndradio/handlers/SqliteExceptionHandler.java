package com.tellaren.rndradio.handlers;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;

/**
 * Recovers from a crash caused by a missing database column.
 */
public class SqliteExceptionHandler {

    /**
     * This must be the preferences file RefactoringWrapper reads, or clearing the flag has no
     * effect.
     */
    private static final String REFACTORING_FILE_NAME = "refactoringFileName";

    /**
     * If the throwable, or any of its causes, is an SQLiteException about a missing column, the
     * "playlistRefactoringDone" flag of RefactoringWrapper is cleared, so the playlist migration
     * to the current schema runs again on the next start. Committed synchronously because the
     * process is killed right after.
     */
    public static void checkNoColumnException(Context context, Throwable throwable) {
        Throwable current = throwable;
        // The loop walks the whole cause chain, because the SQLiteException may be wrapped in
        // other exceptions.
        while (current != null) {
            // The null check is needed because contains on a null message would throw.
            if (current instanceof SQLiteException && current.getMessage() != null
                    && current.getMessage().contains("no such column")) {
                SharedPreferences sharedPreferences = context.getSharedPreferences(REFACTORING_FILE_NAME, Context.MODE_PRIVATE);
                sharedPreferences.edit().putBoolean("playlistRefactoringDone", false).commit();
                // One reset is enough, so the rest of the chain is not examined.
                return;
            }
            current = current.getCause();
        }
    }
}
