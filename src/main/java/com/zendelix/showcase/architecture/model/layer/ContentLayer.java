package com.zendelix.showcase.architecture.model.layer;

import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.project.map.BaseMapStyle;

/**
 * A map area saved on the device: which base map and style it holds and where.
 */
public class ContentLayer {

    private final String baseMapName;
    private final BaseMapStyle.Name styleName;
    private final BoundingBox boundingBox;

    /**
     * No argument is checked; a null style name stands for the base map without a style.
     */
    public ContentLayer(String baseMapName, BaseMapStyle.Name styleName, BoundingBox boundingBox) {
        this.baseMapName = baseMapName;
        this.styleName = styleName;
        this.boundingBox = boundingBox;
    }

    public String getBaseMapName() {
        return baseMapName;
    }

    /** May be null: the base map without a style. */
    public BaseMapStyle.Name getStyleName() {
        return styleName;
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }
}
