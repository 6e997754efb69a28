package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The audio that belongs to an image (JSON via ObjectMappers).
 */
public class AudioInfo {

    @JsonProperty("url")
    private String url;

    private AudioInfo() {
    }

    /** The address of the audio file; may be null. */
    public String getUrl() {
        return url;
    }

    /** @return true when there is audio to play, i.e. it has a URL */
    public boolean isValid() {
        // Null is checked first so trim() never sees it, and blank text counts as empty: " " gives
        // false.
        return url != null && !url.trim().isEmpty();
    }
}
