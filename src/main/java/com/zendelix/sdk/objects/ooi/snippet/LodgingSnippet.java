package com.zendelix.sdk.objects.ooi.snippet;

import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.PriceInfo;
import com.zendelix.sdk.objects.ooi.StarCategory;

/**
 * A lodging as lists and maps show it (JSON via ObjectMappers).
 */
public class LodgingSnippet extends OoiSnippet {

    private StarCategory starCategory;
    private OpenState openState;
    private PriceInfo priceInfo;
    /**
     * A primitive: when the JSON omits the value it stays 0, which cannot be told apart from an
     * explicit 0.
     */
    private double notificationDistance;

    protected LodgingSnippet() {
    }

    /** May be null. */
    public StarCategory getStarCategory() {
        return starCategory;
    }

    /** May be null. */
    public OpenState getOpenState() {
        return openState;
    }

    /** May be null. */
    public PriceInfo getPriceInfo() {
        return priceInfo;
    }

    /** Meters from which the object is announced; 0 when not set. */
    public double getNotificationDistance() {
        return notificationDistance;
    }

    /**
     * Overridden so handle(LodgingSnippet) is the overload chosen.
     */
    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }
}
