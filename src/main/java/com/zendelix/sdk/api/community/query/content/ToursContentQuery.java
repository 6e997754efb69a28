/*
 * Supplies a content-query builder preset to the tour content type, whose build() creates the
 * query. The private constructor leaves builder() as the only way to make one.
 */
package com.zendelix.sdk.api.community.query.content;

import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * The tours of a user or an organization.
 */
public class ToursContentQuery extends ContentQuery {

    private ToursContentQuery(Builder<?> builder) {
        super(builder);
    }

    public static Builder<ToursContentQuery> builder() {
        return new Builder<ToursContentQuery>(OoiType.TOUR) {
            @Override
            public ToursContentQuery build() {
                return new ToursContentQuery(this);
            }
        };
    }
}
