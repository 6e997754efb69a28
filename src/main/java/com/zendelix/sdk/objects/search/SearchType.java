package com.zendelix.sdk.objects.search;

import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * The kinds of content a search can be restricted to; each is one {@link OoiType}.
 */
public enum SearchType {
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
    USER,
    SOCIAL_GROUP;

    /**
     * @return the content type searched for
     */
    public OoiType asOoiType() {
        // Each constant must share its name with an OoiType constant, or valueOf throws
        // IllegalArgumentException.
        return OoiType.valueOf(name());
    }

    /**
     * @return the search type for the given content type, or null when that type cannot be searched
     * for (or is null)
     */
    public static SearchType from(OoiType ooiType) {
        if (ooiType == null) {
            return null;
        }
        // Matches by constant name, so OoiType values with no counterpart here give null.
        for (SearchType type : values()) {
            if (type.name().equals(ooiType.name())) {
                return type;
            }
        }

        return null;
    }
}
