package com.zendelix.showcase.content;

import com.zendelix.format.OoiFormatter;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;

/**
 * Shows a detailed content object, bound with the SDK, the image loader and the formatters.
 */
public interface OoiDetailedBinder {

    /**
     * No nullness annotations here; Kotlin callers see platform types.
     */
    void bind(OAX oa, GlideRequests glideRequests, OoiFormatter formatter, OoiDetailed detailed);
}
