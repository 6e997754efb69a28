package com.zendelix.showcase;

import android.content.Context;

import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.geojson.GeoJsonGeometry;
import com.zendelix.showcase.geo.BoundingBoxConverter;
import com.zendelix.showcase.map.marker.BoundingBoxUtils;

/**
 * Holds what the app knows about the user's project area. The application builds one at start.
 */
public class UserManager {

    private final Context applicationContext;

    public UserManager(Context context) {
        // Only the application context is kept, so no activity is held past its life.
        applicationContext = context.getApplicationContext();
    }

    /** The project region (also the area offline maps are offered for); null when the build sets none. */
    public BoundingBox getBoundingBox() {
        return BoundingBoxUtils.projectRegion(applicationContext);
    }

    /** Where the map opens without a better place: the middle of the project region (or 0, 0). */
    public ApiLocation getDefaultLocation() {
        BoundingBox region = getBoundingBox();
        // (0, 0) is the fallback when the build sets no region.
        return region != null ? region.getCenter() : new ApiLocation(0, 0);
    }

    /**
     * The project region as a closed polygon (south-west, south-east, north-east, north-west and
     * south-west again), or null when the build sets no region.
     */
    public GeoJsonGeometry getProjectRegionGeometry() {
        // Without a region there is no polygon to build.
        BoundingBox region = BoundingBoxUtils.projectRegion(applicationContext);
        if (region == null) {
            return null;
        }
        return BoundingBoxConverter.toPolygon(region);
    }
}
