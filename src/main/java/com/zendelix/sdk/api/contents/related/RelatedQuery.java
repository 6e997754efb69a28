package com.zendelix.sdk.api.contents.related;

import com.zendelix.sdk.api.GetQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The content related to a content object: its comments, questions, reviews, tasks, condition
 * reports, or all of it, as a search
 * ({@code GET v2/search?related=<id>&relation=<types>&sortBy=<order>}).
 */
public class RelatedQuery extends GetQuery {

    /** Parameter of the id of the object the content relates to. */
    public static final String RELATED = "related";

    /** Parameter of the kinds of related content ({@link Type} raw values). */
    public static final String RELATION = "relation";

    /** Parameter of the order ({@link SortBy} raw value). */
    public static final String SORT_BY = "sortBy";

    /** The kinds of related content; the raw value is the API's name. */
    public enum Type {
        COMMENTS("comments"),
        CONDITIONS("conditions"),
        QUESTIONS("questions"),
        REVIEWS("reviews"),
        TASKS("tasks"),
        ALL_CONTENTS("all");

        public final String mRawValue;

        Type(String rawValue) {
            mRawValue = rawValue;
        }
    }

    /** The orders of related content. */
    public enum SortBy {
        /** Newest first. */
        CREATED_AT("createdAt");

        public final String mRawValue;

        SortBy(String rawValue) {
            mRawValue = rawValue;
        }
    }

    private RelatedQuery(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder extends GetQuery.Builder<RelatedQuery, Builder> {

        private Builder() {
        }

        @Override
        protected Builder self() {
            return this;
        }

        /** The id of the object the content relates to. */
        public Builder id(String id) {
            return value(RELATED, id);
        }

        /** One kind of related content. */
        public Builder type(Type type) {
            // A null type passes null on to value().
            return value(RELATION, type != null ? type.mRawValue : null);
        }

        /** Several kinds of related content. */
        public Builder types(Type... types) {
            // Null entries are dropped; the remaining raw values all go under relation.
            final List<String> rawValues = new ArrayList<>();

            // types must not be a null array: Arrays.asList needs the array itself.
            for (Type type : Arrays.asList(types)) {
                if (type != null) {
                    rawValues.add(type.mRawValue);
                }
            }

            return values(RELATION, rawValues);
        }

        public Builder sortBy(SortBy sortBy) {
            return value(SORT_BY, sortBy != null ? sortBy.mRawValue : null);
        }

        @Override
        public RelatedQuery build() {
            return new RelatedQuery(this);
        }
    }
}
