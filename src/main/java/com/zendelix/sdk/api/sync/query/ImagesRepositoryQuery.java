/*
 * Builds a query of the images repository; the builder fixes the type and takes an optional filter
 * through the inherited setter.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

/**
 * A query of the user's images.
 */
public class ImagesRepositoryQuery extends RepositoryQuery {

    private ImagesRepositoryQuery(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder extends RepositoryQuery.Builder {

        private Builder() {
            // The type stays final in the base builder, so it can't be reassigned.
            super(Repository.Type.IMAGES);
        }

        @Override
        public ImagesRepositoryQuery build() {
            return new ImagesRepositoryQuery(this);
        }
    }
}
