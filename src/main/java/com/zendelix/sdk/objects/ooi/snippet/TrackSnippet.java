package com.zendelix.sdk.objects.ooi.snippet;

/**
 * A track (a recorded tour) as lists and maps show it (JSON via ObjectMappers).
 */
public class TrackSnippet extends OoiSnippet {

    /**
     * Boxed so an absent value stays null, which counts as allowed.
     */
    private Boolean syncAllowed;

    protected TrackSnippet() {
    }

    /** False while the object must stay on the device (the sync does not send it); null means allowed. */
    public Boolean getSyncAllowed() {
        return syncAllowed;
    }

    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }
}
