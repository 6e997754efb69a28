package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.api.sync.Repository;

/**
 * A query of the objects of one repository, optionally narrowed by a filter.
 */
public class RepositoryQuery {

    /** The filter, or null. */
    public final FilterQueryX mFilterQuery;

    private final Repository.Type type;

    protected RepositoryQuery(Builder builder) {
        this.type = builder.type;
        // The filter object is shared with the builder, not copied; null means no filter.
        this.mFilterQuery = builder.filterQuery;
    }

    public Repository.Type getType() {
        return type;
    }

    /** @return a builder holding all of this query */
    public Builder newBuilder() {
        // Subclasses with fields of their own override this; otherwise the builder rebuilds a
        // plain RepositoryQuery of the same type and filter.
        return new Builder(this);
    }

    public static class Builder {

        private final Repository.Type type;
        private FilterQueryX filterQuery;

        protected Builder(Repository.Type type) {
            this.type = type;
        }

        protected Builder(RepositoryQuery query) {
            this.type = query.type;
            this.filterQuery = query.mFilterQuery;
        }

        public Builder filterQuery(FilterQueryX filterQuery) {
            // The last filter set wins; null clears it.
            this.filterQuery = filterQuery;
            return this;
        }

        public RepositoryQuery build() {
            return new RepositoryQuery(this);
        }
    }
}
