package com.zendelix.sdk.objects.ooi;

import java.util.List;

/**
 * A ski pass of a ski resort with its prices and what it includes (JSON via ObjectMappers).
 */
public class SkiPass {

    private String title;
    /**
     * Null when the JSON has no prices.
     */
    private List<TicketPriceInfo> ticketPriceInfo;
    /**
     * An age as text, not a number, so it is passed on as sent.
     */
    private String childFreeUntil;
    private int slopeLength;
    private int liftCount;

    private SkiPass() {
    }

    public String getTitle() {
        return title;
    }

    public List<TicketPriceInfo> getTicketPriceInfo() {
        return ticketPriceInfo;
    }

    /** Up to which age children ski free, as text, or null. */
    public String getChildFreeUntil() {
        return childFreeUntil;
    }

    /** Metres of slopes included; 0 when unknown. */
    public int getSlopeLength() {
        return slopeLength;
    }

    /** Lifts included; 0 when unknown. */
    public int getLiftCount() {
        return liftCount;
    }
}
