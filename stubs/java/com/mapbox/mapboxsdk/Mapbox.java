/*
 * Stand-in for the Mapbox Maps SDK (`com.mapbox.mapboxsdk`): the real one renders through a native
 * library that cannot load on the JVM. Only the members the app calls, under their real names.
 */
package com.mapbox.mapboxsdk;

import android.content.Context;

import com.mapbox.mapboxsdk.maps.TelemetryDefinition;

public final class Mapbox {

    private static Mapbox instance;

    private final Context context;
    private final String accessToken;
    private final TelemetryDefinition telemetry = new TelemetryDefinition() {
        private boolean debugLoggingEnabled;

        @Override
        public void setDebugLoggingEnabled(boolean debugLoggingEnabled) {
            this.debugLoggingEnabled = debugLoggingEnabled;
        }
    };

    private Mapbox(Context context, String accessToken) {
        this.context = context;
        this.accessToken = accessToken;
    }

    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        if (instance == null) {
            instance = new Mapbox(context.getApplicationContext(), accessToken);
        }
        return instance;
    }

    /** True or false overrides the device's connectivity for the map's requests; null lifts that. */
    private static Boolean connected;

    public static synchronized void setConnected(Boolean connected) {
        Mapbox.connected = connected;
    }

    public static synchronized Boolean isConnected() {
        // Null gives true here; the SDK asks the device's connectivity instead.
        return connected != null ? connected : Boolean.TRUE;
    }

    /** Null until getInstance has been called, as in the real SDK. */
    public static TelemetryDefinition getTelemetry() {
        return instance != null ? instance.telemetry : null;
    }
}
