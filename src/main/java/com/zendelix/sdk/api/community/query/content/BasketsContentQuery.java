/*
 * Supplies a content-query builder preset to the basket content type, with build() creating the
 * query. The private constructor means instances only come from builder().
 */
package com.zendelix.sdk.api.community.query.content;

import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * The lists (baskets) of a user or an organization.
 */
public class BasketsContentQuery extends ContentQuery {

    private BasketsContentQuery(Builder<?> builder) {
        super(builder);
    }

    public static Builder<BasketsContentQuery> builder() {
        return new Builder<BasketsContentQuery>(OoiType.BASKET) {
            @Override
            public BasketsContentQuery build() {
                return new BasketsContentQuery(this);
            }
        };
    }
}
