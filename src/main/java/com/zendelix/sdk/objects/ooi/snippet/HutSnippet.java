package com.zendelix.sdk.objects.ooi.snippet;

/**
 * A hut as lists and maps show it (JSON via ObjectMappers).
 */
public class HutSnippet extends OoiSnippet {

    private double notificationDistance;

    protected HutSnippet() {
    }

    /** Meters from which the object is announced; 0 when not set. */
    public double getNotificationDistance() {
        return notificationDistance;
    }

    /**
     * Overridden so the action's HutSnippet overload is chosen; the inherited apply would reach
     * handle(OoiSnippet).
     */
    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }
}
