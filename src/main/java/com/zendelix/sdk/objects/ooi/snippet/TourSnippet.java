package com.zendelix.sdk.objects.ooi.snippet;

import com.zendelix.sdk.objects.ooi.Metrics;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.RatingInfo;

import java.util.List;

/**
 * A tour as lists and maps show it (JSON via ObjectMappers).
 */
public class TourSnippet extends OoiSnippet {

    private Metrics metrics;
    private RatingInfo ratingInfo;
    private OpenState openState;
    /**
     * A primitive: false when the JSON omits it.
     */
    private boolean stagesTour;
    private List<StageTourInfo> stageTourInfo;
    /**
     * Boxed, unlike stagesTour, so a missing value stays null, which counts as allowed.
     */
    private Boolean syncAllowed;

    protected TourSnippet() {
    }

    /** May be null. */
    public Metrics getMetrics() {
        return metrics;
    }

    /** May be null. */
    public RatingInfo getRatingInfo() {
        return ratingInfo;
    }

    /** May be null. */
    public OpenState getOpenState() {
        return openState;
    }

    /** True for a tour made of stages. */
    public boolean isStagesTour() {
        return stagesTour;
    }

    /** Set for a stage of a stages tour; may be null. */
    public List<StageTourInfo> getStageTourInfo() {
        return stageTourInfo;
    }

    /** False while the object must stay on the device (the sync does not send it); null means allowed. */
    public Boolean getSyncAllowed() {
        return syncAllowed;
    }

    /**
     * Overridden so the action's TourSnippet overload runs.
     */
    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }
}
