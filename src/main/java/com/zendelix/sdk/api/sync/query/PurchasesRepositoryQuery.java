/*
 * Builds a query fixed to the purchases repository, with the inherited filter as its only setting
 * besides the type.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

/**
 * A query of the user's purchases.
 */
public class PurchasesRepositoryQuery extends RepositoryQuery {

    /**
     * Private, so instances come only from Builder.build.
     */
    private PurchasesRepositoryQuery(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder extends RepositoryQuery.Builder {

        private Builder() {
            super(Repository.Type.PURCHASES);
        }

        @Override
        public PurchasesRepositoryQuery build() {
            return new PurchasesRepositoryQuery(this);
        }
    }
}
