package com.zendelix.showcase.content.snippet.datasource;

import androidx.annotation.Nullable;

import com.zendelix.sdk.api.filter.FilterQueryX;

/**
 * Where a content list takes its snippets from; a filter search is given by its filter query.
 */
public class OoiDataSource {

    @Nullable
    private final FilterQueryX filterQuery;

    public OoiDataSource(@Nullable FilterQueryX filterQuery) {
        this.filterQuery = filterQuery;
    }

    /**
     * The filter of a filter search, null for other sources.
     */
    @Nullable
    public FilterQueryX getFilterQuery() {
        return filterQuery;
    }
}
