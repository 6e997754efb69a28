/*
 * Builds a query of the challenges repository, whose builder sets only the type and leaves the
 * filter to the inherited setter.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

/**
 * A query of the user's challenges.
 */
public class ChallengesRepositoryQuery extends RepositoryQuery {

    /**
     * Private, so instances come only from Builder.build.
     */
    private ChallengesRepositoryQuery(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder extends RepositoryQuery.Builder {

        private Builder() {
            super(Repository.Type.CHALLENGES);
        }

        @Override
        public ChallengesRepositoryQuery build() {
            return new ChallengesRepositoryQuery(this);
        }
    }
}
