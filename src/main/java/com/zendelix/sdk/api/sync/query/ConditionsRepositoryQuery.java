/*
 * Builds a query fixed to the conditions repository; beyond the type, it carries only the filter
 * from the inherited builder.
 */
package com.zendelix.sdk.api.sync.query;

import com.zendelix.sdk.api.sync.Repository;

/**
 * A query of the user's current-condition reports.
 */
public class ConditionsRepositoryQuery extends RepositoryQuery {

    private ConditionsRepositoryQuery(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder extends RepositoryQuery.Builder {

        private Builder() {
            // Fixing the type here ties every built query to one repository.
            super(Repository.Type.CONDITIONS);
        }

        @Override
        public ConditionsRepositoryQuery build() {
            return new ConditionsRepositoryQuery(this);
        }
    }
}
