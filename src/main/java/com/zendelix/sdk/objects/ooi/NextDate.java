package com.zendelix.sdk.objects.ooi;

/**
 * A coming date of an event, as display text (JSON via ObjectMappers).
 */
public class NextDate {

    /**
     * Display text as sent, not a parsed date. Null when the JSON has none.
     */
    private String text;

    private NextDate() {
    }

    public String getText() {
        return text;
    }
}
