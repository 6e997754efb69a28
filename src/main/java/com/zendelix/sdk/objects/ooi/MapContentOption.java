package com.zendelix.sdk.objects.ooi;

import com.zendelix.sdk.objects.category.Category;

/**
 * A kind of content a POI-like object offers to show nearby on the map (JSON via ObjectMappers).
 */
public class MapContentOption {

    /**
     * The category of nearby content to show; no filter or radius is carried.
     */
    private Category category;

    private MapContentOption() {
    }

    public Category getCategory() {
        return category;
    }
}
