/*
 * Builds a query fixed to the buddy beacon repository; beyond the type, the only setting is the
 * inherited filter.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

/**
 * A query of the user's buddy beacon contacts.
 */
public class BuddyBeaconRepositoryQuery extends RepositoryQuery {

    private BuddyBeaconRepositoryQuery(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder extends RepositoryQuery.Builder {

        private Builder() {
            // The type is set once here, and the base builder keeps it final.
            super(Repository.Type.BUDDY_BEACON);
        }

        @Override
        public BuddyBeaconRepositoryQuery build() {
            return new BuddyBeaconRepositoryQuery(this);
        }
    }
}
