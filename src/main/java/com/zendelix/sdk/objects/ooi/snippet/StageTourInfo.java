package com.zendelix.sdk.objects.ooi.snippet;

/**
 * The place of a tour within a stages tour (JSON via ObjectMappers).
 */
public class StageTourInfo {

    /**
     * A primitive, so a missing stage reads as 0.
     */
    private int stage;

    private StageTourInfo() {
    }

    /** The stage number, counted from 1; 0 when unknown. */
    public int getStage() {
        return stage;
    }
}
