package com.zendelix.sdk.objects.ooi.snippet;

/**
 * Presentation details of a webcam (JSON via ObjectMappers).
 */
public class WebcamDetails {

    /**
     * Kept as the raw string; it is not parsed or checked here.
     */
    private String color;

    private WebcamDetails() {
    }

    /** The marker color, e.g. "#4A90E2"; may be null. */
    public String getColor() {
        return color;
    }
}
