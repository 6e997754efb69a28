/*
 * Pages through the object ids stored in one basket on the device. Every page load reads the
 * basket's ids again, cuts out the requested slice and loads that slice's snippets, giving the
 * basket's whole size as the total. Its only own state is the basket id, which goes into the
 * parcel ahead of the base fields.
 */
package com.zendelix.showcase.content.snippet.datasource;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.ChainedRequest;
import com.zendelix.sdk.api.PagedResultsResponse;
import com.zendelix.sdk.api.TransformOptionalRequest;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

import java.util.ArrayList;
import java.util.List;

/**
 * The snippets of the objects in one of the user's stored lists (baskets), newest first, read
 * from the device each time a page loads.
 */
public class BasketDataSource extends OoiDataSource {

    public static final Parcelable.Creator<BasketDataSource> CREATOR = new Parcelable.Creator<BasketDataSource>() {
        @Override
        public BasketDataSource createFromParcel(Parcel source) {
            // Reads the basket id first, matching writeToParcel, then the base fields.
            return new BasketDataSource(source.readString()).readBase(source);
        }

        @Override
        public BasketDataSource[] newArray(int size) {
            return new BasketDataSource[size];
        }
    };

    private final String basketId;

    public BasketDataSource(String basketId) {
        // No query is passed, because pages come from the basket instead.
        super(null);
        this.basketId = basketId;
    }

    public String getBasketId() {
        return basketId;
    }

    @Override
    public OoiDataSourceType getType() {
        return OoiDataSourceType.ID_LIST;
    }

    @Override
    protected BaseRequest<PagedResultsResponse<OoiSnippet>> loadPage(final OAX oax, final int offset, final int count) {
        return new ChainedRequest<List<String>, PagedResultsResponse<OoiSnippet>>(
                RepositoryManager.instance(oax.getContext()).getBaskets().loadItemIds(basketId)) {
            @Override
            public BaseRequest<PagedResultsResponse<OoiSnippet>> with(final List<String> ids) {
                // The slice is clamped to the list. With 7 ids, offset 5 and count 10 give ids 5
                // and 6, while offset 9 gives an empty page.
                final int from = Math.min(offset, ids.size());
                final List<String> page = new ArrayList<>(ids.subList(from, Math.min(ids.size(), from + count)));

                return new TransformOptionalRequest<List<OoiSnippet>, PagedResultsResponse<OoiSnippet>>(oax.contents().loadOoiSnippets(page)) {
                    @Override
                    public PagedResultsResponse<OoiSnippet> to(List<OoiSnippet> snippets) {
                        // A failed snippet load yields no page. Otherwise the total is the basket
                        // size, not the page size.
                        return snippets != null ? response(snippets, ids.size()) : null;
                    }
                };
            }
        };
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay before the base fields, the order in which CREATOR reads them.
        dest.writeString(basketId);
        super.writeToParcel(dest, flags);
    }
}
