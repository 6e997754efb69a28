package com.zendelix.sdk.objects.search;

import com.zendelix.sdk.objects.filter.FilterSetting;

import java.util.ArrayList;
import java.util.List;

/**
 * The filter settings the API offers for a kind of search (JSON via ObjectMappers).
 */
public class SearchSetting {

    /** The kinds of search a setting is for. */
    public enum Type {
        ALL
    }

    private Type type;
    /**
     * Starts empty, so a setting without filters yields an empty list.
     */
    private List<FilterSetting> filterSettings = new ArrayList<>();

    private SearchSetting() {
    }

    public Type getType() {
        return type;
    }

    public List<FilterSetting> getFilterSettings() {
        return filterSettings;
    }
}
