package com.zendelix.datacollector;

/**
 * The figures of a recording at one moment: distances, altitudes, speeds, times and the latest
 * position and fix quality. Distances and altitudes are in meters, speeds in m/s, times in
 * milliseconds.
 */
public class DataCollectorBundle {
    private double totalDistance;
    private double movedDistance;
    private double totalAscent;
    private double totalDescent;
    private double minAltitude;
    private double maxAltitude;
    private double currentAltitude;
    private double currentSpeed;
    private double maxSpeed;
    private double averageSpeed;
    private double totalAverageSpeed;
    private double acceleration;
    private double metersPerMinute;
    private double minutesPerMeter;
    private double averageMetersPerMinute;
    private double averageMinutesPerMeter;
    private double climbRate;
    private float bearing;
    private long trackedMilliseconds;
    private long movedMilliseconds;
    private long pausedMilliseconds;
    private long pausedSinceMilliseconds;
    private float gpsAccuracy;
    private int gpsSignalStrength;
    private double latitude;
    private double longitude;
    private boolean lowSpeed;

    /**
     * Everything starts at 0, including altitudes and position, so 0 alone does not mean "no
     * data".
     */
    public DataCollectorBundle() {
    }

    /** A copy of the bundle. */
    public DataCollectorBundle(DataCollectorBundle other) {
        totalDistance = other.totalDistance;
        movedDistance = other.movedDistance;
        totalAscent = other.totalAscent;
        totalDescent = other.totalDescent;
        minAltitude = other.minAltitude;
        maxAltitude = other.maxAltitude;
        currentAltitude = other.currentAltitude;
        currentSpeed = other.currentSpeed;
        maxSpeed = other.maxSpeed;
        averageSpeed = other.averageSpeed;
        totalAverageSpeed = other.totalAverageSpeed;
        acceleration = other.acceleration;
        metersPerMinute = other.metersPerMinute;
        minutesPerMeter = other.minutesPerMeter;
        averageMetersPerMinute = other.averageMetersPerMinute;
        averageMinutesPerMeter = other.averageMinutesPerMeter;
        climbRate = other.climbRate;
        bearing = other.bearing;
        trackedMilliseconds = other.trackedMilliseconds;
        movedMilliseconds = other.movedMilliseconds;
        pausedMilliseconds = other.pausedMilliseconds;
        pausedSinceMilliseconds = other.pausedSinceMilliseconds;
        gpsAccuracy = other.gpsAccuracy;
        gpsSignalStrength = other.gpsSignalStrength;
        latitude = other.latitude;
        longitude = other.longitude;
        lowSpeed = other.lowSpeed;
    }

    /** Meters covered while recording. */
    public double getTotalDistance() {
        return totalDistance;
    }

    public void setTotalDistance(double totalDistance) {
        this.totalDistance = totalDistance;
    }

    /** Meters covered while moving (at least the low-speed threshold). */
    public double getMovedDistance() {
        return movedDistance;
    }

    public void setMovedDistance(double movedDistance) {
        this.movedDistance = movedDistance;
    }

    /** Meters climbed, altitude noise below the config's threshold left out. */
    public double getTotalAscent() {
        return totalAscent;
    }

    public void setTotalAscent(double totalAscent) {
        this.totalAscent = totalAscent;
    }

    /** Meters descended, altitude noise below the config's threshold left out. */
    public double getTotalDescent() {
        return totalDescent;
    }

    public void setTotalDescent(double totalDescent) {
        this.totalDescent = totalDescent;
    }

    /** The lowest altitude in meters. */
    public double getMinAltitude() {
        return minAltitude;
    }

    public void setMinAltitude(double minAltitude) {
        this.minAltitude = minAltitude;
    }

    /** The highest altitude in meters. */
    public double getMaxAltitude() {
        return maxAltitude;
    }

    public void setMaxAltitude(double maxAltitude) {
        this.maxAltitude = maxAltitude;
    }

    /** The latest altitude in meters. */
    public double getCurrentAltitude() {
        return currentAltitude;
    }

    public void setCurrentAltitude(double currentAltitude) {
        this.currentAltitude = currentAltitude;
    }

    /** The latest speed in m/s. */
    public double getCurrentSpeed() {
        return currentSpeed;
    }

