/*
 * Builds a tours query from three enum sets, for labels required, labels excluded and sync states,
 * on top of the inherited filter. The builder gathers values through chained calls, build copies
 * each set into an unmodifiable one, and newBuilder refills a builder from an existing query, so a
 * variant can be derived without touching the original.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.store.objects.SyncObject;
import com.zendelix.sdk.objects.ooi.Label;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * A query of the user's tours: with all of some labels, with none of others, in some sync states
 * (none given: all tours that are not deleted).
 */
public class ToursRepositoryQuery extends RepositoryQuery {

    private final Set<Label> havingLabels;
    private final Set<Label> notHavingLabels;
    private final Set<SyncObject.State> syncStates;

    private ToursRepositoryQuery(Builder builder) {
        super(builder);
        // EnumSet.copyOf accepts an empty source only when it is itself an EnumSet, so the builder
        // fields must stay EnumSets or a query with no labels would throw here.
        this.havingLabels = Collections.unmodifiableSet(EnumSet.copyOf(builder.havingLabels));
        this.notHavingLabels = Collections.unmodifiableSet(EnumSet.copyOf(builder.notHavingLabels));
        this.syncStates = Collections.unmodifiableSet(EnumSet.copyOf(builder.syncStates));
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public Set<Label> getHavingLabels() {
        return havingLabels;
    }

    public Set<Label> getNotHavingLabels() {
        return notHavingLabels;
    }

    public Set<SyncObject.State> getSyncStates() {
        return syncStates;
    }

    public static class Builder extends RepositoryQuery.Builder {

        /**
         * Each set iterates in the enum's declaration order, not the order of the calls, and
         * adding a value twice keeps one entry.
         */
        private final Set<Label> havingLabels = EnumSet.noneOf(Label.class);
        private final Set<Label> notHavingLabels = EnumSet.noneOf(Label.class);
        private final Set<SyncObject.State> syncStates = EnumSet.noneOf(SyncObject.State.class);

        private Builder() {
            super(Repository.Type.TOURS);
        }

        private Builder(ToursRepositoryQuery query) {
            super(query);
            havingLabels.addAll(query.havingLabels);
            notHavingLabels.addAll(query.notHavingLabels);
            syncStates.addAll(query.syncStates);
        }

        public Builder havingLabel(Label label) {
            havingLabels.add(label);
            return this;
        }

        public Builder notHavingLabel(Label label) {
            notHavingLabels.add(label);
            return this;
        }

        /**
         * Calling with no arguments adds nothing; states from repeated calls accumulate.
         */
        public Builder syncStates(SyncObject.State... states) {
            syncStates.addAll(Arrays.asList(states));
            return this;
        }

        @Override
        public ToursRepositoryQuery build() {
            return new ToursRepositoryQuery(this);
        }
    }
}
