/*
 * Caches chart song lists per ChartType in one private preferences file. Songs are stored under
 * "<type>ChartSong<i>", next to a "<type>ChartLastUpdate" timestamp that shouldRefreshChart checks
 * against a per-source interval. Readers walk indexes from 0 and stop at the first missing one, so
 * saveChart keeps them contiguous. The same file holds spinner and selected-chart indexes. Cached
 * charts also feed random search suggestions, random songs and image-URL lookup by link.
 */
package com.tellaren.rndradio.handlers.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.tellaren.rndradio.beans.SongChartBean;
import com.tellaren.rndradio.beans.SongInfo;
import com.tellaren.rndradio.common.utilities.CommonVariables;
import com.tellaren.rndradio.enums.ChartType;
import com.tellaren.rndradio.enums.SpinnerType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Handles the caching of the charts from the network sources
 */

public class SavedChartsHandler {


    /**
     * 1000*60*60*6 = 21,600,000 ms, six hours, used for the first group of chart types.
     */
    private static final long OTHER_UPDATE_TIME = 1000*60*60*6;
    /**
     * 7,200,000 ms, two hours, used for the FANBURST and JAMENDO group.
     */
    private static final long FANBURST_UPDATE_TIME = 1000*60*60*2;
    private static final String CHARTS_FILE_NAME = "chartInfoFile_v2";


    public static boolean shouldRefreshChart(ChartType chartType, Context context) {


        SharedPreferences chartSharedPreferences = context.getSharedPreferences(CHARTS_FILE_NAME, Context.MODE_PRIVATE);

        // 0 when the chart was never saved, so elapsed time exceeds either interval and a refresh
        // is requested.
        long lastUpdateTime = chartSharedPreferences.getLong(chartType.toString() + "ChartLastUpdate", 0);

        // Chart types in neither group never refresh by age and fall through to false.
        if(chartType == ChartType.LASTFM_ARTISTS
                ||
                chartType == ChartType.LASTFM_SONGS
                ||
                chartType == ChartType.SOUNDCLOUD
                ||
                chartType == ChartType.ITUNES
                ||
                chartType == ChartType.SPOTIFY
                ||
                chartType == ChartType.SHUFFLY_MUSIC
                ||
                chartType == ChartType.AUDIUS)
        {
            if(System.currentTimeMillis() - lastUpdateTime > OTHER_UPDATE_TIME)
                return true;
        }else if(chartType == ChartType.FANBURST

                ||
                chartType == ChartType.JAMENDO) {
            if(System.currentTimeMillis() - lastUpdateTime > FANBURST_UPDATE_TIME)
                return true;
        }

        return false;

    }

    public static List<SongChartBean> getSavedChart(ChartType chartType, Context context) {

        SharedPreferences chartSharedPreferences = context.getSharedPreferences(CHARTS_FILE_NAME, Context.MODE_PRIVATE);

        List<SongChartBean> savedSongCharts = new ArrayList<SongChartBean>();

        int i = 0;
        // Reads index 0, 1, 2 and so on until the first missing key; an entry that fails to parse
        // is skipped without ending the scan.
        while(chartSharedPreferences.contains(chartType.toString() + "ChartSong" + i)) {                          //charts

            SongChartBean songChartBean;
            String songChartJson = null;


            try {
                songChartBean = new SongChartBean(chartSharedPreferences.getString(chartType.toString() + "ChartSong" + i, songChartJson));
            } catch (Exception e) {
                songChartBean = null;
            }

            if (songChartBean != null)
                savedSongCharts.add(songChartBean);

            i++;
        }

        return savedSongCharts;

    }


