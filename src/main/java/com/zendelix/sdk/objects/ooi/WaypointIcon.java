package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Locale;

/**
 * An icon that waypoints can show (JSON via ObjectMappers).
 */
public class WaypointIcon {

    /**
     * An icon's name. In JSON and as a map marker symbol a name is written as its raw value, the
     * lower-case name (e.g. "flag").
     */
    public enum Name {
        FLAG;

        @JsonValue
        public final String mRawValue;

        /**
         * The raw value is computed once per constant, e.g. FLAG gives "flag". Locale.ROOT keeps
         * the lower-casing independent of the device language.
         */
        Name() {
            mRawValue = name().toLowerCase(Locale.ROOT);
        }

        /**
         * @return the name with the given raw value, or null
         */
        @JsonCreator
        public static Name from(String rawValue) {
            // An unknown or null raw value returns null, so an unknown icon name in JSON reads as
            // a null name instead of failing.
            for (Name name : values()) {
                if (name.mRawValue.equals(rawValue)) {
                    return name;
                }
            }

            return null;
        }
    }

    private Name name;

    private WaypointIcon() {
    }

    public Name getName() {
        return name;
    }
}
