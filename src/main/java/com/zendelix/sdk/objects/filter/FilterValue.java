package com.zendelix.sdk.objects.filter;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One value of a filter setting (JSON via ObjectMappers).
 */
public class FilterValue {

    private String value;
    private String title;
    /**
     * False when the JSON leaves it out.
     */
    private boolean invert;
    /**
     * Named "default" in JSON because default is a Java keyword.
     */
    @JsonProperty("default")
    private boolean defaultValue;

    private FilterValue() {
    }

    /** The parameter value; an empty string stands for "no restriction". */
    public String getValue() {
        return value;
    }

    /** May be null. */
    public String getTitle() {
        return title;
    }

    /** Whether choosing this value means leaving out what the parameter selects. */
    public boolean isInvert() {
        return invert;
    }

    /** Whether this value counts as chosen while nothing is stored for the parameter. */
    public boolean isDefault() {
        return defaultValue;
    }
}
