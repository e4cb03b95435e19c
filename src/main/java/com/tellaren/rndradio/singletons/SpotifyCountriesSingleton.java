/*
 * Builds the country choices for a picker. Each code in COUNTRIES becomes a CountryBean named in
 * the device's default locale, the beans are sorted, and a "global" entry is put first.
 * getCountries returns display names in that order and getIsoCode maps a chosen index back to its
 * code, so both depend on the same list order.
 */
package com.tellaren.rndradio.singletons;

import com.tellaren.rndradio.R;
import com.tellaren.rndradio.beans.CountryBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class SpotifyCountriesSingleton {

    private static SpotifyCountriesSingleton instance = null;
    private static final String[] COUNTRIES = new String[]{"us", "gb", "ad", "ar", "at", "au", "be",
            "bg", "bo", "br", "ca", "ch", "cl", "co", "cr", "cy", "cz", "de", "dk", "do", "ec", "ee", "es",
            "fi", "fr", "gr", "gt", "hk", "hn", "hu", "id", "ie", "is", "it", "lt", "lu", "lv", "mx",
            "my", "ni", "nl", "no", "nz", "pa", "pe", "ph", "pl", "pt", "py", "se", "sg", "sk", "sv",
            "tr", "tw", "uy"};

    private final List<CountryBean> countryBeans;

    private SpotifyCountriesSingleton() {
        this.countryBeans = new ArrayList<>();
        countryBeans.clear();
        for (String countryIsoCode : COUNTRIES) {
            // An empty language with just a region code lets getDisplayCountry return the country
            // name in the default locale.
            Locale obj = new Locale("", countryIsoCode);
            CountryBean countryBean = new CountryBean();
            countryBean.setIcoCode(countryIsoCode);
            countryBean.setDisplayName(obj.getDisplayCountry());
            countryBeans.add(countryBean);
        }
        // The order comes from CountryBean's own Comparable implementation.
        Collections.sort(countryBeans);
        CountryBean globalCountryBean = new CountryBean();
        globalCountryBean.setIcoCode("global");
        // The main activity must already be registered in CrossApplicationReferencesSingleton
        // before the first getInstance call, since its string resource names the global entry.
        globalCountryBean.setDisplayName(CrossApplicationReferencesSingleton.getInstance().getMainActivity().getString(R.string.allCountries));
        // Inserted after sorting so the global entry stays at index 0.
        countryBeans.add(0, globalCountryBean);
    }

    public static SpotifyCountriesSingleton getInstance() {
        if (instance == null) {
            instance = new SpotifyCountriesSingleton();
        }
        return instance;
    }

    public String[] getCountries() {
        String[] result = new String[this.countryBeans.size()];
        for (int i=0; i< this.countryBeans.size(); i++) {
            result[i] = this.countryBeans.get(i).getDisplayName();
        }
        return result;
    }

    /**
     * Index 0 gives "global". An index outside the list throws IndexOutOfBoundsException.
     */
    public String getIsoCode(int index) {
        return this.countryBeans.get(index).getIcoCode();
    }
}
