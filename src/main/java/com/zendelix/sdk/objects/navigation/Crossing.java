package com.zendelix.sdk.objects.navigation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Locale;

/**
 * A crossing on a route and what is announced there (JSON via ObjectMappers).
 */
public class Crossing {

    /**
     * Only JSON reading sets these fields, since the class has no builder.
     */
    private Announcement announcement;

    private Crossing() {
    }

    /** May be null. */
    public Announcement getAnnouncement() {
        return announcement;
    }

    /** What navigation announces at a crossing. */
    public static class Announcement {

        private Sign sign;

        private Announcement() {
        }

        /** May be null. */
        public Sign getSign() {
            return sign;
        }
    }

    /** The sign shown for an announcement. */
    public static class Sign {

        private String text;

        private Type type;

        private Sign() {
        }

        /** May be null. */
        public String getText() {
            return text;
        }

        /** The sign's pictogram; null when the route names none (or one this SDK does not know). */
        public Type getType() {
            return type;
        }

        /** The pictograms of signs, written as their lower-case names (e.g. "slight_left"). */
        public enum Type {
            START,
            STRAIGHT,
            SLIGHT_LEFT,
            LEFT,
            SHARP_LEFT,
            SLIGHT_RIGHT,
            RIGHT,
            SHARP_RIGHT,
            U_TURN,
            DESTINATION;

            /**
             * JSON writes each type as this raw value.
             */
            @JsonValue
            public final String mRawValue;

            Type() {
                // Locale.ROOT keeps the result independent of the device locale; U_TURN becomes
                // "u_turn".
                mRawValue = name().toLowerCase(Locale.ROOT);
            }

            /** The type of a raw value, null for an unknown one. */
            @JsonCreator
            public static Type from(String rawValue) {
                // The match is exact and case-sensitive, so "LEFT" or null give null rather than
                // an exception.
                for (Type type : values()) {
                    if (type.mRawValue.equals(rawValue)) {
                        return type;
                    }
                }
                return null;
            }
        }
    }
}
