package com.zendelix.sdk.objects.ooi.snippet;

/**
 * A content object as far as it can be named: every snippet is one.
 */
public interface Ooi {

    /**
     * OoiSnippet implements this from its JSON title, which may be null.
     */
    String getTitle();
}
