/*
 * A query-based snippet source for avalanche reports. It stores the report query in its filter
 * form and reports the AVALANCHE_REPORT type.
 */
package com.zendelix.showcase.content.snippet.datasource;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.avalanchereport.AvalancheReportQuery;
import com.zendelix.sdk.api.filter.FilterQueryX;

/**
 * The current avalanche reports.
 */
public class AvalancheReportDataSource extends QuerySource {

    public static final Parcelable.Creator<AvalancheReportDataSource> CREATOR = new Parcelable.Creator<AvalancheReportDataSource>() {
        @Override
        public AvalancheReportDataSource createFromParcel(Parcel source) {
            // Reads the stored filter query, then the base fields. The private constructor takes
            // the query as already converted.
            return new AvalancheReportDataSource(readQuery(source)).readBase(source);
        }

        @Override
        public AvalancheReportDataSource[] newArray(int size) {
            return new AvalancheReportDataSource[size];
        }
    };

    public AvalancheReportDataSource(AvalancheReportQuery query) {
        // The report query is converted once here, and only the filter form is kept.
        super(toFilterQuery(query));
    }

    private AvalancheReportDataSource(FilterQueryX search) {
        super(search);
    }

    @Override
    public OoiDataSourceType getType() {
        return OoiDataSourceType.AVALANCHE_REPORT;
    }
}
