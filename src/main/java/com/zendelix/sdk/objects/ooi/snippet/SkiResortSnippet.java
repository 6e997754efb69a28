package com.zendelix.sdk.objects.ooi.snippet;

import com.zendelix.sdk.objects.ooi.LiftsInfo;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.SnowInfo;

/**
 * A ski resort as lists and maps show it (JSON via ObjectMappers).
 */
public class SkiResortSnippet extends OoiSnippet {

    private OpenState openState;
    /**
     * A primitive, so 0 also when the JSON omits it.
     */
    private int openPercent;
    private LiftsInfo liftsInfo;
    private SnowInfo snowInfo;

    protected SkiResortSnippet() {
    }

    /** UNKNOWN when the server tells none. */
    public OpenState getOpenState() {
        // Falls back to UNKNOWN so callers can switch on the state without a null check.
        return openState != null ? openState : OpenState.UNKNOWN;
    }

    /** How much of the resort is open, 0 to 100. */
    public int getOpenPercent() {
        return openPercent;
    }

    /** May be null. */
    public LiftsInfo getLiftsInfo() {
        return liftsInfo;
    }

    /** May be null. */
    public SnowInfo getSnowInfo() {
        return snowInfo;
    }

    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }
}
