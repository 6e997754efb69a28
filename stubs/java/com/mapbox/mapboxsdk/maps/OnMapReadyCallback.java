/*
 * Stand-in for the Mapbox Maps SDK (`com.mapbox.mapboxsdk`): called once a MapView's map is ready.
 */
package com.mapbox.mapboxsdk.maps;

public interface OnMapReadyCallback {

    void onMapReady(MapboxMap mapboxMap);
}
