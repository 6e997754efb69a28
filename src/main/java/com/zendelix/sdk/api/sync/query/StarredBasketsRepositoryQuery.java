/*
 * Builds a query of the starred baskets repository; beyond the fixed type, it carries only the
 * filter set through the inherited builder method.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

/**
 * A query of the user's followed lists.
 */
public class StarredBasketsRepositoryQuery extends RepositoryQuery {

    private StarredBasketsRepositoryQuery(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder extends RepositoryQuery.Builder {

        private Builder() {
            // Fixing the type here ties every built query to one repository.
            super(Repository.Type.STARRED_BASKETS);
        }

        @Override
        public StarredBasketsRepositoryQuery build() {
            return new StarredBasketsRepositoryQuery(this);
        }
    }
}
