package com.zendelix.sdk.objects.filter;

/**
 * A filter the API offers for a search: the parameter it sets, its title, and how it is shown
 * (JSON via ObjectMappers).
 */
public class FilterSetting {

    /**
     * Filled only by JSON reading.
     */
    private String name;
    private String title;
    private Filter filter;
    /**
     * The JSON property is "ui", while the getter is named getUI.
     */
    private FilterUI ui;

    private FilterSetting() {
    }

    /** The name of the search parameter. */
    public String getName() {
        return name;
    }

    /** May be null. */
    public String getTitle() {
        return title;
    }

    public Filter getFilter() {
        return filter;
    }

    public FilterUI getUI() {
        return ui;
    }
}
