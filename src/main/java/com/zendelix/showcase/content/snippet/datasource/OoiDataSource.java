package com.zendelix.showcase.content.snippet.datasource;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.GetQuery;
import com.zendelix.sdk.api.PagedResultsResponse;
import com.zendelix.sdk.api.TransformOptionalRequest;
import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.paging.Pager;

import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;

/**
 * Where a content list takes its snippets from, page by page through the SDK; a filter search is
 * given by its filter query. A limit (-1: none) caps the number of snippets loaded. The source is
 * handed to the list in its arguments, so it is Parcelable.
 */
public abstract class OoiDataSource implements Parcelable {

    /** The kinds of sources; each subclass is one of them. */
    public enum OoiDataSourceType {
        ID_LIST, SEARCH, FILTER, CONTENT, RELATED, REPOSITORY_QUERY, FLAGS, OFFLINE_MAPS, AVALANCHE_REPORT,
        PROJECT_BASKETS, IMAGES
    }

    /** The number of snippets asked for at once. */
    static final int PAGE_SIZE = 20;

    @Nullable
    private final FilterQueryX filterQuery;

    private int limit = -1;

    /** The list's display options, handed on to a source that replaces this one. */
    @Nullable
    private Bundle options;

    /** Extra parameters of the screen that opened the list, handed on like the options. */
    @Nullable
    private Bundle extraParams;

    /** The pager of the list showing this source, not parcelled. */
    @Nullable
    private Pager<?> pager;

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

    public abstract OoiDataSourceType getType();

    /** The repository on the device whose objects the source lists; null when it lists none. */
    @Nullable
    public Repository.Type getRepositoryType() {
        return null;
    }

    /** At most this many snippets are loaded; -1 for all. */
    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getLimit() {
        return limit;
    }

    @Nullable
    public Bundle getOptions() {
        return options;
    }

    public void setOptions(@Nullable Bundle options) {
        this.options = options;
    }

    @Nullable
    public Bundle getExtraParams() {
        return extraParams;
    }

    public void setExtraParams(@Nullable Bundle extraParams) {
        this.extraParams = extraParams;
    }

    /** @return this source, carrying the pager that walks it */
    public OoiDataSource withPager(@Nullable Pager<?> pager) {
        this.pager = pager;
        return this;
    }

    @Nullable
    public Pager<?> getPager() {
        return pager;
    }

    /** Makes the source load all of its snippets from the first page, e.g. for the full list of a preview. */
    public void prepare() {
        limit = -1;
        pager = null;
    }

    /** A new pager over this source's snippets, loaded through the given SDK instance. */
    public Pager<OoiSnippet> createPager(final OAX oax) {
        // The page size is the limit clamped to 1..20: limit 5 gives pages of 5, limit 0 gives 1,
        // no limit (-1) gives 20.
        final int pageSize = limit >= 0 ? Math.min(PAGE_SIZE, Math.max(limit, 1)) : PAGE_SIZE;

        return new Pager<>((offset, count) -> {
            // The limit is read at each page load, so setLimit after this call changes later pages
            // but not the page size.
            final int max = limit;
            // Asks only for what the limit leaves: limit 30, offset 20 and count 20 ask for 10;
            // offset 40 asks for 0.
            final int size = max >= 0 ? Math.max(0, Math.min(count, max - offset)) : count;

            return new TransformOptionalRequest<PagedResultsResponse<OoiSnippet>, PagedResultsResponse<OoiSnippet>>(
                    loadPage(oax, offset, size)) {
                @Override
                public PagedResultsResponse<OoiSnippet> to(PagedResultsResponse<OoiSnippet> response) {
                    // Without a limit the response passes through unchanged.
                    if (response == null || response.getResults() == null || max < 0) {
                        return response;
                    }
                    final List<OoiSnippet> results = response.getResults();
                    final Integer total = response.getTotal();
                    // Keeps at most size results and caps the total at the limit, e.g. a total of
                    // 134 with limit 30 reports 30.
                    return response(results.subList(0, Math.min(results.size(), size)),
                            total != null ? Math.min(total, max) : null);
                }
            };
        }, pageSize);
    }

