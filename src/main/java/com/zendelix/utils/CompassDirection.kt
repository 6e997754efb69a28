package com.zendelix.utils

/**
 * The eight points of the compass, each covering 45 degrees around its bearing.
 */
enum class CompassDirection {
    NORTH,
    NORTH_EAST,
    EAST,
    SOUTH_EAST,
    SOUTH,
    SOUTH_WEST,
    WEST,
    NORTH_WEST;

    companion object {
        /**
         * The point a bearing in degrees falls on; any bearing works, e.g. -30 and 330 are
         * [NORTH_WEST], 22 is [NORTH] and 23 is [NORTH_EAST].
         */
        @JvmStatic
        fun fromDegrees(degrees: Int): CompassDirection {
            // Taking % 360 first keeps + 360 from overflowing. Kotlin's % keeps the sign, so -30
            // gives -30 and then 330.
            val normalized = ((degrees % 360) + 360) % 360
            // The + 22 makes 338..22 NORTH, and % 8 wraps 338..359 back to index 0. This relies on
            // the entries staying clockwise from NORTH.
            return values()[((normalized + 22) / 45) % 8]
        }
    }
}
