package com.zendelix.sdk.objects.ooi;

/**
 * One price line of a ski pass (JSON via ObjectMappers).
 */
public class TicketPriceInfo {

    private String title;
    /**
     * Prices are display text, not numbers, so the currency and format arrive as the server wrote
     * them.
     */
    private String adultPriceText;
    private String childPriceText;

    private TicketPriceInfo() {
    }

    public String getTitle() {
        return title;
    }

    public String getAdultPriceText() {
        return adultPriceText;
    }

    public String getChildPriceText() {
        return childPriceText;
    }
}
