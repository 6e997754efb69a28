package com.zendelix.showcase.content;

import androidx.annotation.NonNull;

import com.zendelix.format.OoiFormatter;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

/**
 * A view that shows one content object (ooi), bound with the SDK, the image loader and the
 * formatters.
 */
public interface OoiContentView {

    /**
     * Every argument is annotated non-null, so a missing snippet must not be passed as null.
     */
    void bind(@NonNull OAX oa, @NonNull GlideRequests glideRequests, @NonNull OoiFormatter formatter, @NonNull OoiSnippet snippet);
}
