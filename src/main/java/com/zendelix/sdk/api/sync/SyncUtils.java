package com.zendelix.sdk.api.sync;

import com.zendelix.sdk.objects.ooi.snippet.TourSnippet;
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.objects.ooi.verbose.Track;

/**
 * Whether tours and tracks may leave the device: the sync does not send an object whose
 * {@code syncAllowed} is false (e.g. a track while it is being recorded). Unset means allowed.
 */
public final class SyncUtils {

    private SyncUtils() {
    }

    public static boolean isAllowedToSync(TourSnippet tour) {
        // Only an explicit false blocks the sync; null and true both allow it.
        return !Boolean.FALSE.equals(tour.getSyncAllowed());
    }

    public static boolean isAllowedToSync(TrackSnippet track) {
        return !Boolean.FALSE.equals(track.getSyncAllowed());
    }

    public static Tour.Builder setIsAllowedToSync(Tour.Builder builder, boolean allowed) {
        return builder.syncAllowed(allowed);
    }

    public static Track.Builder setIsAllowedToSync(Track.Builder builder, boolean allowed) {
        // Set by property name, under PROPERTY_SYNC_ALLOWED, through the builder's generic setter.
        return builder.set(ObjectRepository.PROPERTY_SYNC_ALLOWED, allowed);
    }
}
