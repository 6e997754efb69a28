package com.zendelix.showcase.content.verbose;

/**
 * Receives what the views of a detail page ask for; each view gets it through
 * {@link com.zendelix.showcase.content.verbose.views.OoiDetailedView#setListener}.
 */
public interface ActionListener {
}
