package com.zendelix.showcase.content.verbose.views;

import com.zendelix.format.OoiFormatter;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.showcase.content.verbose.ActionListener;

/**
 * A part of a detail page: it shows the object it is bound to and reports its actions to the
 * page's listener.
 */
public interface OoiDetailedView {

    void bind(OAX oa, GlideRequests glideRequests, OoiFormatter formatter, OoiDetailed detailed);

    /** Views without actions keep no listener. */
    default void setListener(ActionListener listener) {
    }
}
