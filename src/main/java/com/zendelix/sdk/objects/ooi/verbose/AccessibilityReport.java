package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zendelix.sdk.objects.ooi.Impairment;
import com.zendelix.sdk.objects.ooi.Tag;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

import java.util.List;

/**
 * An accessibility report in full, by kind of impairment (JSON via ObjectMappers).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class AccessibilityReport extends OoiDetailed {

    /**
     * Each impairment stays null when the JSON leaves it out, and the getters return it without a
     * default.
     */
    private Impairment walkingDisability;
    private Impairment visualImpairment;
    private Impairment hearingImpairment;
    private Impairment cognitiveDisability;
    private Certified certified;

    /**
     * Private, so instances come from deserialization; Jackson can call private constructors.
     */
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

    /** The certification of the report; null when it is not certified. */
    public Certified getCertified() {
        return certified;
    }

    @Override
    public void apply(OoiDetailedAction action) {
        action.handle(this);
    }

    /**
     * A certification: its certificates (title, icon and the address in their name) and the
     * ISO 8601 dates it is valid from and to.
     */
    public static class Certified {

        private List<Tag> certificates;
        private String from;
        private String to;

        /**
         * Private, so certifications are only read from JSON as part of a report.
         */
        private Certified() {
        }

        /**
         * Null when the JSON has no certificates; unlike other lists in these classes, there is no
         * empty-list fallback.
         */
        public List<Tag> getCertificates() {
            return certificates;
        }

        public String getFrom() {
            return from;
        }

        public String getTo() {
            return to;
        }
    }
}
