/*
 * Supplies a content-query builder preset to the user content type, whose build() makes the query.
 * The private constructor leaves builder() as the only way to create one.
 */
package com.zendelix.sdk.api.community.query.content;

import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * The authors (users) of a user or an organization.
 */
public class AuthorsContentQuery extends ContentQuery {

    private AuthorsContentQuery(Builder<?> builder) {
        super(builder);
    }

    public static Builder<AuthorsContentQuery> builder() {
        return new Builder<AuthorsContentQuery>(OoiType.USER) {
            @Override
            public AuthorsContentQuery build() {
                return new AuthorsContentQuery(this);
            }
        };
    }
}
