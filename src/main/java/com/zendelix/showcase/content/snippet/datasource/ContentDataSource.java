/*
 * A query-based snippet source for the content that a user or organization made. It holds the
 * content query in its filter form under the CONTENT type.
 */
package com.zendelix.showcase.content.snippet.datasource;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.community.query.content.ContentQuery;
import com.zendelix.sdk.api.filter.FilterQueryX;

/**
 * The content of one type that a user or an organization made.
 */
public class ContentDataSource extends QuerySource {

    public static final Parcelable.Creator<ContentDataSource> CREATOR = new Parcelable.Creator<ContentDataSource>() {
        @Override
        public ContentDataSource createFromParcel(Parcel source) {
            // Reads the filter query, then the base fields, through the private constructor, which
            // skips the conversion.
            return new ContentDataSource(readQuery(source)).readBase(source);
        }

        @Override
        public ContentDataSource[] newArray(int size) {
            return new ContentDataSource[size];
        }
    };

    public ContentDataSource(ContentQuery query) {
        // Converted to a filter query here; the content query itself is not kept.
        super(toFilterQuery(query));
    }

    private ContentDataSource(FilterQueryX search) {
        super(search);
    }

    @Override
    public OoiDataSourceType getType() {
        return OoiDataSourceType.CONTENT;
    }
}
