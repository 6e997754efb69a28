package com.zendelix.sdk.api.filter;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A search filter: named parameter values (the text query under {@code q}). Only what repository
 * queries carry and read; the filter module's own version of this class supersedes it.
 */
public class FilterQueryX {

    private static final String PARAMETER_QUERY = "q";

    private final Map<String, String> parameters;

    private FilterQueryX(Map<String, String> parameters) {
        this.parameters = Collections.unmodifiableMap(new LinkedHashMap<>(parameters));
    }

    public static Builder builder() {
        return new Builder(Collections.<String, String>emptyMap());
    }

    public Builder newBuilder() {
        return new Builder(parameters);
    }

    /** The text query, or null. */
    public String getQuery() {
        return parameters.get(PARAMETER_QUERY);
    }

    /** The value of a parameter, or null when it is not set. */
    public String getStringValue(String name) {
        return parameters.get(name);
    }

    public static class Builder {

        private final Map<String, String> parameters;

        private Builder(Map<String, String> parameters) {
            this.parameters = new LinkedHashMap<>(parameters);
        }

        /** Sets a parameter; a null value removes it. */
        public Builder set(String name, String value) {
            if (value == null) {
                parameters.remove(name);
            } else {
                parameters.put(name, value);
            }
            return this;
        }

        public Builder query(String query) {
            return set(PARAMETER_QUERY, query);
        }

        public FilterQueryX build() {
            return new FilterQueryX(parameters);
        }
    }
}