    public static void saveChart(List<SongChartBean> songCharts, ChartType chartType, Context context) {

        SharedPreferences chartSharedPreferences = context.getSharedPreferences(CHARTS_FILE_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor chartsEditor = chartSharedPreferences.edit();

        // Indexes 0 to size-1 are overwritten; higher indexes left from an older, longer save are
        // removed below so getSavedChart does not read them back.
        for(int i = 0; i <  songCharts.size(); i++) {
            chartsEditor.remove(chartType.toString() + "ChartSong" + i);
            // The companion "image" key is removed too, though this class never writes it.
            chartsEditor.remove(chartType.toString() + "ChartSong" + i + "image");
            chartsEditor.putString(chartType.toString() + "ChartSong" + i, songCharts.get(i).toString());
        }
        // For example, replacing a 12-song save with 10 songs writes indexes 0 to 9 above and
        // removes 10 and 11 here; contains sees stored values, not pending edits.
        for(int i = songCharts.size(); chartSharedPreferences.contains(chartType.toString() + "ChartSong" + i); i++) {
            chartsEditor.remove(chartType.toString() + "ChartSong" + i);
            chartsEditor.remove(chartType.toString() + "ChartSong" + i + "image");
        }

        // The timestamp is set even for an empty list, which also restarts the refresh interval.
        chartsEditor.putLong(chartType.toString() + "ChartLastUpdate", System.currentTimeMillis());
        chartsEditor.apply();

    }


    /**
     * Spinner indexes are keyed by SpinnerType name and read as 0 when unset.
     */
    public static int getSpinnerSelection(SpinnerType spinnerType, Context context) {
        SharedPreferences chartSharedPreferences = context.getSharedPreferences(CHARTS_FILE_NAME, Context.MODE_PRIVATE);
        return chartSharedPreferences.getInt(spinnerType.toString(), 0);
    }

    public static void saveSpinnerSelection(SpinnerType spinnerType, int selectedItem, Context context) {
        SharedPreferences chartSharedPreferences = context.getSharedPreferences(CHARTS_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor chartsEditor = chartSharedPreferences.edit();
        chartsEditor.putInt(spinnerType.toString(), selectedItem);
        chartsEditor.apply();
    }

    public static int getSelectedChart(Context context) {
        SharedPreferences chartSharedPreferences = context.getSharedPreferences(CHARTS_FILE_NAME, Context.MODE_PRIVATE);
        // Shares the charts file under a fixed key, with 0 when nothing was saved.
        return chartSharedPreferences.getInt("selectedChart", 0);
    }

    public static void saveSelectedChart(int selectedChart, Context context) {
        SharedPreferences chartSharedPreferences = context.getSharedPreferences(CHARTS_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor chartsEditor = chartSharedPreferences.edit();
        chartsEditor.putInt("selectedChart", selectedChart);
        chartsEditor.apply();
    }

    /**
     * j-- repeats an iteration whenever the random type is not one of the four listed, so exactly
     * 20 draws land on eligible types. Each such draw picks one random cached song and adds it as
     * lowercased "artist song" unless already present. The result holds at most 20 entries and is
     * empty when all four caches are empty.
     */
    public static List<String> getFirstSuggestionArray(Context context) {
        List<String> suggestionsTextList = new ArrayList<String>();
        for(int j = 0; j < 20; j++) {
            ChartType randomChartType = CommonVariables.randomEnum(ChartType.class);
            if(randomChartType == ChartType.SPOTIFY
                    ||
                    randomChartType == ChartType.ITUNES
                    ||
                    randomChartType == ChartType.SHUFFLY_MUSIC
                    ||
                    randomChartType == ChartType.LASTFM_SONGS) {

                List<SongChartBean> songChartBeanList = getSavedChart(randomChartType, context);


                if(songChartBeanList != null && songChartBeanList.size() > 0) {
                    int i = new Random().nextInt(songChartBeanList.size());

                    String currentSuggestionText = songChartBeanList.get(i).getArtist();

                    currentSuggestionText += " " + songChartBeanList.get(i).getSong();

                    currentSuggestionText = currentSuggestionText.toLowerCase(Locale.ENGLISH);

                    if(!suggestionsTextList.contains(currentSuggestionText))
                        suggestionsTextList.add(currentSuggestionText);

                }
            }else
                j--;
        }

        return suggestionsTextList;

    }

    /**
     * Searches every chart type in enum order and returns the image URL of the first cached song
     * whose link equals the argument. The break ends the inner scan and the return ends the
     * search, but a match whose image URL is null lets the search continue. Null when nothing
     * matches.
     */
    public static String searchImageUrl(String link, Context context) {

        String imageUrl = null;
        SharedPreferences chartSharedPreferences = context.getSharedPreferences(CHARTS_FILE_NAME, Context.MODE_PRIVATE);


        for(ChartType chartType : ChartType.values()) {
            int i = 0;
            while (chartSharedPreferences.contains(chartType.toString() + "ChartSong" + i)) {                          //charts

                SongChartBean songChartBean;
                String songChartJson = null;


                try {
                    songChartBean = new SongChartBean(chartSharedPreferences.getString(chartType.toString() + "ChartSong" + i, songChartJson));
                } catch (Exception e) {
                    songChartBean = null;
                }

                if (songChartBean != null) {
                    if (songChartBean.getLink() != null && songChartBean.getLink().equals(link)) {
                        imageUrl = songChartBean.getImageUrl();
                        break;
                    }
                }

                i++;
            }

            if (imageUrl != null)
                return imageUrl;

        }

        return imageUrl;
    }

    /**
     * Unlike getFirstSuggestionArray, ineligible draws count toward the 20, so this can return
     * null even when some cache holds songs. The SongInfo returned carries only artist and song.
     */
    public static SongInfo getRandomSong(Context context) {

        for(int j = 0; j < 20; j++) {
            ChartType randomChartType = CommonVariables.randomEnum(ChartType.class);
            if (randomChartType == ChartType.SPOTIFY
                    ||
                    randomChartType == ChartType.ITUNES
                    ||
                    randomChartType == ChartType.SHUFFLY_MUSIC
                    ||
                    randomChartType == ChartType.LASTFM_SONGS) {

                SongInfo songInfo;
                List<SongChartBean> songChartBeanList = SavedChartsHandler.getSavedChart(randomChartType, context);

                if (songChartBeanList != null && songChartBeanList.size() > 0) {
                    int i = new Random().nextInt(songChartBeanList.size());
                    songInfo = new SongInfo();
                    songInfo.setArtist(songChartBeanList.get(i).getArtist());
                    songInfo.setSong(songChartBeanList.get(i).getSong());
                    return songInfo;

                }
            }
        }
        return null;
    }
}
