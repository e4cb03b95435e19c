package com.tellaren.rndradio.singletons;

import android.content.Context;

import com.tellaren.rndradio.R;
import com.tellaren.rndradio.beans.CountryBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Country and genre choices of the iTunes chart. Index i in getAllDisplayedCounties matches index i
 * in getIsoCode, and index i in getAllDisplayedGenres matches index i in getGenreCode.
 */
public class ItunesSingleton {

    private static ItunesSingleton instance = null;
    private static final String DEFAULT_COUNTRY = "us";
    /**
     * The list must contain DEFAULT_COUNTRY, or index 0 of the country list becomes null.
     */
    private static final String[] COUNTRIES = new String[]{"us", "gb", "ar", "at", "au", "be", "br",
            "ca", "ch", "cl", "co", "de", "dk", "es", "fi", "fr", "ie", "in", "it", "jp", "kr", "mx",
            "nl", "no", "nz", "pl", "pt", "ru", "se", "za"};
    /**
     * iTunes genre ids; position 0 (no genre) is the chart of all genres.
     */
    private static final String[] GENRE_CODES = {"", "20", "2", "5", "6", "17", "7", "18", "11", "12",
            "14", "15", "24", "21", "10", "16", "19"};
    /**
     * BASE_GENRES[i] is shown at index i + 1 and uses GENRE_CODES[i + 1], so both arrays must keep
     * the same order.
     */
    private static final String[] BASE_GENRES = {"Alternative", "Blues", "Classical", "Country",
            "Dance", "Electronic", "Hip-Hop/Rap", "Jazz", "Latin", "Pop", "R&B/Soul", "Reggae", "Rock",
            "Singer/Songwriter", "Soundtrack", "World"};

    private final List<CountryBean> countryBeans;
    private final String[] displayedGenres;

    /**
     * The countries are sorted by their name in the device locale, except DEFAULT_COUNTRY, which
     * stays at index 0 so that it is the preselected chart.
     */
    private ItunesSingleton(Context context) {
        countryBeans = new ArrayList<>();
        CountryBean defaultCountryBean = null;
        for (String countryIsoCode : COUNTRIES) {
            CountryBean countryBean = new CountryBean();
            countryBean.setIcoCode(countryIsoCode);
            // An empty language plus the country code gives the country's name in the device's
            // default locale.
            countryBean.setDisplayName(new Locale("", countryIsoCode).getDisplayCountry());
            if (countryIsoCode.equals(DEFAULT_COUNTRY)) {
                defaultCountryBean = countryBean;
            } else {
                countryBeans.add(countryBean);
            }
        }
        // The sort uses CountryBean's natural ordering.
        Collections.sort(countryBeans);
        // The default country is inserted after sorting, so the sort cannot move it from index 0.
        countryBeans.add(0, defaultCountryBean);

        // The extra slot for the all-genres entry keeps this array index-aligned with GENRE_CODES.
        displayedGenres = new String[BASE_GENRES.length + 1];
        displayedGenres[0] = context.getString(R.string.allGenres);
        System.arraycopy(BASE_GENRES, 0, displayedGenres, 1, BASE_GENRES.length);
    }

    public static ItunesSingleton getInstance(Context context) {
        if (instance == null) {
            // Names and order are computed once, so a later locale change keeps the old names.
            instance = new ItunesSingleton(context);
        }
        return instance;
    }

    /**
     * A new array is built on every call, in the current list order.
     */
    public String[] getAllDisplayedCounties() {
        String[] result = new String[countryBeans.size()];
        for (int i = 0; i < countryBeans.size(); i++) {
            result[i] = countryBeans.get(i).getDisplayName();
        }
        return result;
    }

    public String[] getAllDisplayedGenres() {
        // Returns the held array, so writing to it changes the labels for every user.
        return displayedGenres;
    }

    public String getIsoCode(int index) {
        // An index outside the country list throws IndexOutOfBoundsException.
        return countryBeans.get(index).getIcoCode();
    }

    /**
     * "" for index 0, which ChartsDownloader.downloadItunesChart reads as no genre filter.
     */
    public String getGenreCode(int index) {
        // An index outside GENRE_CODES throws ArrayIndexOutOfBoundsException.
        return GENRE_CODES[index];
    }
}
