/*
 * Lists the project's baskets for a selection through the SDK's search. The baskets query is
 * turned into filter query parameters once, and QuerySource searches with them and parcels them.
 */
package com.zendelix.showcase.content.snippet.datasource;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.project.ProjectBasketsQuery;
import com.zendelix.sdk.api.filter.FilterQueryX;

/**
 * The project's own lists of a selection.
 */
public class ProjectBasketsDataSource extends QuerySource {

    public static final Parcelable.Creator<ProjectBasketsDataSource> CREATOR = new Parcelable.Creator<ProjectBasketsDataSource>() {
        @Override
        public ProjectBasketsDataSource createFromParcel(Parcel source) {
            // A parcel holds only the converted filter query, so the private constructor takes it
            // as it is instead of converting a baskets query again.
            return new ProjectBasketsDataSource(readQuery(source)).readBase(source);
        }

        @Override
        public ProjectBasketsDataSource[] newArray(int size) {
            return new ProjectBasketsDataSource[size];
        }
    };

    public ProjectBasketsDataSource(ProjectBasketsQuery query) {
        super(toFilterQuery(query));
    }

    private ProjectBasketsDataSource(FilterQueryX search) {
        super(search);
    }

    @Override
    public OoiDataSourceType getType() {
        return OoiDataSourceType.PROJECT_BASKETS;
    }
}
