package com.zendelix.sdk.objects.ooi.snippet;

import com.zendelix.sdk.objects.ooi.PriceInfo;

/**
 * An offer as lists and maps show it (JSON via ObjectMappers).
 */
public class OfferSnippet extends OoiSnippet {

    /**
     * Kept as the raw string; nothing here parses it, so a malformed value passes through
     * unchanged.
     */
    private String offerEnd;
    private PriceInfo priceInfo;

    protected OfferSnippet() {
    }

    /** The last day of the offer (ISO 8601); may be null. */
    public String getOfferEnd() {
        return offerEnd;
    }

    /** May be null. */
    public PriceInfo getPriceInfo() {
        return priceInfo;
    }

    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }
}
