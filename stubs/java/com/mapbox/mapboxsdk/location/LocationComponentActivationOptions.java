/*
 * Stand-in for the Mapbox Maps SDK (`com.mapbox.mapboxsdk`): what the location component is
 * activated with: the loaded style, its options, and whether the SDK's own location engine feeds
 * it (the stand-in has none: locations come through forceLocationUpdate).
 */
package com.mapbox.mapboxsdk.location;

import android.content.Context;

import com.mapbox.mapboxsdk.maps.Style;

public class LocationComponentActivationOptions {

    private final Context context;
    private final Style style;
    private final boolean useDefaultLocationEngine;
    private final LocationComponentOptions locationComponentOptions;

    private LocationComponentActivationOptions(Builder builder) {
        context = builder.context;
        style = builder.style;
        useDefaultLocationEngine = builder.useDefaultLocationEngine;
        locationComponentOptions = builder.locationComponentOptions;
    }

    public static Builder builder(Context context, Style style) {
        return new Builder(context, style);
    }

    public Context context() {
        return context;
    }

    public Style style() {
        return style;
    }

    public boolean useDefaultLocationEngine() {
        return useDefaultLocationEngine;
    }

    public LocationComponentOptions locationComponentOptions() {
        return locationComponentOptions;
    }

    public static class Builder {
        private final Context context;
        private final Style style;
        private boolean useDefaultLocationEngine = true;
        private LocationComponentOptions locationComponentOptions;

        Builder(Context context, Style style) {
            this.context = context;
            this.style = style;
        }

        public Builder useDefaultLocationEngine(boolean useDefaultLocationEngine) {
            this.useDefaultLocationEngine = useDefaultLocationEngine;
            return this;
        }

        public Builder locationComponentOptions(LocationComponentOptions options) {
            this.locationComponentOptions = options;
            return this;
        }

        public LocationComponentActivationOptions build() {
            if (style == null || !style.isFullyLoaded()) {
                throw new IllegalArgumentException("Style in LocationComponentActivationOptions isn't fully loaded.");
            }
            return new LocationComponentActivationOptions(this);
        }
    }
}
