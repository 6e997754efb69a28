package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zendelix.sdk.objects.ooi.Impairment;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * An accessibility report in full, by kind of impairment (JSON via ObjectMappers).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class AccessibilityReport extends OoiDetailed {

    private Impairment walkingDisability;
    private Impairment visualImpairment;
    private Impairment hearingImpairment;
    private Impairment cognitiveDisability;

    private AccessibilityReport() {
    }

    @Override
    public OoiType getType() {
        return OoiType.ACCESSIBILITY_REPORT;
    }

    public Impairment getWalkingDisability() {
        return walkingDisability;
    }

    public Impairment getVisualImpairment() {
        return visualImpairment;
    }

    public Impairment getHearingImpairment() {
        return hearingImpairment;
    }

    public Impairment getCognitiveDisability() {
        return cognitiveDisability;
    }

    @Override
    public void apply(OoiDetailedAction action) {
        action.handle(this);
    }
}
