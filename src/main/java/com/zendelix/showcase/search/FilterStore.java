package com.zendelix.showcase.search;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.zendelix.sdk.api.GetQuery;
import com.zendelix.sdk.api.filter.FilterQueryX;

import okhttp3.HttpUrl;

/**
 * The filter of the last search, which a new search starts from (e.g. the map's "start search"
 * button). It is kept across starts as the query string of the search request.
 */
public class FilterStore {

    private static final String PREFERENCES = "filter_store";
    private static final String KEY_FILTER = "filter";

    /**
     * One instance per process, so every screen sees the same filter.
     */
    private static FilterStore instance;

    private final SharedPreferences preferences;
    private FilterQueryX filter;

    private FilterStore(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // Read once here; later changes go through setFilter.
        filter = read(preferences.getString(KEY_FILTER, null));
    }

    public static synchronized FilterStore getInstance(Context context) {
        if (instance == null) {
            instance = new FilterStore(context);
        }
        return instance;
    }

    /** The stored filter; an empty filter (all content) before one is stored. */
    @NonNull
    public synchronized FilterQueryX getFilter() {
        return filter;
    }

    public synchronized void setFilter(@NonNull FilterQueryX filter) {
        this.filter = filter;
        // The filter's parameters are written onto a URL only so HttpUrl encodes them; just the
        // encoded query is stored.
        HttpUrl url = filter.addQueryParameters(HttpUrl.get("http://localhost/").newBuilder()).build();
        preferences.edit().putString(KEY_FILTER, url.encodedQuery()).apply();
    }

    private static FilterQueryX read(String query) {
        FilterQueryX.Builder builder = FilterQueryX.builder();
        if (query != null) {
            // The stored query is made into a URL again so HttpUrl decodes it.
            HttpUrl url = HttpUrl.get("http://localhost/?" + query);
            for (String name : url.queryParameterNames()) {
                // Multi-values are split on GetQuery.SEPARATOR; limit -1 keeps trailing empty
                // values.
                for (String value : url.queryParameter(name).split(GetQuery.SEPARATOR, -1)) {
                    builder.addMultiValueParameterValue(name, value);
                }
            }
        }
        return builder.build();
    }
}
