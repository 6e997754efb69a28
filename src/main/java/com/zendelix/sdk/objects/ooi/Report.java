package com.zendelix.sdk.objects.ooi;

import java.util.List;

/**
 * One avalanche report of a region: its dangers, texts and when it was issued (JSON via
 * ObjectMappers).
 */
public class Report {

    /**
     * Null when the JSON has no dangers. Check it before iterating.
     */
    private List<Danger> dangers;
    private Texts texts;
    private Timestamp valid;

    private Report() {
    }

    public List<Danger> getDangers() {
        return dangers;
    }

    /** Highlights, danger, snowpack, weather and trend texts, or null. */
    public Texts getTexts() {
        return texts;
    }

    /** When the report was issued ({@link Timestamp#getCreatedAt()}). */
    public Timestamp getValid() {
        // Despite the name, this holds when the report was issued.
        return valid;
    }
}
