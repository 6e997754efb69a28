package com.zendelix.sdk.objects.filter;

/**
 * The search parameter behind a filter setting: how it takes values and what kind of data it holds
 * (JSON via ObjectMappers).
 */
public class Filter {

    /** The kinds of data a filter holds. */
    public enum DataType {
        ACTIVITY_SCALE
    }

    /**
     * Null when the JSON leaves it out.
     */
    private Parameter.Type type;
    private DataType dataType;
    /**
     * Only used for ACTIVITY_SCALE data; null otherwise.
     */
    private String difficultiesGroupId;

    private Filter() {
    }

    public Parameter.Type getType() {
        return type;
    }

    /** May be null. */
    public DataType getDataType() {
        return dataType;
    }

    /** The difficulty group an activity scale filter ranges over. */
    public String getDifficultiesGroupId() {
        return difficultiesGroupId;
    }
}
