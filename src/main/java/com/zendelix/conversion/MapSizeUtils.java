package com.zendelix.conversion;

/**
 * Conversions between the units that map sizes, distances, times and speeds come in.
 */
public final class MapSizeUtils {

    /**
     * The international foot is exact, so 1 m is 1 / 0.3048, about 3.2808 ft.
     */
    public static final double METERS_PER_FOOT = 0.3048;
    public static final double FEET_PER_MILE = 5280;

    private static final MapSizeUtils INSTANCE = new MapSizeUtils();
    private static final Time TIME = new Time();
    private static final Speed SPEED = new Speed();

    private MapSizeUtils() {
    }

    public static MapSizeUtils getInstance() {
        return INSTANCE;
    }

    /** Conversions of times. */
    public static Time time() {
        return TIME;
    }

    /** Conversions of speeds. */
    public static Speed speed() {
        return SPEED;
    }

    public double metersToFeet(double meters) {
        // This divides because the constant is metres per foot: 100 m gives about 328.08 ft.
        return meters / METERS_PER_FOOT;
    }

    public double feetToMeters(double feet) {
        return feet * METERS_PER_FOOT;
    }

    public double milesToFeet(double miles) {
        return miles * FEET_PER_MILE;
    }

    /**
     * The step, in bytes, that download sizes are rounded to: the given number of megabytes
     * (1 000 000 bytes each, as Android shows file sizes).
     */
    public double getDensityScale(double megabytes) {
        return megabytes * 1_000_000d;
    }

    public static final class Time {

        private Time() {
        }

        public double toSeconds(long millis) {
            // The result keeps the fraction: 1500 ms gives 1.5 s.
            return millis / 1000d;
        }

        public long toMillis(double seconds) {
            // Rounds to the nearest millisecond: 1.0004 s gives 1000 ms.
            return Math.round(seconds * 1000d);
        }
    }

    public static final class Speed {

        private Speed() {
        }

        /** Metres per second to kilometres per hour. */
        public double toKmh(double metersPerSecond) {
            // 3600 s per hour over 1000 m per km: 10 m/s gives 36 km/h.
            return metersPerSecond * 3.6;
        }
    }
}
