package com.zendelix.showcase.content.verbose.views;

import com.zendelix.showcase.content.OoiDetailedBinder;
import com.zendelix.showcase.content.verbose.ActionListener;

/**
 * A part of a detail page: it shows the object it is bound to and reports its actions to the
 * page's listener.
 */
public interface OoiDetailedView extends OoiDetailedBinder {

    /** Views without actions keep no listener. */
    default void setListener(ActionListener listener) {
    }
}
