package com.zendelix.units;

import java.util.Locale;

/**
 * The system of units that distances, altitudes and speeds are shown in.
 */
public enum UnitSystem {
    METRIC,
    IMPERIAL;

    /**
     * The unit system customary in the locale's country: imperial in the United States, Liberia
     * and Myanmar, metric elsewhere.
     */
    public static UnitSystem forLocale(Locale locale) {
        // Only the country counts. A locale with no country, such as plain English, is metric, and
        // so is the UK.
        switch (locale.getCountry()) {
            case "US":
            case "LR":
            case "MM":
                return IMPERIAL;
            default:
                return METRIC;
        }
    }
}
