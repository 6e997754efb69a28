package com.zendelix.showcase.content.snippet;

/**
 * Receives what a person does with a snippet in a list (a snippet view hands its actions to it
 * through {@code onAction}).
 */
public interface ItemSelectionListener {
}
