/*
 * Holds an optional map area for the regions search in two places. It is kept as a typed field for
 * the getter and, through the inherited GetQuery values, as the bounding box parameter that goes
 * into the URL. Instances are made only through the builder.
 */
package com.zendelix.sdk.api.search;

import com.zendelix.sdk.api.GetQuery;
import com.zendelix.sdk.api.filter.FilterQuery;
import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.objects.BoundingBox;

/**
 * The regions in an area of the map ({@code GET v2/geosearch/regions?bbox=<west>,<south>,<east>,<north>}).
 */
public class RegionsQuery extends GetQuery {

    /**
     * Uses the filter query's parameter name, so both queries put the box under the same key.
     */
    private static final String BOUNDING_BOX = FilterQuery.ParameterName.BOUNDING_BOX.mRawValue;

    private final BoundingBox boundingBox;

    private RegionsQuery(Builder builder) {
        super(builder);
        boundingBox = builder.boundingBox;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The area, or null. */
    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    public static class Builder extends GetQuery.Builder<RegionsQuery, Builder> {

        private BoundingBox boundingBox;

        private Builder() {
        }

        @Override
        protected Builder self() {
            return this;
        }

        public Builder boundingBox(BoundingBox boundingBox) {
            this.boundingBox = boundingBox;
            // A null box resets the field and hands value a null, the same way SuggestQuery.query
            // passes on a missing text; any other box is formatted by
            // FilterQueryX.boundingBoxValue.
            return value(BOUNDING_BOX, boundingBox != null ? FilterQueryX.boundingBoxValue(boundingBox) : null);
        }

        @Override
        public RegionsQuery build() {
            return new RegionsQuery(this);
        }
    }
}
