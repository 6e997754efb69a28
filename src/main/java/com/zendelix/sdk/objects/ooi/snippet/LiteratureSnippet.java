package com.zendelix.sdk.objects.ooi.snippet;

import com.zendelix.sdk.objects.ooi.PriceInfo;

/**
 * A piece of literature (book, map ...) as lists and maps show it (JSON via ObjectMappers).
 */
public class LiteratureSnippet extends OoiSnippet {

    private String isbn;
    private PriceInfo priceInfo;

    protected LiteratureSnippet() {
    }

    public String getIsbn() {
        return isbn;
    }

    /** May be null. */
    public PriceInfo getPriceInfo() {
        return priceInfo;
    }

    /**
     * Without this override the action's handle(OoiSnippet) would run instead of
     * handle(LiteratureSnippet).
     */
    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }
}
