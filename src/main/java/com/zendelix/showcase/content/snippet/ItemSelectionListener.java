package com.zendelix.showcase.content.snippet;

import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

/**
 * Receives what a person does with a snippet in a list (a snippet view hands its actions to it
 * through {@code onAction}).
 */
public interface ItemSelectionListener {

    /** A snippet view's button asks for this action on its snippet. */
    void onItemAction(OoiSnippet snippet, SnippetListFragment.SnippetAction action);
}
