/*
 * Stand-in for the Mapbox Maps SDK (`com.mapbox.mapboxsdk`): what an offline region covers.
 */
package com.mapbox.mapboxsdk.offline;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public interface OfflineRegionDefinition {

    LatLngBounds getBounds();
}
