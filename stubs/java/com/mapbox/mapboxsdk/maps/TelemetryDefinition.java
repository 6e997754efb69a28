/*
 * Stand-in for the Mapbox Maps SDK (`com.mapbox.mapboxsdk`): the telemetry handle that
 * Mapbox.getTelemetry returns.
 */
package com.mapbox.mapboxsdk.maps;

public interface TelemetryDefinition {

    void setDebugLoggingEnabled(boolean debugLoggingEnabled);
}
