/*
 * Lists the content related to a content object by sending the related query's parameters through
 * the SDK's search. The conversion to a filter query happens once, in the public constructor.
 */
package com.zendelix.showcase.content.snippet.datasource;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.contents.related.RelatedQuery;
import com.zendelix.sdk.api.filter.FilterQueryX;

/**
 * The content related to a content object (comments, questions, reviews, tasks, conditions).
 */
public class RelatedDataSource extends QuerySource {

    public static final Parcelable.Creator<RelatedDataSource> CREATOR = new Parcelable.Creator<RelatedDataSource>() {
        @Override
        public RelatedDataSource createFromParcel(Parcel source) {
            // Rebuilds from the parcelled parameters through the private constructor, because the
            // related query itself is not kept.
            return new RelatedDataSource(readQuery(source)).readBase(source);
        }

        @Override
        public RelatedDataSource[] newArray(int size) {
            return new RelatedDataSource[size];
        }
    };

    public RelatedDataSource(RelatedQuery query) {
        super(toFilterQuery(query));
    }

    private RelatedDataSource(FilterQueryX search) {
        super(search);
    }

    @Override
    public OoiDataSourceType getType() {
        return OoiDataSourceType.RELATED;
    }
}
