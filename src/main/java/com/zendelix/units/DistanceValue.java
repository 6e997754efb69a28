package com.zendelix.units;

/**
 * A distance as a number in a unit, and whether that unit is the long one (kilometres or miles).
 */
public final class DistanceValue {

    private final double number;
    /**
     * True for kilometres or miles, false for metres or feet; the number is in that unit.
     */
    private final boolean isLong;

    public DistanceValue(double number, boolean isLong) {
        this.number = number;
        this.isLong = isLong;
    }

    public double number() {
        return number;
    }

    public boolean isLong() {
        return isLong;
    }
}
