package com.zendelix.sdk.objects.ooi;

import java.util.List;

/**
 * The part of an accessibility report for one kind of impairment (JSON via ObjectMappers).
 */
public class Impairment {

    /**
     * A single tag, of the same Tag type as the properties.
     */
    private Tag classification;
    /**
     * Further tags besides the classification; one impairment may have several.
     */
    private List<Tag> properties;
    private String text;
    private String reportUrl;

    private Impairment() {
    }

    /** How accessible the place is, e.g. the tag "fullyAccessible". */
    public Tag getClassification() {
        return classification;
    }

    public List<Tag> getProperties() {
        return properties;
    }

    /** Formatted (HTML) description. */
    public String getText() {
        return text;
    }

    /** The full report on the web, or null. */
    public String getReportUrl() {
        return reportUrl;
    }
}