    public void setCurrentSpeed(double currentSpeed) {
        this.currentSpeed = currentSpeed;
    }

    /** The highest speed in m/s. */
    public double getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(double maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    /** The average speed while moving in m/s. */
    public double getAverageSpeed() {
        return averageSpeed;
    }

    public void setAverageSpeed(double averageSpeed) {
        this.averageSpeed = averageSpeed;
    }

    /** The average speed over the whole recorded time in m/s. */
    public double getTotalAverageSpeed() {
        return totalAverageSpeed;
    }

    public void setTotalAverageSpeed(double totalAverageSpeed) {
        this.totalAverageSpeed = totalAverageSpeed;
    }

    /** The latest change of speed in m/s². */
    public double getAcceleration() {
        return acceleration;
    }

    public void setAcceleration(double acceleration) {
        this.acceleration = acceleration;
    }

    /** The latest speed in meters per minute. */
    public double getMetersPerMinute() {
        return metersPerMinute;
    }

    public void setMetersPerMinute(double metersPerMinute) {
        this.metersPerMinute = metersPerMinute;
    }

    /** The latest pace in minutes per meter, 0 while standing. */
    public double getMinutesPerMeter() {
        return minutesPerMeter;
    }

    public void setMinutesPerMeter(double minutesPerMeter) {
        this.minutesPerMeter = minutesPerMeter;
    }

    /** The average speed while moving in meters per minute. */
    public double getAverageMetersPerMinute() {
        return averageMetersPerMinute;
    }

    public void setAverageMetersPerMinute(double averageMetersPerMinute) {
        this.averageMetersPerMinute = averageMetersPerMinute;
    }

    /** The average pace while moving in minutes per meter, 0 before moving. */
    public double getAverageMinutesPerMeter() {
        return averageMinutesPerMeter;
    }

    public void setAverageMinutesPerMeter(double averageMinutesPerMeter) {
        this.averageMinutesPerMeter = averageMinutesPerMeter;
    }

    /** The latest vertical speed in m/s, negative downhill. */
    public double getClimbRate() {
        return climbRate;
    }

    public void setClimbRate(double climbRate) {
        this.climbRate = climbRate;
    }

    /** The latest direction of travel in degrees clockwise from north. */
    public float getBearing() {
        return bearing;
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    /** Time recorded (started, not paused). */
    public long getTrackedMilliseconds() {
        return trackedMilliseconds;
    }

    public void setTrackedMilliseconds(long trackedMilliseconds) {
        this.trackedMilliseconds = trackedMilliseconds;
    }

    /** Time recorded while moving. */
    public long getMovedMilliseconds() {
        return movedMilliseconds;
    }

    public void setMovedMilliseconds(long movedMilliseconds) {
        this.movedMilliseconds = movedMilliseconds;
    }

    /** Time spent paused. */
    public long getPausedMilliseconds() {
        return pausedMilliseconds;
    }

    public void setPausedMilliseconds(long pausedMilliseconds) {
        this.pausedMilliseconds = pausedMilliseconds;
    }

    /** How long the current pause lasts, 0 while not paused. */
    public long getPausedSinceMilliseconds() {
        return pausedSinceMilliseconds;
    }

    public void setPausedSinceMilliseconds(long pausedSinceMilliseconds) {
        this.pausedSinceMilliseconds = pausedSinceMilliseconds;
    }

    /** The latest fix's accuracy radius in meters. */
    public float getGpsAccuracy() {
        return gpsAccuracy;
    }

    public void setGpsAccuracy(float gpsAccuracy) {
        this.gpsAccuracy = gpsAccuracy;
    }

    /** The latest fix's quality from 0 (none or poor) to 4 (within 5 m). */
    public int getGpsSignalStrength() {
        return gpsSignalStrength;
    }

    public void setGpsSignalStrength(int gpsSignalStrength) {
        this.gpsSignalStrength = gpsSignalStrength;
    }

    /** The latest position's latitude. */
    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    /** The latest position's longitude. */
    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /** True while the speed is below the low-speed threshold. */
    public boolean isLowSpeed() {
        return lowSpeed;
    }

    public void setLowSpeed(boolean lowSpeed) {
        this.lowSpeed = lowSpeed;
    }
}
