/*
 * Builds the search query that asks for avalanche reports, with the type parameter preset by the
 * builder, whose private constructor is reached only through builder().
 */
package com.zendelix.sdk.api.avalanchereport;

import com.zendelix.sdk.api.GetQuery;
import com.zendelix.sdk.api.filter.FilterQuery;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * The current avalanche reports ({@code GET v2/search?type=avalanche_report}).
 */
public class AvalancheReportQuery extends GetQuery {

    private AvalancheReportQuery(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder extends GetQuery.Builder<AvalancheReportQuery, Builder> {

        private Builder() {
            // Uses value rather than userValue, so the set of removed parameters stays empty.
            value(FilterQuery.ParameterName.TYPE.mRawValue, OoiType.AVALANCHE_REPORT.mRawValue);
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public AvalancheReportQuery build() {
            return new AvalancheReportQuery(this);
        }
    }
}
