/*
 * Stand-in for the Mapbox Maps SDK (`com.mapbox.mapboxsdk`): told of each new heading of a
 * compass engine.
 */
package com.mapbox.mapboxsdk.location;

public interface CompassListener {

    void onCompassChanged(float userHeading);

    void onCompassAccuracyChange(int compassStatus);
}
