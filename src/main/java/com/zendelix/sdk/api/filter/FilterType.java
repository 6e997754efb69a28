package com.zendelix.sdk.api.filter;

import com.zendelix.sdk.objects.ooi.snippet.OoiType;

import java.util.Locale;

/**
 * The content types the server offers filter settings for; the raw value is the type's name in the
 * API.
 */
public enum FilterType {
    TOUR,
    POI,
    HUT,
    LODGING,
    SKIRESORT,
    REGION,
    GUIDE,
    BASKET,
    CHALLENGE,
    ORGANIZATION,
    USER;

    public final String mRawValue;

    FilterType() {
        // The raw value is the constant's name in lower case, e.g. SKIRESORT gives "skiresort".
        mRawValue = name().toLowerCase(Locale.ROOT);
    }

    /**
     * @return the filter type of the content type, or null when it has no filter settings (or is
     * null)
     */
    public static FilterType from(OoiType ooiType) {
        if (ooiType == null) {
            return null;
        }

        for (FilterType type : values()) {
            // Matches by constant name, so each filter type must be named exactly like its
            // OoiType. Any content type without a same-named constant has no filter settings.
            if (type.name().equals(ooiType.name())) {
                return type;
            }
        }

        return null;
    }
}
