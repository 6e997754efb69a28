package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Locale;

/**
 * An icon that waypoints can show (JSON via ObjectMappers). Its fields come with the content model.
 */
public class WaypointIcon {

    /** The names of waypoint icons; in JSON and map symbols a name is written as its raw value. */
    public enum Name {
        FLAG;

        @JsonValue
        public final String mRawValue;

        Name() {
            mRawValue = name().toLowerCase(Locale.ROOT);
        }
    }
}
