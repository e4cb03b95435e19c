package com.tellaren.rndradio.singletons;

import com.tellaren.rndradio.activities.MainActivity;
import com.tellaren.rndradio.common.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the localized, capitalized labels for the intervals of the app's own chart, in the same
 * order as the INTERVALS keys.
 */
public class ShufflyMusicChartIntervalSingleton
{
    private static ShufflyMusicChartIntervalSingleton instance;
    /**
     * Each key is the interval value sent to the chart service and is looked up by name as a
     * string resource for its label.
     */
    private static final String[] INTERVALS = {"week", "month", "allTime"};
    private List<String> intervalList;

    private ShufflyMusicChartIntervalSingleton()
    {
        // If anything fails, intervalList stays null or holds only the labels read before the
        // failure.
        try
        {
            MainActivity mainActivity = CrossApplicationReferencesSingleton.getInstance().getMainActivity();
            intervalList = new ArrayList<>();

            for (String interval : INTERVALS)
            {
                // Each key is used as a string resource name; for example, "week" reads
                // R.string.week.
                intervalList.add(StringUtilities.capitalizeString(mainActivity.getString(mainActivity.getResources().getIdentifier(interval, "string", mainActivity.getPackageName()))));
            }
        }
        catch(Exception e)
        {

        }
    }

    public static ShufflyMusicChartIntervalSingleton getInstance()
    {
        if(instance == null)
        {
            instance = new ShufflyMusicChartIntervalSingleton();
        }

        return instance;
    }

    public String[] getIntervals()
    {
        // The array is sized from the labels actually loaded, not from INTERVALS.
        String[] intervals = new String[intervalList.size()];
        return intervalList.toArray(intervals);
    }

    /**
     * The position is an index into INTERVALS, so it must match the order of the labels from
     * getIntervals().
     */
    public String getInterval(int position)
    {
        // A position outside INTERVALS throws ArrayIndexOutOfBoundsException.
        return INTERVALS[position];
    }

}
