package com.zendelix.sdk.api.community.query.content;

import com.zendelix.sdk.api.GetQuery;
import com.zendelix.sdk.api.filter.FilterQuery;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * The content of one type that a user or an organization has made, as a search
 * ({@code GET v2/search?type=<type>&user=<id>} or {@code &organization=<id>}). Each subclass is one
 * content type.
 */
public abstract class ContentQuery extends GetQuery {

    /** Parameter of the id of the user who made the content. */
    public static final String USER = "user";

    /** Parameter of the id of the organization the content belongs to. */
    public static final String ORGANIZATION = "organization";

    protected ContentQuery(Builder<?> builder) {
        super(builder);
    }

    /**
     * @param <Q> the content query built
     */
    public abstract static class Builder<Q extends ContentQuery> extends GetQuery.Builder<Q, Builder<Q>> {

        /**
         * The type is fixed at construction by each subclass's builder. A caller adds only the
         * owner: a user, an organization, or both.
         */
        protected Builder(OoiType type) {
            value(FilterQuery.ParameterName.TYPE.mRawValue, type.mRawValue);
        }

        @Override
        protected Builder<Q> self() {
            return this;
        }

        /**
         * Sets the user parameter to the id.
         */
        public Builder<Q> userId(String userId) {
            return value(USER, userId);
        }

        /**
         * Sets the organization parameter to the id.
         */
        public Builder<Q> organizationId(String organizationId) {
            return value(ORGANIZATION, organizationId);
        }
    }
}
