/*
 * Stand-in for the Mapbox Maps SDK (`com.mapbox.mapboxsdk`): where the location component reads the
 * device heading from. The app only sets none.
 */
package com.mapbox.mapboxsdk.location;

public interface CompassEngine {
}
