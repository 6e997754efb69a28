package com.zendelix.showcase.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.filter.FilterQuery;
import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.api.filter.FilterType;
import com.zendelix.sdk.objects.category.CategoryTree;
import com.zendelix.sdk.objects.filter.FilterSetting;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.project.ContentType;
import com.zendelix.sdk.objects.search.SearchSetting;
import com.zendelix.sdk.objects.search.SearchType;
import com.zendelix.showcase.content.snippet.datasource.FilterDataSource;
import com.zendelix.showcase.content.snippet.datasource.OoiDataSource;
import com.zendelix.showcase.content.snippet.datasource.RepositoryDataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The filter screen's state and data: the filter being edited (from the list's data source, see
 * {@link FilterState}) and, through the SDK, the filter settings the server offers for a type or
 * for all types, the project's content types and the category trees.
 */
public class FilterViewModel extends AndroidViewModel {

    private final OAX oax;
    /**
     * Before a data source is set, edits start from an empty query.
     */
    private FilterState filterState = new FilterState(null);

    public FilterViewModel(@NonNull Application application) {
        super(application);
        oax = new OAX(application);
    }

    /** Starts editing the filter of the data source (a filter or a repository query source). */
    public void setOoiDataSource(@Nullable OoiDataSource ooiDataSource) {
        // A new state drops all unapplied edits of the previous one.
        filterState = new FilterState(ooiDataSource);
    }

    public FilterState getFilterState() {
        return filterState;
    }

    /** The filter settings of searches for the type; null when they cannot be loaded. */
    public LiveData<List<FilterSetting>> getFilterSettings(FilterType type, FilterQuery.QuantityFormat quantityFormat) {
        return getFilterSettings(type, null, quantityFormat);
    }

    /** The filter settings of searches for the type in the category; null when they cannot be loaded. */
    public LiveData<List<FilterSetting>> getFilterSettings(FilterType type, @Nullable String category, FilterQuery.QuantityFormat quantityFormat) {
        return load(oax.filterX().loadFilterSettings(type, category, quantityFormat));
    }

    /** The filter settings of searches over all types; null when they cannot be loaded. */
    public LiveData<List<SearchSetting>> getSearchSettings() {
        return load(oax.filterX().loadSearchSettings());
    }

    public LiveData<List<ContentType>> getContentTypes() {
        return load(oax.project().contentTypes());
    }

    /** The categories of the type that have content; null when the tree cannot be loaded. */
    public LiveData<CategoryTree> getCategoryTree(OoiType type) {
        return load(oax.category().loadTree(type, true));
    }

    /**
     * Each call makes a new LiveData and sends its own request. A failed request sets null.
     */
    private static <T> LiveData<T> load(BaseRequest<T> request) {
        MutableLiveData<T> result = new MutableLiveData<>();
        request.async(result::setValue);
        return result;
    }

    @Override
    protected void onCleared() {
        oax.cancel();
    }

    /**
     * The filter being edited: a copy of the data source's filter query that the screen changes
     * through {@link #getQueryBuilder()}, and turned into a new data source when it is applied.
     */
    public static class FilterState {

        @Nullable
        private final OoiDataSource dataSource;
        private final FilterQueryX.Builder queryBuilder;

        FilterState(@Nullable OoiDataSource dataSource) {
            this.dataSource = dataSource;
            FilterQueryX query = null;
            // Edits go to a builder started from the source's query. Other sources, or none, start
            // from an empty query.
            if (dataSource instanceof FilterDataSource) {
                query = ((FilterDataSource) dataSource).getFilterQuery();
            } else if (dataSource instanceof RepositoryDataSource) {
                // A repository query without a filter query also starts empty.
                query = ((RepositoryDataSource) dataSource).getRepositoryQuery().mFilterQuery;
            }
            queryBuilder = query != null ? query.newBuilder() : FilterQueryX.builder();
        }

        /** The one searched type, null for all types (or several). */
        @Nullable
        public OoiType getOoiType() {
            Set<SearchType> types = getQuery().getTypes();
            // No types, or more than one ({TOUR, POI}), give null.
            return types != null && types.size() == 1 ? types.iterator().next().asOoiType() : null;
        }

        /** Searches the type; null searches all types. Other filter values stay. */
        public void setOoiType(@Nullable OoiType ooiType) {
            // Null removes the type, so all types are searched.
            queryBuilder.type(ooiType != null ? SearchType.from(ooiType) : null);
        }

        /** Whether the user may choose the type: not for a repository query, whose objects are of its kind. */
        public boolean isOoiTypeSelectable() {
            return !(dataSource instanceof RepositoryDataSource);
        }

        public FilterQueryX getQuery() {
            // Builds a new query on each call; call it again after edits to see them.
            return queryBuilder.build();
        }

        public FilterQueryX.Builder getQueryBuilder() {
            return queryBuilder;
        }

        /**
         * Drops the values of the type's filters and the categories; the type, the text, the area,
         * the regions and the languages stay.
         */
        public void clearFilterValues() {
            // A separate list, so the names that stay can be taken out of it before removing the
            // rest from the builder.
            List<String> names = new ArrayList<>(getQuery().getParameters().keySet());
            names.remove(FilterQuery.ParameterName.REGIONS.mRawValue);
            names.remove(FilterQuery.ParameterName.FULLY_TRANSLATED_LANGUAGES.mRawValue);
            for (String name : names) {
                queryBuilder.remove(name);
            }
        }

        /** A new data source of the same kind with the edited filter, keeping the options of the old one. */
        public OoiDataSource toOoiDataSource() {
            OoiDataSource result;
            // A repository source keeps the rest of its query and only takes the new filter. Any
            // other source, or none, gives a FilterDataSource.
            if (dataSource instanceof RepositoryDataSource) {
                result = new RepositoryDataSource(((RepositoryDataSource) dataSource).getRepositoryQuery().newBuilder()
                        .filterQuery(getQuery())
                        .build());
            } else {
                result = new FilterDataSource(getQuery());
            }
            // Options and extra parameters carry over only when there was a source.
            if (dataSource != null) {
                result.setOptions(dataSource.getOptions());
                result.setExtraParams(dataSource.getExtraParams());
            }
            return result;
        }
    }
}
