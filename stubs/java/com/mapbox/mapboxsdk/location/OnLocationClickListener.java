/*
 * Stand-in for the Mapbox Maps SDK (`com.mapbox.mapboxsdk`): a tap on the shown location.
 */
package com.mapbox.mapboxsdk.location;

public interface OnLocationClickListener {
    void onLocationComponentClick();
}
