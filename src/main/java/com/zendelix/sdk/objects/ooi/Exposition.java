package com.zendelix.sdk.objects.ooi;

/**
 * A compass direction a slope faces, clockwise from north. Bundles carry expositions as ordinals,
 * so the order of the constants is part of the saved state.
 */
public enum Exposition {
    /**
     * Ordinal 0; adding or reordering constants changes what saved bundles read back.
     */
    NORTH,
    NORTH_EAST,
    EAST,
    SOUTH_EAST,
    SOUTH,
    SOUTH_WEST,
    WEST,
    NORTH_WEST
}
