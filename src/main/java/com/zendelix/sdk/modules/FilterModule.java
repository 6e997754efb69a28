package com.zendelix.sdk.modules;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.api.filter.FilterQuery;
import com.zendelix.sdk.api.filter.FilterType;
import com.zendelix.sdk.objects.filter.FilterSetting;
import com.zendelix.sdk.objects.search.SearchSetting;

import java.util.List;

/**
 * Filter module of the SDK: the filter settings the server offers for searches.
 */
public interface FilterModule {

    /**
     * The filter settings of searches for the type, and with a category (null for none) also
     * those of the category, their values in the unit system.
     */
    BaseRequest<List<FilterSetting>> loadFilterSettings(FilterType type, String category, FilterQuery.QuantityFormat quantityFormat);

    /** The filter settings of searches over all types, by kind of search. */
    BaseRequest<List<SearchSetting>> loadSearchSettings();
}
