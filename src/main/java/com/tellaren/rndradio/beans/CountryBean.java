/*
 * Holds a country's code and display name and sorts countries alphabetically by that name.
 */
package com.tellaren.rndradio.beans;

import java.util.Locale;

public class CountryBean implements Comparable<CountryBean> {

    private String icoCode;

    private String displayName;

    public String getIcoCode() {
        return icoCode;
    }

    public void setIcoCode(String icoCode) {
        this.icoCode = icoCode;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public int compareTo(CountryBean another) {
        // Lowercasing with Locale.ENGLISH makes the order case-insensitive and independent of the
        // device locale, e.g. Spain sorts before sweden.
        String text1 = this.getDisplayName().toLowerCase(Locale.ENGLISH);
        String text2 = another.getDisplayName().toLowerCase(Locale.ENGLISH);
        return text1.compareTo(text2)    ;
    }
}
