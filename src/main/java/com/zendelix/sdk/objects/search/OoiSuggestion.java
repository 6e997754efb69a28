/*
 * Holds a content-object suggestion's point and bounding box. It is created either by JSON mapping
 * or through its Builder, which also fills in the id and title.
 */
package com.zendelix.sdk.objects.search;

import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;

/**
 * A suggestion for a content object (tour, region, hut ...), with its position and extent.
 */
public class OoiSuggestion extends Suggestion {

    private ApiLocation point;
    private BoundingBox bbox;

    private OoiSuggestion() {
    }

    private OoiSuggestion(Builder builder) {
        // Only the id and title come from the base builder, so type and subtitle stay null in
        // instances built this way.
        super(builder);
        point = builder.point;
        bbox = builder.bbox;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** May be null. */
    public ApiLocation getPoint() {
        return point;
    }

    /** May be null. */
    public BoundingBox getBbox() {
        return bbox;
    }

    @Override
    public void apply(ISuggestionAction action) {
        action.handle(this);
    }

    /**
     * Call point and bbox before id or title, because those two return the base builder type,
     * which has no build method.
     */
    public static class Builder extends Suggestion.Builder {

        private ApiLocation point;
        private BoundingBox bbox;

        private Builder() {
        }

        public Builder point(ApiLocation point) {
            this.point = point;
            return this;
        }

        public Builder bbox(BoundingBox bbox) {
            this.bbox = bbox;
            return this;
        }

        public OoiSuggestion build() {
            return new OoiSuggestion(this);
        }
    }
}
