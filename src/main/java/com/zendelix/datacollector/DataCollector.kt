package com.zendelix.datacollector

import android.location.Location
import kotlin.math.max
import kotlin.math.min

/**
 * Records a track from location fixes and keeps its figures ([DataCollectorBundle]). Recording
 * runs between [start] and [stop] and can be paused; while paused no fix is recorded. A fix is
 * recorded when it is accurate enough (unless accuracy is not checked) and at least the config's
 * minimum distance away from the last recorded one; every fix while started is kept as an original
 * location. Times are given by the caller as a monotonic clock in milliseconds.
 */
class DataCollector(
    private val config: RouteCourseConfig,
    private val checkAccuracy: Boolean = true
) {

    /**
     * STOPPED is the initial state, and it keeps the last recording's figures until the next
     * start.
     */
    enum class CollectorState { STARTED, STOPPED, PAUSED }

    /** Told of the recording's state, figures and locations. */
    interface CollectorListener {
        fun onStateChanged(previous: CollectorState, current: CollectorState)

        /** The current figures, about once per update interval while started or paused. */
        fun onDataUpdated(data: DataCollectorBundle)

        /** All locations recorded since the start, after a new one was recorded. */
        fun onLocationsUpdated(locations: List<Location>)

        fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean)

        /** The speed fell below or rose above the low-speed threshold. */
        fun onTrackingThresholdCrossed(isLowSpeed: Boolean)
    }

    /** What recording a fix changed. */
    class FixResult(val recorded: Boolean, val lowSpeedChanged: Boolean)

    var state: CollectorState = CollectorState.STOPPED
        private set

    private var figures = DataCollectorBundle()
    private val locations = ArrayList<Location>()
    private val originals = ArrayList<Location>()

    /**
     * The tracked and paused time of spans already closed. The open span runs from resumedAt or
     * pausedAt and is added on pause, stop or snapshot.
     */
    private var trackedBase = 0L
    private var pausedBase = 0L
    private var resumedAt = 0L
    private var pausedAt = 0L
    private var hasAltitude = false
    private var altitudeReference: Double? = null
    private var lastFix: Location? = null
    /**
     * When true, the next recorded fix does not connect to the last recorded location, so no
     * distance is added across a gap.
     */
    private var afterPause = false

    /** Starts a new recording when stopped, resumes a paused one. False if already started. */
    fun start(now: Long): Boolean {
        when (state) {
            CollectorState.STARTED -> return false
            CollectorState.STOPPED -> reset()
            CollectorState.PAUSED -> {
                // Closes the pause span. lastFix and the altitude reference are cleared so that
                // speed, bearing and ascent are not computed across the pause.
                pausedBase += now - pausedAt
                figures.pausedSinceMilliseconds = 0L
                // the way between pausing and resuming is not part of the track
                afterPause = true
                altitudeReference = null
                lastFix = null
            }
        }
        resumedAt = now
        state = CollectorState.STARTED
        return true
    }

    /** Pauses a started recording. False if not started. */
    fun pause(now: Long): Boolean {
        if (state != CollectorState.STARTED) {
            return false
        }
        trackedBase += now - resumedAt
        pausedAt = now
        state = CollectorState.PAUSED
        return true
    }

    /** Ends the recording; its figures and locations stay until the next start. False if stopped. */
    fun stop(now: Long): Boolean {
        when (state) {
            CollectorState.STOPPED -> return false
            // Closes whichever span is open, so the tracked and paused totals stay final while
            // stopped.
            CollectorState.STARTED -> trackedBase += now - resumedAt
            CollectorState.PAUSED -> pausedBase += now - pausedAt
        }
        figures.pausedSinceMilliseconds = 0L
        state = CollectorState.STOPPED
        return true
    }

    /**
     * Continues a recording from saved figures and locations in the given state; a paused
     * recording's pause starts now.
     */
    fun recover(bundle: DataCollectorBundle, recordedLocations: List<Location>, recoveredState: CollectorState, now: Long) {
        figures = DataCollectorBundle(bundle)
        locations.clear()
        locations.addAll(recordedLocations)
        originals.clear()
        originals.addAll(recordedLocations)
        trackedBase = bundle.trackedMilliseconds
        pausedBase = bundle.pausedMilliseconds
        // Both span starts are now, so time between saving and recovering counts neither as
        // tracked nor as paused.
        resumedAt = now
        pausedAt = now
        hasAltitude = recordedLocations.any { it.hasAltitude() }
        // Ascent and descent continue from the last saved altitude rather than from the first new
        // one.
        altitudeReference = recordedLocations.lastOrNull { it.hasAltitude() }?.altitude
        lastFix = null
        // The first new fix starts a fresh segment instead of joining the last saved location.
        afterPause = recordedLocations.isNotEmpty()
        state = recoveredState
    }

    /**
     * Takes a fix while started: an accurate fix updates the current figures (speed, position,
     * fix quality ...); it is recorded, adding to distance, times and altitudes, when it lies at
     * least the minimum distance from the last recorded location.
     */
    fun addLocation(location: Location): FixResult {
        if (state != CollectorState.STARTED) {
            return FixResult(recorded = false, lowSpeedChanged = false)
        }
        // Added before the accuracy check, so inaccurate fixes are kept here too.
        originals.add(location)
        // A fix without any accuracy passes this check.
        if (checkAccuracy && location.hasAccuracy() && location.accuracy > config.maxAccuracy) {
            return FixResult(recorded = false, lowSpeedChanged = false)
        }

        val lastFix = this.lastFix
        this.lastFix = location
        // Measured from the last accurate fix, which is not necessarily the last recorded one.
        val fixSeconds = if (lastFix != null) (location.time - lastFix.time) / 1000.0 else 0.0
        val speed = when {
            location.hasSpeed() -> location.speed.toDouble()
            // Used when the fix has no speed: 10 m in 2 s gives 5 m/s.
            lastFix != null && fixSeconds > 0 -> lastFix.distanceTo(location) / fixSeconds
            else -> 0.0
        }
        // Must run before currentSpeed is overwritten, since it uses the previous speed.
        figures.acceleration = if (fixSeconds > 0) (speed - figures.currentSpeed) / fixSeconds else 0.0
        figures.currentSpeed = speed
        figures.maxSpeed = max(figures.maxSpeed, speed)
        figures.metersPerMinute = speed * 60
        figures.minutesPerMeter = pace(speed)
        figures.bearing = when {
            location.hasBearing() -> location.bearing
            // bearingTo gives -180..180; shifting it maps this to 0..360, so -90 becomes 270.
            lastFix != null -> (lastFix.bearingTo(location) + 360f) % 360f
            else -> figures.bearing
        }
        figures.gpsAccuracy = if (location.hasAccuracy()) location.accuracy else 0f
        figures.gpsSignalStrength = signalStrength(location)
        figures.latitude = location.latitude
        figures.longitude = location.longitude
        val lowSpeed = speed < config.lowSpeedThreshold
        // The first fix after a start or pause never reports a change.
        val lowSpeedChanged = lastFix != null && lowSpeed != figures.isLowSpeed
        figures.isLowSpeed = lowSpeed

        val previous = if (afterPause) null else locations.lastOrNull()
        afterPause = false
        val distance = previous?.distanceTo(location)?.toDouble() ?: 0.0
        // The distance is measured from the last recorded location, so slow drift is recorded once
        // it adds up to the minimum distance.
        if (previous != null && distance < config.minDistance) {
            return FixResult(recorded = false, lowSpeedChanged = lowSpeedChanged)
        }
        locations.add(location)

        val seconds = if (previous != null) (location.time - previous.time) / 1000.0 else 0.0
        figures.totalDistance += distance
        // Slow segments add to the total distance only, never to the moved figures.
        if (previous != null && seconds > 0 && speed >= config.lowSpeedThreshold) {
            figures.movedDistance += distance
            figures.movedMilliseconds += location.time - previous.time
        }
        if (location.hasAltitude()) {
            recordAltitude(location.altitude, previous, seconds)
        }
        return FixResult(recorded = true, lowSpeedChanged = lowSpeedChanged)
    }

    private fun recordAltitude(altitude: Double, previous: Location?, seconds: Double) {
        // The first altitude sets both min and max, because the bundle's 0 cannot tell "none" from
        // sea level.
        if (!hasAltitude) {
            figures.minAltitude = altitude
            figures.maxAltitude = altitude
            hasAltitude = true
        } else {
            figures.minAltitude = min(figures.minAltitude, altitude)
            figures.maxAltitude = max(figures.maxAltitude, altitude)
        }
        // The climb rate is measured against the previous recorded location, and is 0 if that
        // location has no altitude.
        figures.climbRate = if (previous != null && previous.hasAltitude() && seconds > 0) {
            (altitude - previous.altitude) / seconds
        } else {
            0.0
        }
        figures.currentAltitude = altitude

        // Ascent and descent grow only once the altitude has moved by the threshold from the last
        // counted altitude, so GPS noise around one height counts nothing.
        val reference = altitudeReference
        if (reference == null) {
            altitudeReference = altitude
        } else if (altitude - reference >= config.altitudeThreshold) {
            figures.totalAscent += altitude - reference
            altitudeReference = altitude
        } else if (reference - altitude >= config.altitudeThreshold) {
            figures.totalDescent += reference - altitude
            altitudeReference = altitude
        }
    }

    /** The figures now, as a copy. */
    fun snapshot(now: Long): DataCollectorBundle {
        val bundle = DataCollectorBundle(figures)
        // Includes the span that is still open.
        val tracked = trackedBase + if (state == CollectorState.STARTED) now - resumedAt else 0L
        bundle.trackedMilliseconds = tracked
        bundle.pausedMilliseconds = pausedBase + if (state == CollectorState.PAUSED) now - pausedAt else 0L
        bundle.pausedSinceMilliseconds = if (state == CollectorState.PAUSED) now - pausedAt else 0L
        // Example: 1200 m moved in 400 000 ms gives 3 m/s, which is 180 m/min and a pace of 1/180
        // min/m.
        bundle.averageSpeed = if (bundle.movedMilliseconds > 0) bundle.movedDistance / (bundle.movedMilliseconds / 1000.0) else 0.0
        // Standing time counts here, so this is never above the moving average for the same
        // distance.
        bundle.totalAverageSpeed = if (tracked > 0) bundle.totalDistance / (tracked / 1000.0) else 0.0
        bundle.averageMetersPerMinute = bundle.averageSpeed * 60
        bundle.averageMinutesPerMeter = pace(bundle.averageSpeed)
        return bundle
    }

    /** The recorded locations since the start, as a copy. */
    fun latestLocations(): List<Location> = ArrayList(locations)

    /** Every fix received while started, recorded or not, as a copy. */
    fun originalLocations(): List<Location> = ArrayList(originals)

    private fun reset() {
        figures = DataCollectorBundle()
        locations.clear()
        originals.clear()
        trackedBase = 0L
        pausedBase = 0L
        hasAltitude = false
        altitudeReference = null
        lastFix = null
        afterPause = false
    }

    companion object {

        /** Minutes per meter at a speed in m/s, 0 when standing. */
        private fun pace(speed: Double): Double = if (speed > 0) 1.0 / (speed * 60) else 0.0

        /** 4 within 5 m, 3 within 10 m, 2 within 25 m, 1 within 50 m, else (or without accuracy) 0. */
        @JvmStatic
        fun signalStrength(location: Location): Int {
            if (!location.hasAccuracy()) {
                return 0
            }
            val accuracy = location.accuracy
            return when {
                // Limits are inclusive: 5.0 m gives 4, 5.1 m gives 3.
                accuracy <= 5f -> 4
                accuracy <= 10f -> 3
                accuracy <= 25f -> 2
                accuracy <= 50f -> 1
                else -> 0
            }
        }
    }
}
