package com.zendelix.showcase.content.verbose;

/**
 * Receives what the views of a detail page ask for; each view gets it through
 * {@link com.zendelix.showcase.content.verbose.views.OoiDetailedView#setListener}.
 */
public interface ActionListener {

    /** A view of the page asks for the action (open the gallery, a sub-page ...). */
    void onAction(VerboseDetailAction action);
}
