/*
 * Stand-in for Mapbox telemetry (`com.mapbox.android.telemetry`): the switch that turns it off.
 */
package com.mapbox.android.telemetry;

public final class TelemetryEnabler {

    public enum State {
        ENABLED, DISABLED
    }

    private static State state = State.ENABLED;

    private TelemetryEnabler() {
    }

    public static State updateTelemetryState(State telemetryState) {
        state = telemetryState;
        return state;
    }
}
