package com.zendelix.showcase.content.snippet.datasource;

import android.os.Parcel;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.PagedResultsResponse;
import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

/**
 * A source whose snippets are the results of the SDK's search with the parameters of a query
 * (content of a user, related content, avalanche reports, project lists, a search text).
 */
abstract class QuerySource extends OoiDataSource {

    private final FilterQueryX search;

    QuerySource(FilterQueryX search) {
        // The base gets null, so getFilterQuery() is null for these sources; the search is kept
        // here instead.
        super(null);
        this.search = search;
    }

    @Override
    protected BaseRequest<PagedResultsResponse<OoiSnippet>> loadPage(OAX oax, int offset, int count) {
        return oax.contents().search(search, offset, count);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the subclasses' CREATORs read: query first, then the base values.
        writeQuery(dest, search);
        super.writeToParcel(dest, flags);
    }
}
