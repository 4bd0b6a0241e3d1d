package com.norrazo.utils;

import java.util.Locale;

public class LocationLabel {
    private String note;
    private String label;
    private String key;
    private String region;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public LocationLabel(String key, String region) {
        this.key = key;
        this.region = region;
    }

    public String getKey() {
        return key;
    }

    public String getRegion() {
        return region;
    }

    @Override
    public String toString() {
        return formatName(false);
    }

    public String formatName(Boolean countryFirst) {
        String label;

        String countryName = CountryNames.getInstance().getCountryName(key);
        if (region != null && !region.isEmpty() && Locale.getDefault().getLanguage().equals("en")) {
            if (countryFirst) {
                label = countryName + ", " + region;
            }
            else {
                label = region + ", " + countryName;
            }
        }
        else {
            label = countryName;
        }

        return label;
    }
}
