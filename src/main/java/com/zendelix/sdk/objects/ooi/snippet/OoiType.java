package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Locale;

/**
 * The kinds of content ("ooi"). In JSON and URLs a type is written as its raw value, the lower-case
 * name (e.g. "tour", "avalanche_report").
 */
public enum OoiType {
    ACCESSIBILITY_REPORT,
    AVALANCHE_REPORT,
    BASKET,
    CHALLENGE,
    COMMENT,
    CONDITION,
    CUSTOM_PAGE,
    DOCUMENT,
    EVENT,
    FACILITY,
    GASTRONOMY,
    GUIDE,
    HUT,
    IMAGE,
    KNOWLEDGE_PAGE,
    LANDING_PAGE,
    LITERATURE,
    LODGING,
    OFFER,
    ORGANIZATION,
    OTHER,
    POI,
    REGION,
    SKIRESORT,
    SOCIAL_GROUP,
    STORY,
    TASK,
    TOUR,
    TRACK,
    USER,
    WEBCAM;

    @JsonValue
    public final String mRawValue;

    OoiType() {
        mRawValue = name().toLowerCase(Locale.ROOT);
    }

    /**
     * @return the type with the given raw value, or null
     */
    @JsonCreator
    public static OoiType from(String rawValue) {
        // Case-sensitive scan over all values: "TOUR", an unknown value or null give null.
        for (OoiType type : values()) {
            if (type.mRawValue.equals(rawValue)) {
                return type;
            }
        }

        return null;
    }
}
