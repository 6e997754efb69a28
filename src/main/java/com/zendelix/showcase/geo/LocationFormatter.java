package com.zendelix.showcase.geo;

import android.content.Context;

import com.zendelix.format.OoiFormatter;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.text.CoordinateFormat;

/**
 * Names an area by its coordinates, e.g. for a saved map area that has no title.
 */
public final class LocationFormatter {

    private LocationFormatter() {
    }

    /** The south-west and north-east corners, e.g. "47.400000, 10.900000 – 47.500000, 11.000000". */
    public static String format(Context context, BoundingBox bounds) {
        OoiFormatter formatter = OoiFormatter.create(context);
        // Both corners must be set, since each is read without a check. Each is formatted in
        // decimal form, and the two are joined by an en dash.
        return formatter.getCoordinateFormatter().format(bounds.getSouthWest().getLatitude(), bounds.getSouthWest().getLongitude())
                .format(CoordinateFormat.DECIMAL)
                + " – "
                + formatter.getCoordinateFormatter().format(bounds.getNorthEast().getLatitude(), bounds.getNorthEast().getLongitude())
                .format(CoordinateFormat.DECIMAL);
    }
}
