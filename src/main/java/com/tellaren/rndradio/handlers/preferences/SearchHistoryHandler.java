/*
 * Keeps up to 30 past search strings in private preferences under keys "0", "1" and so on, oldest
 * first. getSearchHistory reads them back newest first; when none exist, it seeds and saves a list
 * built from chart suggestions plus random "#" moods and genres. addSearch removes repeats of the
 * new text, trims the list to make room, appends the new text and rewrites the whole file.
 */
package com.tellaren.rndradio.handlers.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.tellaren.rndradio.beans.SearchBean;
import com.tellaren.rndradio.enums.SearchElementType;
import com.tellaren.rndradio.singletons.CrossApplicationReferencesSingleton;
import com.tellaren.rndradio.singletons.GenresSingleton;
import com.tellaren.rndradio.singletons.MoodsSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class SearchHistoryHandler {


    private static final String SEARCH_HISTORY_FILE_NAME = "searchHistory";
    private static final int HISTORY_SIZE = 30;


    public static void addSearch(String newSearch, Context context) {
        // "@@@" becomes a space before the text is compared or stored.
        newSearch = newSearch.replace("@@@", " ");

        //GetSearchHistory
        List<String> latestSearches = getSearchHistory(context);
        // getSearchHistory returns newest first; reversing puts the oldest first, so the new
        // search is appended at the newest end and subList below keeps the newest.
        Collections.reverse(latestSearches);

        // Removes exact repeats, keeping the copy nearer the start, which is the older position.
        for(int oldSearchIndex = 0; oldSearchIndex < latestSearches.size(); oldSearchIndex++) {
            for(int newSearchIndex = oldSearchIndex + 1; newSearchIndex < latestSearches.size(); newSearchIndex++) {
                if(
                        latestSearches.get(oldSearchIndex) != null &&
                        latestSearches.get(newSearchIndex) != null &&
                        latestSearches.get(oldSearchIndex).equals(latestSearches.get(newSearchIndex))) {
                    latestSearches.remove(newSearchIndex);
                    newSearchIndex--;
                }
            }
        }

        // Compared with the lowercased, trimmed form, which is how addSearch stores entries, so an
        // older copy of the new search is dropped before re-adding.
        for(int i = 0; i < latestSearches.size(); i++)
            if(latestSearches.get(i) != null && latestSearches.get(i).equals(newSearch.toLowerCase(Locale.ENGLISH).trim())) {
                latestSearches.remove(i);
                i--;
            }

        // For example, with 30 entries subList(1, 30) keeps the newest 29, and the append brings
        // the total back to 30.
        if(latestSearches.size() >= HISTORY_SIZE)
            latestSearches = latestSearches.subList(latestSearches.size() - HISTORY_SIZE + 1, latestSearches.size());

        latestSearches.add(newSearch.toLowerCase(Locale.ENGLISH).trim());

        //SaveSearchHistory
        SharedPreferences sharedPreferences = context.getSharedPreferences(SEARCH_HISTORY_FILE_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

        // Clearing first, then writing 0..n-1, keeps keys contiguous and discards any key beyond
        // the new size.
        sharedPreferencesEditor.clear();

        for(int i = 0; i < latestSearches.size(); i++)
            sharedPreferencesEditor.putString(Integer.toString(i), latestSearches.get(i));

        sharedPreferencesEditor.apply();

    }

    private static List<String> getSearchHistory(Context context) {

        List<String> latestSearches = new ArrayList<>();

        SharedPreferences sharedPreferences = context.getSharedPreferences(SEARCH_HISTORY_FILE_NAME, Context.MODE_PRIVATE);

        // Highest index first gives newest-first order; missing or empty keys are skipped.
        for(int i = HISTORY_SIZE - 1; i >=0; i--) {
            String currentSearch = sharedPreferences.getString(Integer.toString(i), "");
            if(currentSearch != null && !currentSearch.equals(""))
                latestSearches.add(currentSearch);
        }

        // Seeding happens only when no history is stored. It adds zero to two moods and zero to
        // two genres, each at a random index below the current size, so none lands last. The seeds
        // are saved at once, so later reads return the same list.
        if(latestSearches.size() == 0) {
            latestSearches = SavedChartsHandler.getFirstSuggestionArray(context);

            if(latestSearches.size() > 0) {

                List<String> moodsList = MoodsSingleton.getInstance(null).getRandomMoods(new Random().nextInt(3));
                for(int i = 0; i < moodsList.size(); i++)
                    latestSearches.add(new Random().nextInt(latestSearches.size()), "#" + moodsList.get(i));

                List<String> genresList = GenresSingleton.getInstance(CrossApplicationReferencesSingleton.getInstance().getMainActivity().getApplicationContext().getAssets()).getRandomGenres(new Random().nextInt(3));
                for(int i = 0; i < genresList.size(); i++)
                    latestSearches.add(new Random().nextInt(latestSearches.size()), "#" + genresList.get(i));

            }

            // When no suggestions were found, this clears the file and writes nothing.
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            sharedPreferencesEditor.clear();
            for(int i = 0; i < latestSearches.size(); i++)
                sharedPreferencesEditor.putString(Integer.toString(i), latestSearches.get(i));
            sharedPreferencesEditor.apply();

        }

        return latestSearches;
    }

    /**
     * Wraps each string as a HISTORY SearchBean, keeping the newest-first order of
     * getSearchHistory.
     */
    public static List<SearchBean> getSearchHistoryBeans(Context context) {

        List<String> searchHistory = getSearchHistory(context);
        List<SearchBean> searchBeanHistory = new ArrayList<>();
        for(String searchElement : searchHistory) {
            SearchBean searchBean = new SearchBean();
            searchBean.setText1(searchElement);
            searchBean.setSearchElementType(SearchElementType.HISTORY);
            searchBeanHistory.add(searchBean);
        }
        return searchBeanHistory;
    }

}
