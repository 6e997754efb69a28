package com.zendelix.sdk.objects.search;

import com.zendelix.sdk.objects.BoundingBox;

/**
 * A region found at a place on the map (JSON via ObjectMappers).
 */
public class GeoRegion {

    private String id;
    private String title;
    private BoundingBox bbox;

    /**
     * Only deserialization creates regions; id, title and bbox stay null when the JSON lacks them.
     */
    private GeoRegion() {
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /** May be null. */
    public BoundingBox getBbox() {
        return bbox;
    }
}
