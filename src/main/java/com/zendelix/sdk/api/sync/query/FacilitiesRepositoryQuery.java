/*
 * Builds a query of the facilities repository, with the inherited filter as its only setting
 * besides the fixed type.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

/**
 * A query of the user's facilities.
 */
public class FacilitiesRepositoryQuery extends RepositoryQuery {

    /**
     * Private, so instances come only from Builder.build.
     */
    private FacilitiesRepositoryQuery(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder extends RepositoryQuery.Builder {

        private Builder() {
            super(Repository.Type.FACILITIES);
        }

        @Override
        public FacilitiesRepositoryQuery build() {
            return new FacilitiesRepositoryQuery(this);
        }
    }
}
