package com.zendelix.sdk.objects.filter;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The group a filter setting is shown in, and how many of its values can be chosen (JSON via
 * ObjectMappers).
 */
public class FilterUIGroup {

    /** How values of the group are chosen; the raw value is the name the API uses. */
    public enum Type {
        SINGLE_SELECT("single_select"),
        MULTI_SELECT("multi_select");

        /**
         * The raw value is what JSON holds both when reading and when writing, not the enum
         * constant name.
         */
        @JsonValue
        public final String mRawValue;

        Type(String rawValue) {
            mRawValue = rawValue;
        }
    }

    /**
     * The name by which settings are put into the same group.
     */
    private String name;
    private String title;
    private Type type;

    private FilterUIGroup() {
    }

    public String getName() {
        return name;
    }

    /** May be null. */
    public String getTitle() {
        return title;
    }

    public Type getType() {
        return type;
    }
}
