package com.zendelix.sdk.objects.filter;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * A search parameter with its value, as menu configurations preset them (JSON via ObjectMappers).
 */
public class Parameter {

    /** How a parameter takes values; the raw value is the name the API uses. */
    public enum Type {
        SINGLE_VALUE("single_value"),
        MULTI_VALUE("multi_value"),
        BOOL("bool"),
        RANGE("range");

        /**
         * The raw value is what JSON holds both when reading and when writing, so "single_value"
         * maps to SINGLE_VALUE.
         */
        @JsonValue
        public final String mRawValue;

        Type(String rawValue) {
            mRawValue = rawValue;
        }
    }

    private String name;
    /**
     * Kept as a string whatever the type; a RANGE or MULTI_VALUE value is not parsed here.
     */
    private String value;
    private Type type;

    private Parameter() {
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public Type getType() {
        return type;
    }
}
