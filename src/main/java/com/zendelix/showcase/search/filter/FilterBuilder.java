package com.zendelix.showcase.search.filter;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.sdk.api.filter.FilterQuery;
import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.search.SearchType;
import com.zendelix.showcase.R;
import com.zendelix.showcase.content.snippet.datasource.OoiDataSource;
import com.zendelix.showcase.data.paging.PagedResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds the chips of the filter panel from the filter of a list's data source.
 */
public final class FilterBuilder {

    private FilterBuilder() {
    }

    /**
     * One chip for the search text, one per content type and one per value of every other filter
     * parameter (categories, regions ...), in that order. Category chips depend on the type chips.
     * A source without a filter gives none.
     */
    @NonNull
    public static List<FilterItem> buildFilterItems(@NonNull Context context, @NonNull OoiDataSource source,
                                                    @Nullable PagedResult<OoiSnippet> results) {
        List<FilterItem> items = new ArrayList<>();
        FilterQueryX filter = source.getFilterQuery();
        if (filter == null) {
            return items;
        }

        String query = filter.getQuery();
        if (query != null && !query.isEmpty()) {
            // This key has no ':', so removing the chip resets the whole search text.
            items.add(new FilterItem(FilterQuery.ParameterName.QUERY.mRawValue, query, null, null));
        }

        List<FilterItem> typeItems = new ArrayList<>();
        Set<SearchType> types = filter.getTypes();
        if (types != null) {
            // Names are looked up by the type's ordinal, so the array needs one entry per
            // SearchType in enum order.
            String[] typeNames = context.getResources().getStringArray(R.array.filter_search_type_names);
            for (SearchType type : types) {
                typeItems.add(new FilterItem(key(FilterQuery.ParameterName.TYPE.mRawValue, type.name()),
                        typeNames[type.ordinal()], null, null));
            }
            // Type chips come before the chips of the other parameters.
            items.addAll(typeItems);
        }

        for (Map.Entry<String, List<String>> parameter : filter.getParameters().entrySet()) {
            boolean isCategory = parameter.getKey().equals(FilterQuery.ParameterName.CATEGORY.mRawValue);
            for (String value : parameter.getValue()) {
                FilterItem item = new FilterItem(key(parameter.getKey(), value),
                        isCategory ? categoryTitle(results, value) : value, null, null);
                items.add(item);
                // Every category chip becomes a child of every type chip, so removing a type also
                // removes the categories chosen with it.
                if (isCategory) {
                    for (FilterItem typeItem : typeItems) {
                        typeItem.getChildren().add(item);
                    }
                }
            }
        }

        return items;
    }

    /** The name of the category as the results carry it; its id while no result has it. */
    private static String categoryTitle(@Nullable PagedResult<OoiSnippet> results, String id) {
        // The first result in that category gives the title; one not in the loaded results keeps
        // its id as text.
        if (results != null) {
            for (OoiSnippet snippet : results.getItems()) {
                if (snippet.getCategory() != null && id.equals(snippet.getCategory().getId())) {
                    return snippet.getCategory().getTitle();
                }
            }
        }
        return id;
    }

    private static String key(String name, String value) {
        // E.g. "type:TOUR"; FilterItem splits the key at its first ':'.
        return name + ":" + value;
    }
}
