package com.zendelix.sdk.objects.project.map;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.ArrayList;
import java.util.List;

/**
 * A layer that can be shown on top of a base map (JSON via ObjectMappers): either drawn by the app
 * itself ({@link Type#PROGRAMMATIC}) or from raster sources.
 */
public class BaseMapOverlay {

    /** The overlays; the raw value is the name style URLs and offline maps use. */
    public enum Name {
        WEBCAM("webcam"),
        IMAGES("images"),
        ALERTS("alerts"),
        AVALANCHE_INFO("avalanche_info"),
        BUDDY_BEACON("buddy_beacon");

        /**
         * Jackson reads and writes the overlay by this raw value, so the JSON carries
         * "buddy_beacon", not "BUDDY_BEACON".
         */
        @JsonValue
        public final String mRawValue;

        Name(String rawValue) {
            mRawValue = rawValue;
        }
    }

    /** How an overlay is drawn. */
    public enum Type {
        PROGRAMMATIC
    }

    private Name overlayName;
    private Type overlayType;
    /**
     * Starts empty when the JSON has no raster sources, as for programmatic overlays.
     */
    private List<MapRasterConfiguration> raster = new ArrayList<>();
    private List<AttributionEntry> attributions = new ArrayList<>();
    private boolean availableForOffline;

    private BaseMapOverlay() {
    }

    public Name getOverlayName() {
        return overlayName;
    }

    public Type getOverlayType() {
        return overlayType;
    }

    public List<MapRasterConfiguration> getRaster() {
        return raster;
    }

    public List<AttributionEntry> getAttributions() {
        return attributions;
    }

    public boolean isAvailableForOffline() {
        return availableForOffline;
    }
}
