package com.zendelix.sdk.objects.ooi;

/**
 * A cross-country skiing technique a trail is prepared for.
 */
public enum SkiingTechnique {
    /**
     * A trail may allow both techniques.
     */
    CLASSIC,
    SKATING
}
