package com.zendelix.sdk.objects.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * How a filter setting is shown: the kind of control, its title (may hold {@code {0}}/{@code {1}}
 * placeholders for the chosen values' titles), its group and the values to choose from (JSON via
 * ObjectMappers).
 */
public class FilterUI {

    /** The kinds of controls. */
    public enum Type {
        DATE_PICKER,
        DATE_RANGE_PICKER,
        SELECT,
        VALUE_SLIDER,
        RANGE_SLIDER
    }

    private Type type;
    private String title;
    private FilterUIGroup group;
    /**
     * Starts empty, so a control without values gets an empty list rather than null.
     */
    private List<FilterValue> values = new ArrayList<>();

    private FilterUI() {
    }

    public Type getType() {
        return type;
    }

    /** May be null. */
    public String getTitle() {
        return title;
    }

    public FilterUIGroup getGroup() {
        return group;
    }

    /**
     * Returns the object's own list, not a copy.
     */
    public List<FilterValue> getValues() {
        return values;
    }
}
