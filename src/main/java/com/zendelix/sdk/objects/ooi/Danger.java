package com.zendelix.sdk.objects.ooi;

import java.util.Set;

/**
 * An avalanche danger entry of a report: the danger levels for one part of the day and the slope
 * directions they apply to (JSON via ObjectMappers).
 */
public class Danger {

    private DangerLevels dangerLevels;
    private Daytime daytime;
    /**
     * A set, so each direction appears at most once.
     */
    private Set<Exposition> exposition;

    private Danger() {
    }

    public DangerLevels getDangerLevels() {
        return dangerLevels;
    }

    public Daytime getDaytime() {
        return daytime;
    }

    /** The slope directions concerned, or null. */
    public Set<Exposition> getExposition() {
        return exposition;
    }

    /**
     * Danger levels (1 to 5) below and above an altitude; both are the same when the danger does
     * not change with altitude.
     */
    public static class DangerLevels {

        private int bottom;
        private int top;
        /**
         * E.g. bottom 2, top 3, altitude 2000: level 2 below 2000 m and level 3 above it.
         */
        private Integer altitude;

        private DangerLevels() {
        }

        public int getBottom() {
            return bottom;
        }

        public int getTop() {
            return top;
        }

        /** The altitude between bottom and top, metres, or null. */
        public Integer getAltitude() {
            return altitude;
        }
    }
}
