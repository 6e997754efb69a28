package com.zendelix.sdk.api.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.ooi.Tag;
import com.zendelix.sdk.objects.ooi.verbose.Tour;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for the user's content.
 */
public final class Utils {

    /** The property of a tour that starts and ends at the same place. */
    private static final String TAG_ROUNDTRIP = "roundtrip";

    /** How close (in meters) start and end of a round trip are. */
    private static final float ROUNDTRIP_DISTANCE = 300f;

    private Utils() {
    }

    /**
     * @return the tour's properties (attribute tags) with those the SDK derives from the tour
     * worked out again from its geometry: {@code roundtrip} when it ends where it starts
     */
    public static List<Tag> generateTagsFor(Context context, Tour tour) {
        final List<Tag> tags = new ArrayList<>();

        for (JsonNode property : ObjectMappers.getSharedMapper().valueToTree(tour).path("properties")) {
            // Any roundtrip tag the tour already has is dropped here and decided again below.
            if (!TAG_ROUNDTRIP.equals(property.path("name").asText())) {
                tags.add(ObjectMappers.getSharedMapper().convertValue(property, Tag.class));
            }
        }

        // geoJson is preferred; the path is used only when there is no geoJson.
        final GeoJson geometry = tour.getGeoJson() != null
                ? tour.getGeoJson()
                : tour.getPath() != null ? tour.getPath().asGeoJson() : null;
        final List<ApiLocation> coordinates = geometry != null ? geometry.joinedCoordinates() : null;

        // Needs at least two points. E.g. an end 250 m from the start gives roundtrip; an end 350
        // m away does not.
        if (coordinates != null && coordinates.size() > 1
                && coordinates.get(0).distanceTo(coordinates.get(coordinates.size() - 1)) <= ROUNDTRIP_DISTANCE) {
            tags.add(Tag.builder().name(TAG_ROUNDTRIP).build());
        }

        return tags;
    }
}
