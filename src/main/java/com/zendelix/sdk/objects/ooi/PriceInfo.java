package com.zendelix.sdk.objects.ooi;

/**
 * A price: for an offer, a lodging or a book, for a subscription, and as the premium meta of
 * purchasable content ({@link Meta#getPremium()}), where it also says whether the current user
 * already has access (JSON via ObjectMappers).
 */
public class PriceInfo {

    /**
     * Boxed, so a missing price stays null and is not confused with a price of 0.
     */
    private Double price;
    private String priceText;
    /**
     * False when the JSON omits it, so missing data reads as no access.
     */
    private boolean userAccess;

    private PriceInfo() {
    }

    /** The amount, or null. */
    public Double getPrice() {
        return price;
    }

    /** Display text with currency, or null. */
    public String getPriceText() {
        return priceText;
    }

    /** True when the current user may use the premium content. */
    public boolean isUserAccess() {
        return userAccess;
    }
}
