/*
 * Builds a query fixed to the my-map repository, with the inherited filter as the only option
 * besides the type.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

/**
 * A query of the user's objects on the map.
 */
public class MyMapRepositoryQuery extends RepositoryQuery {

    /**
     * Private, so instances come only from Builder.build.
     */
    private MyMapRepositoryQuery(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder extends RepositoryQuery.Builder {

        private Builder() {
            super(Repository.Type.MY_MAP);
        }

        @Override
        public MyMapRepositoryQuery build() {
            return new MyMapRepositoryQuery(this);
        }
    }
}
