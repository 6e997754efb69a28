package com.zendelix.sdk.objects.ooi;

/**
 * A rule of a protected area, as text (JSON via ObjectMappers).
 */
public class Restriction {

    /**
     * Free text, or null when the JSON has none.
     */
    private String text;

    private Restriction() {
    }

    public String getText() {
        return text;
    }
}
