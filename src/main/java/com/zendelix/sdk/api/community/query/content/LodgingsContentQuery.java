/*
 * Supplies a content-query builder set to the lodging content type, whose build() yields the
 * query. With a private constructor, instances can only come from builder().
 */
package com.zendelix.sdk.api.community.query.content;

import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * The lodgings of a user or an organization.
 */
public class LodgingsContentQuery extends ContentQuery {

    private LodgingsContentQuery(Builder<?> builder) {
        super(builder);
    }

    public static Builder<LodgingsContentQuery> builder() {
        return new Builder<LodgingsContentQuery>(OoiType.LODGING) {
            @Override
            public LodgingsContentQuery build() {
                return new LodgingsContentQuery(this);
            }
        };
    }
}
