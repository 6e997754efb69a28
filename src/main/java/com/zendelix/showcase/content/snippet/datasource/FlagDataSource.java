package com.zendelix.showcase.content.snippet.datasource;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.PagedResultsResponse;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

/**
 * What the user keeps on the device: the content saved for offline use (first flag) or the saved
 * offline maps (second flag), which can be renamed.
 */
public class FlagDataSource extends OoiDataSource {

    public static final Parcelable.Creator<FlagDataSource> CREATOR = new Parcelable.Creator<FlagDataSource>() {
        @Override
        public FlagDataSource createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the first int read is offlineContent,
            // matching writeToParcel.
            return new FlagDataSource(source.readInt() != 0, source.readInt() != 0).readBase(source);
        }

        @Override
        public FlagDataSource[] newArray(int size) {
            return new FlagDataSource[size];
        }
    };

    private final boolean offlineContent;
    private final boolean offlineMaps;

    public FlagDataSource(boolean offlineContent, boolean offlineMaps) {
        // No filter query: the flags alone choose what is listed, so getFilterQuery() is null.
        super(null);
        this.offlineContent = offlineContent;
        this.offlineMaps = offlineMaps;
    }

    /** True when no flag is set, so the source has nothing to list. */
    public boolean isEmpty() {
        return !offlineContent && !offlineMaps;
    }

    /** Offline maps can be renamed. */
    public boolean isRenamable() {
        return offlineMaps;
    }

    @Override
    public OoiDataSourceType getType() {
        return offlineMaps ? OoiDataSourceType.OFFLINE_MAPS : OoiDataSourceType.FLAGS;
    }

    /** Both the offline maps and the content saved with them are read from the offline maps. */
    @Override
    public Repository.Type getRepositoryType() {
        return isEmpty() ? null : Repository.Type.OFFLINE_MAPS;
    }

    @Override
    protected BaseRequest<PagedResultsResponse<OoiSnippet>> loadPage(OAX oax, int offset, int count) {
        // Offline maps win when both flags are set; with neither set the type passed is null.
        final Repository.Type type = offlineMaps ? Repository.Type.OFFLINE_MAPS : offlineContent ? Repository.Type.OFFLINE : null;
        // The whole list is loaded and cut to the page; its full size is the total.
        return slice(RepositoryManager.instance(oax.getContext()).loadSnippets(type, null), offset, count);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flags go as ints before the base values; the CREATOR reads them in this order.
        dest.writeInt(offlineContent ? 1 : 0);
        dest.writeInt(offlineMaps ? 1 : 0);
        super.writeToParcel(dest, flags);
    }
}
