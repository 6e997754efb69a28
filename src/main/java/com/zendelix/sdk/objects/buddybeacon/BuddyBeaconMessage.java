package com.zendelix.sdk.objects.buddybeacon;

import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.geojson.GeoJson;

/**
 * The latest message of a buddy beacon (JSON via ObjectMappers): where the buddy was, how fast, the
 * battery level, how long ago it was sent, when the next is expected, and who sent it.
 */
public class BuddyBeaconMessage {

    private ApiLocation point;
    /**
     * Boxed types, so a value the JSON leaves out reads as null rather than 0.
     */
    private Double speed;
    private Integer batteryPercent;
    /**
     * Null means unknown and is not the same as 0, which means just sent.
     */
    private Integer secondsAgo;
    /**
     * Kept as the raw string; it is never parsed here.
     */
    private String expectNextDateTime;
    private Buddy buddy;
    private GeoJson geoJson;

    private BuddyBeaconMessage() {
    }

    /** May be null. */
    public ApiLocation getPoint() {
        return point;
    }

    /** Meters per second, or null. */
    public Double getSpeed() {
        return speed;
    }

    /** May be null. */
    public Integer getBatteryPercent() {
        return batteryPercent;
    }

    /** The age of the message in seconds, or null. */
    public Integer getSecondsAgo() {
        return secondsAgo;
    }

    /** When the next message is expected (ISO 8601), or null. */
    public String getExpectNextDateTime() {
        return expectNextDateTime;
    }

    /** May be null. */
    public Buddy getBuddy() {
        return buddy;
    }

    /** The way the buddy has gone so far, or null. */
    public GeoJson getGeoJson() {
        return geoJson;
    }
}
