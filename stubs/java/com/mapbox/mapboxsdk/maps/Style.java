/*
 * Stand-in for the Mapbox Maps SDK (`com.mapbox.mapboxsdk`): the map's style, given by URI or JSON.
 * The stand-in reads neither (no layers, no tiles): a set style counts as loaded.
 */
package com.mapbox.mapboxsdk.maps;

public class Style {

    private final Builder builder;
    private boolean fullyLoaded;

    Style(Builder builder) {
        this.builder = builder;
    }

    public String getUri() {
        return builder.styleUri;
    }

    public String getJson() {
        return builder.styleJson;
    }

    public boolean isFullyLoaded() {
        return fullyLoaded;
    }

    void onDidFinishLoadingStyle() {
        fullyLoaded = true;
    }

    void clear() {
        fullyLoaded = false;
    }

    public static class Builder {
        private String styleUri;
        private String styleJson;

        public Builder fromUri(String uri) {
            this.styleUri = uri;
            return this;
        }

        public Builder fromJson(String styleJson) {
            this.styleJson = styleJson;
            return this;
        }
    }
}
