package com.zendelix.sdk.objects.ooi;

/**
 * Whether a tour, POI, lodging or ski resort is open.
 */
public enum OpenState {
    OPENED,
    PARTLY_OPENED,
    CLOSED,
    /**
     * Means the state is not known. Keep it apart from CLOSED.
     */
    UNKNOWN
}
