package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Locale;

/**
 * A content object's position written in one coordinate system (JSON via ObjectMappers).
 */
public class CoordinatesItem {

    /**
     * A coordinate system. In JSON a type is written as its raw value, the lower-case name (e.g.
     * "dms").
     */
    public enum Type {
        DD,
        DMS,
        UTM,
        W3W;

        @JsonValue
        public final String mRawValue;

        Type() {
            // Locale.ROOT keeps the raw value independent of the device language; e.g. W3W gives
            // "w3w".
            mRawValue = name().toLowerCase(Locale.ROOT);
        }

        /**
         * @return the type with the given raw value, or null
         */
        @JsonCreator
        public static Type from(String rawValue) {
            // An unknown or null raw value returns null instead of an error, so a type the SDK
            // does not know leaves getType() null.
            for (Type type : values()) {
                if (type.mRawValue.equals(rawValue)) {
                    return type;
                }
            }

            return null;
        }
    }

    private Type type;
    private String title;
    private String value;

    private CoordinatesItem() {
    }

    public Type getType() {
        return type;
    }

    /** The system's name as shown, or null. */
    public String getTitle() {
        return title;
    }

    /** The coordinates as text in this system. */
    public String getValue() {
        return value;
    }
}
