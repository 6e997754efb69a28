package com.zendelix.sdk.objects.ooi.snippet;

import com.zendelix.sdk.objects.ooi.OpenState;

/**
 * A point of interest as lists and maps show it (JSON via ObjectMappers).
 */
public class PoiSnippet extends OoiSnippet {

    private OpenState openState;
    /**
     * A primitive, so it is 0 both when unset and when the JSON says 0.
     */
    private double notificationDistance;

    protected PoiSnippet() {
    }

    /** May be null. */
    public OpenState getOpenState() {
        return openState;
    }

    /** Meters from which the object is announced; 0 when not set. */
    public double getNotificationDistance() {
        return notificationDistance;
    }

    /**
     * Dispatches to handle(PoiSnippet).
     */
    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }
}
