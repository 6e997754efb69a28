package com.zendelix.showcase.map.content;

import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.sdk.objects.search.CoordinateSuggestion;
import com.zendelix.sdk.objects.search.LocationSuggestion;

import java.util.Collections;

/**
 * The box the map shows for a piece of content: a track's own box, else the box around its point
 * (no span, so the map keeps a zoom for it). Null when the content has no place.
 */
public final class BoundingBoxFactory {

    private BoundingBoxFactory() {
    }

    public static BoundingBox from(OoiSnippet snippet) {
        return snippet != null ? fromPoint(snippet.getPoint()) : null;
    }

    public static BoundingBox from(OoiDetailed detailed) {
        // Only a track whose own box is set and valid uses that box. Any other track falls back to
        // its point, like every other object.
        if (detailed instanceof Track && ((Track) detailed).getBbox() != null && ((Track) detailed).getBbox().isValid()) {
            return ((Track) detailed).getBbox();
        }
        return detailed != null ? fromPoint(detailed.getPoint()) : null;
    }

    public static BoundingBox from(CoordinateSuggestion coordinate) {
        return coordinate != null ? fromPoint(coordinate.getPoint()) : null;
    }

    public static BoundingBox from(LocationSuggestion location) {
        return location != null ? fromPoint(location.getPoint()) : null;
    }

    private static BoundingBox fromPoint(ApiLocation point) {
        // A null point gives null, so every from method returns null for content without a place.
        return point != null ? BoundingBox.builder().points(Collections.singletonList(point)).build() : null;
    }
}