    /** The request for the snippets from {@code offset} on, at most {@code count} of them. */
    protected abstract BaseRequest<PagedResultsResponse<OoiSnippet>> loadPage(OAX oax, int offset, int count);

    /** One page of a list the device already has. */
    static <T> PagedResultsResponse<T> response(final List<T> results, final Integer total) {
        // Wraps the given list as it is; no copy is made.
        return new PagedResultsResponse<T>() {
            @Override
            public List<T> getResults() {
                return results;
            }

            @Override
            public Integer getTotal() {
                return total;
            }
        };
    }

    /** The page from {@code offset} on of a whole list loaded at once. */
    static BaseRequest<PagedResultsResponse<OoiSnippet>> slice(BaseRequest<List<OoiSnippet>> request, final int offset, final int count) {
        return new TransformOptionalRequest<List<OoiSnippet>, PagedResultsResponse<OoiSnippet>>(request) {
            @Override
            public PagedResultsResponse<OoiSnippet> to(List<OoiSnippet> all) {
                if (all == null) {
                    return null;
                }
                // Clamped so subList never fails, then copied off the view: 45 snippets, offset 40
                // and count 20 give the last 5 with total 45; an offset past the end gives an
                // empty page.
                final int from = Math.min(offset, all.size());
                return response(new ArrayList<>(all.subList(from, Math.min(all.size(), from + count))), all.size());
            }
        };
    }

    /** The parameters of a query as a filter query, which the SDK's search sends the same way. */
    static FilterQueryX toFilterQuery(GetQuery query) {
        // The URL only collects the parameters the query adds; its scheme and host are never used.
        final HttpUrl url = query.addQueryParameters(new HttpUrl.Builder().scheme("http").host("localhost")).build();
        final FilterQueryX.Builder builder = FilterQueryX.builder();
        // queryParameterNames is a set and queryParameter gives the first value, so a repeated
        // name keeps only its first value.
        for (String name : url.queryParameterNames()) {
            builder.set(name, url.queryParameter(name));
        }
        return builder.build();
    }

    static void writeQuery(Parcel dest, @Nullable GetQuery query) {
        if (query == null) {
            // -1 marks a null query and readQuery returns null for it, while 0 is an empty query.
            dest.writeInt(-1);
            return;
        }
        final HttpUrl url = query.addQueryParameters(new HttpUrl.Builder().scheme("http").host("localhost")).build();
        dest.writeInt(url.querySize());
        for (int i = 0; i < url.querySize(); i++) {
            dest.writeString(url.queryParameterName(i));
            dest.writeString(url.queryParameterValue(i));
        }
    }

    @Nullable
    static FilterQueryX readQuery(Parcel source) {
        final int size = source.readInt();
        if (size < 0) {
            return null;
        }
        final FilterQueryX.Builder builder = FilterQueryX.builder();
        for (int i = 0; i < size; i++) {
            // Arguments are evaluated left to right, so the name is read before its value, as
            // written.
            builder.set(source.readString(), source.readString());
        }
        return builder.build();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** Subclasses write their own values first, then call this. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as readBase reads; the pager is not written, so a restored source has none.
        dest.writeInt(limit);
        dest.writeBundle(options);
        dest.writeBundle(extraParams);
    }

    /** Reads what {@link #writeToParcel} wrote, after the subclass's values. */
    <S extends OoiDataSource> S readBase(Parcel source) {
        limit = source.readInt();
        // The class's own loader lets the bundles unparcel the app's Parcelable values.
        options = source.readBundle(getClass().getClassLoader());
        extraParams = source.readBundle(getClass().getClassLoader());
        // Returns this typed as the caller's subclass, so a CREATOR can chain new
        // X(...).readBase(source).
        @SuppressWarnings("unchecked") S self = (S) this;
        return self;
    }
}
