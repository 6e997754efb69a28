package com.zendelix.sdk.objects.ooi.snippet;

/**
 * A facility as lists and maps show it (JSON via ObjectMappers).
 */
public class FacilitySnippet extends OoiSnippet {

    private double notificationDistance;

    protected FacilitySnippet() {
    }

    /** Meters from which the object is announced; 0 when not set. */
    public double getNotificationDistance() {
        return notificationDistance;
    }

    @Override
    public void apply(OoiSnippetAction action) {
        // Dispatches to the facility overload of handle, which can read the notification distance.
        action.handle(this);
    }
}
