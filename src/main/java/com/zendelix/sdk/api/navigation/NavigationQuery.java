package com.zendelix.sdk.api.navigation;

import com.zendelix.sdk.api.GetQuery;
import com.zendelix.sdk.api.filter.FilterQuery;
import com.zendelix.sdk.modules.RoutingModule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * How a route is prepared for navigation ({@code v2/navigation/geojson}): the map data to route on,
 * the routing profile and speed, whether the geometry is kept as it is instead of being snapped to
 * the way network, and the language and units of the instructions.
 */
public class NavigationQuery extends GetQuery {

    /**
     * These are the query parameter names in v2/navigation/geojson URLs.
     */
    public static final String SOURCES = "sources";
    public static final String PROFILE = "profile";
    public static final String SPEED = "speed";
    public static final String SKIP_SNAP_TO_NETWORK = "skipSnapToNetwork";
    public static final String FALLBACK_LANGUAGE = "fallbackLanguage";
    public static final String QUANTITY_FORMAT = "quantityFormat";

    private NavigationQuery(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static class Builder extends GetQuery.Builder<NavigationQuery, Builder> {

        private Builder() {
        }

        private Builder(NavigationQuery query) {
            super(query);
        }

        @Override
        protected Builder self() {
            return this;
        }

        /** The map data sources to route on; null or none lets the server choose. */
        public Builder sources(Collection<RoutingModule.RoutingSource> sources) {
            // Both null and an empty collection reach values as an empty list, so the two cases
            // are treated alike.
            final List<String> names = new ArrayList<>();

            if (sources != null) {
                for (RoutingModule.RoutingSource source : sources) {
                    names.add(source.getName());
                }
            }

            return values(SOURCES, names);
        }

        /** The routing profile; null for the server's default. */
        public Builder profile(String profile) {
            return value(PROFILE, profile);
        }

        /** The speed in km/h; null for the profile's default. */
        public Builder speed(Double speed) {
            // String.valueOf writes e.g. "4.5" or "5.0", never a locale decimal comma.
            return value(SPEED, speed != null ? String.valueOf(speed) : null);
        }

        public Builder skipSnapToNetwork(boolean skipSnapToNetwork) {
            // Always sent as "true" or "false"; this method cannot leave the parameter out.
            return value(SKIP_SNAP_TO_NETWORK, String.valueOf(skipSnapToNetwork));
        }

        /** The language of the instructions when the content language has none. */
        public Builder fallbackLanguageCode(String languageCode) {
            return value(FALLBACK_LANGUAGE, languageCode);
        }

        public Builder quantityFormat(FilterQuery.QuantityFormat quantityFormat) {
            // Sent as "metric" or "imperial"; null removes it.
            return value(QUANTITY_FORMAT, quantityFormat != null ? quantityFormat.mRawValue : null);
        }

        @Override
        public NavigationQuery build() {
            return new NavigationQuery(this);
        }
    }
}
