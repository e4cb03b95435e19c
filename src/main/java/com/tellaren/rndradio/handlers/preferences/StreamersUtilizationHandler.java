/*
 * Counts how often each StreamingSource is used, as integers in a preferences file keyed by the
 * source name, with unseen sources reading as a base value of 10. checkForReset clears every
 * counter once the recorded week of the year is at least 3 weeks away from the current week.
 */
package com.tellaren.rndradio.handlers.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.tellaren.rndradio.enums.StreamingSource;

import java.util.Calendar;

public class StreamersUtilizationHandler {

    private static final String STREAMERS_UTILIZATION_FILE_NAME = "streamersUtilizationFileName_3";
    /**
     * The value an unseen source reads as; its first addStreamerCount stores 11.
     */
    private static final int BASE_COUNTER = 10;
    private static final int WEEK_STATISTICS_REFRESH = 3;

    public static void addStreamerCount(StreamingSource streamingSource, Context context){
        SharedPreferences streamersUtilizationPreference = context.getSharedPreferences(STREAMERS_UTILIZATION_FILE_NAME, Context.MODE_PRIVATE);
        int streamerCounter = streamersUtilizationPreference.getInt(streamingSource.toString(), BASE_COUNTER);
        SharedPreferences.Editor streamersUtilizationPreferenceEditor = streamersUtilizationPreference.edit();
        streamerCounter = streamerCounter + 1;
        streamersUtilizationPreferenceEditor.putInt(streamingSource.toString(), streamerCounter);
        streamersUtilizationPreferenceEditor.apply();
    }

    public static Integer getStreamerCounter(StreamingSource streamingSource, Context context) {
        SharedPreferences streamersUtilizationPreference = context.getSharedPreferences(STREAMERS_UTILIZATION_FILE_NAME, Context.MODE_PRIVATE);
        return streamersUtilizationPreference.getInt(streamingSource.toString(), BASE_COUNTER);
    }

    public static void checkForReset(Context context) {
        SharedPreferences preference = context.getSharedPreferences(STREAMERS_UTILIZATION_FILE_NAME, Context.MODE_PRIVATE);
        // -1 means no week has been recorded yet, which forces a reset that records the current
        // week.
        int lastUpdateWeek = preference.getInt("lastUpdateWeek", -1);
        int currentWeek;
        int weekDifferenceFromRecord = -1;
        if (lastUpdateWeek != -1) {
            currentWeek = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);
            // For example, a recorded week 10 and a current week 13 give 3, which resets; week 12
            // gives 2, which does not.
            weekDifferenceFromRecord = Math.abs(currentWeek - lastUpdateWeek);
        }
        if (weekDifferenceFromRecord == -1 || weekDifferenceFromRecord >= WEEK_STATISTICS_REFRESH) {
            SharedPreferences.Editor preferenceEditor = preference.edit();
            // Clearing removes all counters and the old week, and the same edit then writes the
            // current week.
            preferenceEditor.clear();
            preferenceEditor.putInt("lastUpdateWeek", Calendar.getInstance().get(Calendar.WEEK_OF_YEAR));
            preferenceEditor.apply();
        }
    }
}
