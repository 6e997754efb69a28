/*
 * Builds a query of the tracks repository; the builder fixes the type and takes an optional filter
 * through the inherited setter.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

/**
 * A query of the user's recorded tracks.
 */
public class TracksRepositoryQuery extends RepositoryQuery {

    /**
     * Private, so instances come only from Builder.build.
     */
    private TracksRepositoryQuery(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder extends RepositoryQuery.Builder {

        private Builder() {
            super(Repository.Type.TRACKS);
        }

        @Override
        public TracksRepositoryQuery build() {
            return new TracksRepositoryQuery(this);
        }
    }
}
