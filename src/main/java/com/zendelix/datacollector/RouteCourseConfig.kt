package com.zendelix.datacollector

/**
 * The thresholds of a recording and of following a route. Distances in meters, speeds in m/s,
 * times in milliseconds.
 */
class RouteCourseConfig {

    /** Below this speed the user counts as standing (1.8 km/h). */
    val lowSpeedThreshold: Double = 0.5

    /** A fix closer than this to the last recorded one is not recorded. */
    val minDistance: Double = 2.0

    /** A fix with a larger accuracy radius is not recorded (outside simulation mode). */
    val maxAccuracy: Float = 50f

    /** Altitude changes smaller than this count as noise for ascent and descent. */
    val altitudeThreshold: Double = 5.0

    /** Without a fix for this long while recording, the GPS signal counts as missing. */
    val gpsTimeout: Long = 15_000L

    /** The interval of location updates, and of the figures' updates. */
    val updateInterval: Long = 1_000L

    /** The interval of location updates in eco mode. */
    val ecoUpdateInterval: Long = 5_000L

    /** Within this distance of the route the user counts as on it. */
    val onRouteTolerance: Double = 30.0

    /** Within this distance of the route's end, on the route, the destination is reached. */
    val destinationRadius: Double = 20.0

    /** Moving back along the route by more than this counts as the wrong direction. */
    val wrongDirectionTolerance: Double = 15.0
}
