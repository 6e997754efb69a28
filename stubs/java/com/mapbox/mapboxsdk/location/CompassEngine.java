/*
 * Stand-in for the Mapbox Maps SDK (`com.mapbox.mapboxsdk`): where the location component reads the
 * device heading from; the app hands in its own engine, or none.
 */
package com.mapbox.mapboxsdk.location;

public interface CompassEngine {

    void addCompassListener(CompassListener compassListener);

    void removeCompassListener(CompassListener compassListener);

    float getLastHeading();

    int getLastAccuracySensorStatus();
}
