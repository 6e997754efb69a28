package com.zendelix.sdk.objects.ooi;

/**
 * The part of the day an avalanche danger entry applies to.
 */
public enum Daytime {
    /**
     * One entry for the whole day instead of separate forenoon and afternoon entries.
     */
    ALLDAY,
    FORENOON,
    AFTERNOON
}
