/*
 * Supplies a content-query builder preset to the hut content type, with build() producing the
 * query. The private constructor leaves builder() as the only entry point.
 */
package com.zendelix.sdk.api.community.query.content;

import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * The huts of a user or an organization.
 */
public class HutsContentQuery extends ContentQuery {

    private HutsContentQuery(Builder<?> builder) {
        super(builder);
    }

    public static Builder<HutsContentQuery> builder() {
        return new Builder<HutsContentQuery>(OoiType.HUT) {
            @Override
            public HutsContentQuery build() {
                return new HutsContentQuery(this);
            }
        };
    }
}
