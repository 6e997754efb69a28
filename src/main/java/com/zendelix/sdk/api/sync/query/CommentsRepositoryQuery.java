/*
 * Builds a query of the comments repository; the only option is the filter, set through the
 * inherited builder method.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

/**
 * A query of the user's comments.
 */
public class CommentsRepositoryQuery extends RepositoryQuery {

    private CommentsRepositoryQuery(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder extends RepositoryQuery.Builder {

        private Builder() {
            // The repository type is fixed at construction and cannot change afterwards.
            super(Repository.Type.COMMENTS);
        }

        @Override
        public CommentsRepositoryQuery build() {
            return new CommentsRepositoryQuery(this);
        }
    }
}
