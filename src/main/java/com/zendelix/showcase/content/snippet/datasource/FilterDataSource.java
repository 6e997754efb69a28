/*
 * Lists the results of the SDK's content search for the filter query held by the base class. The
 * query goes into a parcel as its name and value pairs, followed by the base's fields.
 */
package com.zendelix.showcase.content.snippet.datasource;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.PagedResultsResponse;
import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

/**
 * The results of a filter search (types, categories, area, text ...).
 */
public class FilterDataSource extends OoiDataSource {

    public static final Parcelable.Creator<FilterDataSource> CREATOR = new Parcelable.Creator<FilterDataSource>() {
        @Override
        public FilterDataSource createFromParcel(Parcel source) {
            // Reads in the order writeToParcel wrote: the query pairs first, then the base's
            // limit, options and extra parameters.
            return new FilterDataSource(readQuery(source)).readBase(source);
        }

        @Override
        public FilterDataSource[] newArray(int size) {
            return new FilterDataSource[size];
        }
    };

    public FilterDataSource(FilterQueryX filterQuery) {
        super(filterQuery);
    }

    @Override
    public OoiDataSourceType getType() {
        return OoiDataSourceType.FILTER;
    }

    @Override
    protected BaseRequest<PagedResultsResponse<OoiSnippet>> loadPage(OAX oax, int offset, int count) {
        // The offset and count come from the pager, which createPager has already capped to the
        // limit.
        return oax.contents().search(getFilterQuery(), offset, count);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeQuery(dest, getFilterQuery());
        super.writeToParcel(dest, flags);
    }
}
