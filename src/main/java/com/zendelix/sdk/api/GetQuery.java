package com.zendelix.sdk.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import okhttp3.HttpUrl;

/**
 * A query sent as the query parameters of a GET request: named parameters, each with one or more
 * string values. Several values of a parameter are written comma-separated ({@code type=tour,poi});
 * a range is one value {@code <from>,<to>} where either end may be empty.
 */
public abstract class GetQuery {

    /** Separates the values of a parameter, and the ends of a range, in the URL. */
    public static final String SEPARATOR = ",";

    /**
     * Parameters are kept in the order they were first set, and each value list is unmodifiable.
     */
    private final Map<String, List<String>> values;
    private final Set<String> removedParameters;

    protected GetQuery(Builder<?, ?> builder) {
        // Copying the lists means later changes to the builder never reach a built query.
        final Map<String, List<String>> copy = new LinkedHashMap<>();

        for (Map.Entry<String, List<String>> entry : builder.values.entrySet()) {
            copy.put(entry.getKey(), Collections.unmodifiableList(new ArrayList<>(entry.getValue())));
        }

        values = Collections.unmodifiableMap(copy);
        removedParameters = Collections.unmodifiableSet(new LinkedHashSet<>(builder.removedParameters));
    }

    /**
     * @return the parameter's values joined by {@link #SEPARATOR}, or null when it is not set
     */
    public String getStringValue(String name) {
        final List<String> list = values.get(name);

        // E.g. ["tour", "poi"] gives "tour,poi".
        return list == null ? null : join(list);
    }

    /**
     * @return the parameter's values, or null when it is not set
     */
    public List<String> getStringValues(String name) {
        final List<String> list = values.get(name);

        // This returns a copy, so callers cannot change the query.
        return list == null ? null : new ArrayList<>(list);
    }

    /**
     * @return the two ends of a range parameter ({@code "<from>,<to>"}, an open end is ""), or null
     * when the parameter is not set or is no range
     */
    public Pair<String, String> getStringRange(String name) {
        // The values are joined first, so a parameter holding the two values ["1", "2"] also reads
        // as the range ("1", "2").
        final String value = getStringValue(name);

        if (value == null) {
            return null;
        }

        final int index = value.indexOf(SEPARATOR);

        // There must be exactly one separator: "100," gives ("100", ""), ",5" gives ("", "5"), and
        // "a,b,c" gives null.
        if (index < 0 || value.indexOf(SEPARATOR, index + 1) >= 0) {
            return null;
        }

        return new Pair<>(value.substring(0, index), value.substring(index + 1));
    }

    /**
     * The names of the parameters that were removed explicitly (set to null), e.g. a filter the user
     * cleared, so that a default value does not count as chosen again.
     */
    public Set<String> getRemovedParameters() {
        return removedParameters;
    }

    /**
     * Writes the parameters into the URL, replacing parameters of the same name.
     *
     * @return the given builder
     */
    public HttpUrl.Builder addQueryParameters(HttpUrl.Builder url) {
        for (Map.Entry<String, List<String>> entry : values.entrySet()) {
            // setQueryParameter replaces every existing value of that name. Parameters recorded as
            // removed are left in the URL as they were.
            url.setQueryParameter(entry.getKey(), join(entry.getValue()));
        }

        return url;
    }

    /** All parameters with their values, in the order they were set. */
    protected Map<String, List<String>> values() {
        return values;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        GetQuery other = (GetQuery) o;
        // Recorded removals count, so two queries with the same values differ when only one has a
        // removal. Subclasses never equal each other.
        return values.equals(other.values) && removedParameters.equals(other.removedParameters);
    }

    @Override
    public int hashCode() {
        return 31 * values.hashCode() + removedParameters.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + values;
    }

    private static String join(List<String> list) {
        return String.join(SEPARATOR, list);
    }

    /**
     * Collects the parameters of a query.
     *
     * @param <Q> the query built
     * @param <B> the concrete builder, returned by the setters
     */
    public abstract static class Builder<Q extends GetQuery, B extends Builder<Q, B>> {

        /**
         * Replacing a present parameter keeps its position; removing it and setting it again moves
         * it to the end.
         */
        private final Map<String, List<String>> values = new LinkedHashMap<>();
        private final Set<String> removedParameters = new LinkedHashSet<>();

        protected Builder() {
        }

        /** A builder holding the parameters of the given query. */
        protected Builder(GetQuery query) {
            for (Map.Entry<String, List<String>> entry : query.values.entrySet()) {
                // These are mutable copies, because addValue and removeValue change the lists in
                // place.
                values.put(entry.getKey(), new ArrayList<>(entry.getValue()));
            }

            removedParameters.addAll(query.removedParameters);
        }

        protected abstract B self();

        public abstract Q build();

        /** Sets the parameter to the one value; null removes the parameter. */
        protected B value(String name, String value) {
            // This leaves the recorded removals as they are either way; userValue keeps them in
            // step.
            if (value == null) {
                values.remove(name);
            } else {
                final List<String> list = new ArrayList<>();
                list.add(value);
                values.put(name, list);
            }

            return self();
        }

        /** Sets the parameter to the values (nulls left out); null or no values removes it. */
        protected B values(String name, Collection<String> newValues) {
            // Nulls and duplicates are dropped and order is kept: ["a", null, "a", "b"] gives
            // ["a", "b"].
            final List<String> list = new ArrayList<>();

            if (newValues != null) {
                for (String value : newValues) {
                    if (value != null && !list.contains(value)) {
                        list.add(value);
                    }
                }
            }

            if (list.isEmpty()) {
                values.remove(name);
            } else {
                values.put(name, list);
            }

            return self();
        }

        /** Adds a value to the parameter unless it has it already. */
        protected B addValue(String name, String value) {
            // A null value changes nothing, not even the recorded removals.
            if (value != null) {
                List<String> list = values.get(name);

                if (list == null) {
                    list = new ArrayList<>();
                    values.put(name, list);
                }

                if (!list.contains(value)) {
                    list.add(value);
                }

                // Adding a value makes the parameter count as chosen again.
                removedParameters.remove(name);
            }

            return self();
        }

        /**
         * Removes the values that equal the value, or with {@code prefix} true start with it; a
         * parameter left without values is removed and recorded as removed.
         */
        protected B removeValue(String name, String value, boolean prefix) {
            final List<String> list = values.get(name);

            if (list != null && value != null) {
                // The loop walks backwards so that removing an element does not shift the ones
                // still to be checked.
                for (int i = list.size() - 1; i >= 0; i--) {
                    // With prefix, "tour" removes both "tour" and "tour-a".
                    if (prefix ? list.get(i).startsWith(value) : list.get(i).equals(value)) {
                        list.remove(i);
                    }
                }

                // Only a parameter emptied here is recorded as removed. One that is missing, or
                // where nothing matched, stays as it was.
                if (list.isEmpty()) {
                    userValue(name, null);
                }
            }

            return self();
        }

        /**
         * Sets a parameter as a user or a configuration chose it: null removes it and records it
         * as removed (see {@link GetQuery#getRemovedParameters()}).
         */
        protected B userValue(String name, String value) {
            // The removal is recorded before value() either sets or drops the parameter.
            if (value == null) {
                removedParameters.add(name);
            } else {
                removedParameters.remove(name);
            }

            return value(name, value);
        }
    }
}
