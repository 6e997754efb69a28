/*
 * Supplies a content-query builder preset to the condition content type; its build() creates the
 * query. Because the constructor is private, builder() is the sole way to get one.
 */
package com.zendelix.sdk.api.community.query.content;

import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * The condition reports of a user or an organization.
 */
public class ConditionsContentQuery extends ContentQuery {

    private ConditionsContentQuery(Builder<?> builder) {
        super(builder);
    }

    public static Builder<ConditionsContentQuery> builder() {
        return new Builder<ConditionsContentQuery>(OoiType.CONDITION) {
            @Override
            public ConditionsContentQuery build() {
                return new ConditionsContentQuery(this);
            }
        };
    }
}
