/*
 * Supplies a content-query builder fixed to the comment content type, and build() wraps the
 * builder's values. Only builder() can create one, as the constructor is private.
 */
package com.zendelix.sdk.api.community.query.content;

import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * The comments of a user or an organization.
 */
public class CommentsContentQuery extends ContentQuery {

    private CommentsContentQuery(Builder<?> builder) {
        super(builder);
    }

    public static Builder<CommentsContentQuery> builder() {
        return new Builder<CommentsContentQuery>(OoiType.COMMENT) {
            @Override
            public CommentsContentQuery build() {
                return new CommentsContentQuery(this);
            }
        };
    }
}
