package com.zendelix.showcase.content.snippet.datasource;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.filter.FilterQueryX;

/**
 * The results of a search for a text.
 */
public class SearchDataSource extends QuerySource {

    public static final Parcelable.Creator<SearchDataSource> CREATOR = new Parcelable.Creator<SearchDataSource>() {
        @Override
        public SearchDataSource createFromParcel(Parcel source) {
            return new SearchDataSource(readQuery(source)).readBase(source);
        }

        @Override
        public SearchDataSource[] newArray(int size) {
            return new SearchDataSource[size];
        }
    };

    public SearchDataSource(String query) {
        // The text becomes the query of a filter query, which is what gets parcelled.
        super(FilterQueryX.builder().query(query).build());
    }

    /**
     * Used by the CREATOR with the parcelled filter query.
     */
    private SearchDataSource(FilterQueryX search) {
        super(search);
    }

    @Override
    public OoiDataSourceType getType() {
        return OoiDataSourceType.SEARCH;
    }
}
