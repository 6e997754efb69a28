/*
 * Keeps the whole suggestion query in the inherited GetQuery parameter map: the text goes under
 * the query key and each wanted kind's enum name under the type key. Jackson serializes a query as
 * that same map through parameters(). It rebuilds one with fromParameters, which feeds every entry
 * back into a builder, so keys these setters never write are carried over too. newBuilder copies
 * an existing query so it can be changed.
 */
package com.zendelix.sdk.api.search;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.zendelix.sdk.api.GetQuery;
import com.zendelix.sdk.api.filter.FilterQuery;
import com.zendelix.sdk.objects.search.Suggestion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Type-ahead suggestions for a text, limited to some kinds of suggestions
 * ({@code GET v2/suggest?q=<text>&type=<Suggestion.Type names>}). In JSON it is its parameters.
 */
public class SuggestQuery extends GetQuery {

    /**
     * These names are shared with FilterQuery, so a suggestion query and a filter query write the
     * text and the types under identical keys.
     */
    private static final String QUERY = FilterQuery.ParameterName.QUERY.mRawValue;
    private static final String TYPE = FilterQuery.ParameterName.TYPE.mRawValue;

    private SuggestQuery(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    static SuggestQuery fromParameters(Map<String, List<String>> parameters) {
        return new Builder(parameters).build();
    }

    @JsonValue
    Map<String, List<String>> parameters() {
        return values();
    }

    public static class Builder extends GetQuery.Builder<SuggestQuery, Builder> {

        private Builder() {
        }

        private Builder(SuggestQuery query) {
            super(query);
        }

        /**
         * Each entry is copied whole with values, so a key holding several values, such as type
         * with two kinds, keeps all of them.
         */
        private Builder(Map<String, List<String>> parameters) {
            for (Map.Entry<String, List<String>> entry : parameters.entrySet()) {
                values(entry.getKey(), entry.getValue());
            }
        }

        @Override
        protected Builder self() {
            return this;
        }

        /** The text to suggest for; null or "" removes it. */
        public Builder query(String query) {
            // An empty text is passed on as null, exactly like no text at all.
            return value(QUERY, query == null || query.isEmpty() ? null : query);
        }

        /** Suggests one kind only. */
        public Builder type(Suggestion.Type type) {
            // Writes the same key as types, using the enum's name() rather than a raw value.
            return value(TYPE, type != null ? type.name() : null);
        }

        /** Suggests these kinds only; null or none suggests all kinds. */
        public Builder types(Collection<Suggestion.Type> types) {
            // Null entries are skipped, so [POI, null] yields ["POI"], while a null or empty
            // collection leaves names empty.
            final List<String> names = new ArrayList<>();

            if (types != null) {
                for (Suggestion.Type type : types) {
                    if (type != null) {
                        names.add(type.name());
                    }
                }
            }

            return values(TYPE, names);
        }

        @Override
        public SuggestQuery build() {
            return new SuggestQuery(this);
        }
    }
}
