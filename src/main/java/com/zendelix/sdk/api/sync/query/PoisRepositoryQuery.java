/*
 * Builds a query of the points-of-interest repository; the builder sets the type and the inherited
 * setter adds an optional filter.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

/**
 * A query of the user's points of interest.
 */
public class PoisRepositoryQuery extends RepositoryQuery {

    private PoisRepositoryQuery(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder extends RepositoryQuery.Builder {

        private Builder() {
            // The repository type is fixed here and stays final in the base builder.
            super(Repository.Type.POIS);
        }

        @Override
        public PoisRepositoryQuery build() {
            return new PoisRepositoryQuery(this);
        }
    }
}
