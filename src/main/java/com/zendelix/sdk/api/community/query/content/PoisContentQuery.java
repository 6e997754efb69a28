/*
 * Supplies a content-query builder preset to the POI content type, and build() produces the query.
 * The constructor is private, so builder() is the only way in.
 */
package com.zendelix.sdk.api.community.query.content;

import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * The points of interest of a user or an organization.
 */
public class PoisContentQuery extends ContentQuery {

    private PoisContentQuery(Builder<?> builder) {
        super(builder);
    }

    public static Builder<PoisContentQuery> builder() {
        return new Builder<PoisContentQuery>(OoiType.POI) {
            @Override
            public PoisContentQuery build() {
                return new PoisContentQuery(this);
            }
        };
    }
}
