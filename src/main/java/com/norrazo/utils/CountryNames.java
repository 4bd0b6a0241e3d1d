/*
 * Lazily created singleton that loads the JDK's ISO two-letter country codes into a set and
 * answers membership and display-name lookups against it. Codes are upper-cased first, so lookups
 * ignore case.
 */
package com.norrazo.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class CountryNames {

    private static CountryNames instance;
    private Set<String> countryCodes;

    public static CountryNames getInstance() {
        if (instance == null) {
            instance = new CountryNames();
        }
        return instance;
    }

    private CountryNames() {
        countryCodes = new HashSet<String>(Arrays.asList(Locale.getISOCountries()));
    }

    public boolean isCountryCode(String code) {
        // Upper-casing with a fixed locale avoids locale-specific case rules; a null code throws
        // here.
        code = code.toUpperCase(Locale.ENGLISH);
        return countryCodes.contains(code);
    }

    public String getCountryName(String code) {
        code = code.toUpperCase(Locale.ENGLISH);
        if (code.length() == 2 && countryCodes.contains(code)) {
            // An empty language with the country code gives a locale whose display country is
            // named in the default locale's language, so the same code can yield different names
            // on different devices.
            Locale loc = new Locale("", code);
            return loc.getDisplayCountry();
        }
        // Any code that is not a two-letter entry in the set, such as a three-letter code, gets
        // this fixed text.
        return "Unknown";
    }

}
