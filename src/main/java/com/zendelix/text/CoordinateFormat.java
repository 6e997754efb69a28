package com.zendelix.text;

/**
 * The notations a coordinate is written in.
 */
public enum CoordinateFormat {
    /** Decimal degrees: "47.123456, 11.123456". */
    DECIMAL,
    /** Degrees, minutes and seconds: "47° 7' 24.44" N, 11° 7' 24.44" E". */
    GEOGRAPHIC,
    /** Universal Transverse Mercator: "32T 659327 5221112". */
    UTM,
    /** British National Grid (OSGB36): "TQ 30077 80463". */
    BRITISH_GRID,
    /** Swiss grid (CH1903 / LV03): "600000 / 200000". */
    SWISS_GRID
}
