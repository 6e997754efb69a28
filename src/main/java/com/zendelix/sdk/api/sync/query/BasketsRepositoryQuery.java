/*
 * Builds a query of the baskets repository that leaves out a set of ids. The builder collects ids
 * and the inherited filter, and build copies them into an immutable query. newBuilder refills a
 * builder from this query, so a derived query can add more exclusions.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A query of the user's lists, without the lists of the given ids.
 */
public class BasketsRepositoryQuery extends RepositoryQuery {

    private final Set<String> excludedIds;

    private BasketsRepositoryQuery(Builder builder) {
        super(builder);
        // A new set keeps the query apart from later builder calls; order of insertion stays and
        // repeats collapse, so excludeIds("a", "b") then excludeIds("a") yields [a, b].
        this.excludedIds = Collections.unmodifiableSet(new LinkedHashSet<>(builder.excludedIds));
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public Set<String> getExcludedIds() {
        return excludedIds;
    }

    public static class Builder extends RepositoryQuery.Builder {

        private final Set<String> excludedIds = new LinkedHashSet<>();

        private Builder() {
            super(Repository.Type.BASKETS);
        }

        private Builder(BasketsRepositoryQuery query) {
            super(query);
            excludedIds.addAll(query.excludedIds);
        }

        public Builder excludeIds(String... ids) {
            excludedIds.addAll(Arrays.asList(ids));
            return this;
        }

        public Builder excludeIds(Collection<String> ids) {
            excludedIds.addAll(ids);
            return this;
        }

        @Override
        public BasketsRepositoryQuery build() {
            return new BasketsRepositoryQuery(this);
        }
    }
}
