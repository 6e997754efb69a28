package com.zendelix.showcase.content.verbose;

import com.zendelix.sdk.objects.ooi.verbose.Facility;
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy;
import com.zendelix.sdk.objects.ooi.verbose.Hut;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.Lodging;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.Poi;
import java.util.Collections;
import java.util.List;

/**
 * Values read from detailed objects of several types.
 */
public final class DetailedOoiUtils {

    private DetailedOoiUtils() {
    }

    /**
     * How near, in meters, a user comes before a point is announced: set on points of interest,
     * gastronomy, huts, lodgings and facilities; 0 for every other type.
     */
    public static double notificationDistance(OoiDetailed detailed) {
        if (detailed instanceof Poi) {
            return ((Poi) detailed).getNotificationDistance();
        } else if (detailed instanceof Gastronomy) {
            return ((Gastronomy) detailed).getNotificationDistance();
        } else if (detailed instanceof Hut) {
            return ((Hut) detailed).getNotificationDistance();
        } else if (detailed instanceof Lodging) {
            return ((Lodging) detailed).getNotificationDistance();
        } else if (detailed instanceof Facility) {
            return ((Facility) detailed).getNotificationDistance();
        }
        return 0.0;
    }

    /**
     * The object's images in their order; none for a null object.
     */
    public static List<Image> getImages(OoiDetailed detailed) {
        return detailed != null && detailed.getImages() != null ? detailed.getImages() : Collections.emptyList();
    }
}
