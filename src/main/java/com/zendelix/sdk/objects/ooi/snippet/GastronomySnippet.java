package com.zendelix.sdk.objects.ooi.snippet;

/**
 * A gastronomy as lists and maps show it (JSON via ObjectMappers).
 */
public class GastronomySnippet extends OoiSnippet {

    private double notificationDistance;

    protected GastronomySnippet() {
    }

    /** Meters from which the object is announced; 0 when not set. */
    public double getNotificationDistance() {
        return notificationDistance;
    }

    @Override
    public void apply(OoiSnippetAction action) {
        // Dispatches to the gastronomy overload of handle, which can read the notification
        // distance.
        action.handle(this);
    }
}
