/*
 * Builds display labels for Audius chart intervals from string resources named by the keys in
 * INTERVALS, and maps a chosen position back to its key. Labels and keys are kept in the same
 * order, so entry i of getIntervals corresponds to getInterval(i).
 */
package com.tellaren.rndradio.singletons;

import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.common.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.List;

public class AudiusChartIntervalSingleton
{
    private static AudiusChartIntervalSingleton instance;
    private static final String[] INTERVALS = {"allTime", "month", "week"};
    private List<String> intervalList;

    private AudiusChartIntervalSingleton()
    {
        try
        {
            MainActivity mainActivity = CrossApplicationReferencesSingleton.getInstance().getMainActivity();
            intervalList = new ArrayList<>();

            for (String interval : INTERVALS)
            {
                // getIdentifier resolves each key to the string resource of the same name in the
                // app package, so "week" finds R.string.week, and its text is then capitalized.
                intervalList.add(StringUtilities.capitalizeString(mainActivity.getString(mainActivity.getResources().getIdentifier(interval, "string", mainActivity.getPackageName()))));
            }
        }
        catch(Exception e)
        {

        }
    }

    public static AudiusChartIntervalSingleton getInstance()
    {
        if(instance == null)
        {
            instance = new AudiusChartIntervalSingleton();
        }

        return instance;
    }

    public String[] getIntervals()
    {
        String[] intervals = new String[intervalList.size()];
        return intervalList.toArray(intervals);
    }

    public String getInterval(int position)
    {
        // Valid positions are 0 to 2, so for example 1 returns "month"; any other value throws
        // ArrayIndexOutOfBoundsException.
        return INTERVALS[position];
    }

}
