/*
 * Loads the snippets of a fixed id list one page at a time. Each page cuts its ids from the list
 * and asks the SDK for their snippets. When withUnsynced has been called, the device's unsynced
 * copies of those ids are put in front of the server's. The ids and their order are parcelled, but
 * the unsynced switch is not, so a recreated source reads from the server only.
 */
package com.zendelix.showcase.content.snippet.datasource;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.PagedResultsResponse;
import com.zendelix.sdk.api.TransformOptionalRequest;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

import java.util.ArrayList;
import java.util.List;

/**
 * The snippets of the given ids, in their order; unknown ids are left out.
 */
public class IdListDataSource extends OoiDataSource {

    public static final Parcelable.Creator<IdListDataSource> CREATOR = new Parcelable.Creator<IdListDataSource>() {
        @Override
        public IdListDataSource createFromParcel(Parcel source) {
            return new IdListDataSource(source.createStringArrayList()).readBase(source);
        }

        @Override
        public IdListDataSource[] newArray(int size) {
            return new IdListDataSource[size];
        }
    };

    private final List<String> ids;

    /** Whether objects the device holds with changes not synced yet are read from the device; not parcelled. */
    private boolean withUnsynced;

    public IdListDataSource(List<String> ids) {
        super(null);
        // Copies the ids so that later changes to the caller's list don't shift the pages; a null
        // list gives an empty source.
        this.ids = ids != null ? new ArrayList<>(ids) : new ArrayList<>();
    }

    public List<String> getIds() {
        return ids;
    }

    /** Reads the objects among the ids that wait for their sync from the device, before the server's. */
    public IdListDataSource withUnsynced() {
        withUnsynced = true;
        return this;
    }

    @Override
    public OoiDataSourceType getType() {
        return OoiDataSourceType.ID_LIST;
    }

    @Override
    protected BaseRequest<PagedResultsResponse<OoiSnippet>> loadPage(OAX oax, int offset, int count) {
        // Both ends are clamped, so an offset past the end gives an empty page. For example, with
        // 25 ids, offset 20 and count 20, the page holds ids 20 to 24.
        final int from = Math.min(offset, ids.size());
        // Copied because subList is only a view of ids.
        final List<String> page = new ArrayList<>(ids.subList(from, Math.min(ids.size(), from + count)));

        return new TransformOptionalRequest<List<OoiSnippet>, PagedResultsResponse<OoiSnippet>>(oax.contents().loadOoiSnippets(page)) {
            @Override
            public PagedResultsResponse<OoiSnippet> to(List<OoiSnippet> snippets) {
                if (snippets == null) {
                    return null;
                }
                if (!withUnsynced) {
                    // The total is the number of ids, even when the SDK found fewer snippets for
                    // them.
                    return response(snippets, ids.size());
                }
                // Device copies come first, and a server snippet is added only when no device copy
                // has its id.
                final List<OoiSnippet> found = RepositoryManager.instance(oax.getContext()).unsyncedSnippets(page);
                for (OoiSnippet snippet : snippets) {
                    if (found.stream().noneMatch(local -> local.getId().equals(snippet.getId()))) {
                        found.add(snippet);
                    }
                }
                return response(found, ids.size());
            }
        };
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(ids);
        super.writeToParcel(dest, flags);
    }
}
