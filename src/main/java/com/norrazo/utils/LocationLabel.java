package com.norrazo.utils;

import java.util.Locale;

public class LocationLabel {
    private String region;
    private String name;
    private String countryCode;
    private String city;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public LocationLabel(String countryCode, String city) {
        this.countryCode = countryCode;
        this.city = city;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getCity() {
        return city;
    }

    @Override
    public String toString() {
        return formatName(false);
    }

    public String formatName(Boolean countryFirst) {
        String label;

        String countryName = CountryNames.getInstance().getCountryName(countryCode);
        if (city != null && !city.isEmpty() && Locale.getDefault().getLanguage().equals("en")) {
            if (countryFirst) {
                label = countryName + ", " + city;
            }
            else {
                label = city + ", " + countryName;
            }
        }
        else {
            label = countryName;
        }

        return label;
    }
}
