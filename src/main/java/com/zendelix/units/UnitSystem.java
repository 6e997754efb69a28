package com.zendelix.units;

/**
 * The system of units that distances, altitudes and speeds are shown in.
 */
public enum UnitSystem {
    METRIC,
    IMPERIAL
}
