package com.zendelix.units;

/**
 * The scale a distance is expressed in: the short unit (metres or feet), the long unit (kilometres
 * or miles), or whichever of the two suits the value (the long one from one long unit up).
 */
public enum SnowMeasure {
    SHORT_DISTANCE,
    LONG_DISTANCE,
    /**
     * E.g. 2500 m gives 2.5 km; below one long unit the value stays in the short unit.
     */
    SCALED_DISTANCE
}
