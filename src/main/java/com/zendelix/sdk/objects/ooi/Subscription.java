package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * A paid subscription of a user's membership: what was bought, where, and whether it still runs
 * (JSON via ObjectMappers).
 */
public class Subscription {

    /**
     * Where a subscription was bought. A platform the app does not know reads as
     * {@link #UNKNOWN}.
     */
    public enum Platform {
        GOOGLE_PLAY_BILLING,
        APPLE_STORE,
        BRAIN_TREE,
        VOUCHER,
        UNKNOWN;

        /**
         * @return the platform with the given name, {@link #UNKNOWN} for any other name, or null
         * for null
         */
        @JsonCreator
        public static Platform from(String name) {
            // Null stays null rather than UNKNOWN, so a missing platform can be told apart from an
            // unrecognized one.
            if (name == null) {
                return null;
            }
            // The match is exact and case-sensitive. For example, "apple_store" becomes UNKNOWN.
            for (Platform platform : values()) {
                if (platform.name().equals(name)) {
                    return platform;
                }
            }

            // Any name not listed maps here, so a new store value does not fail deserialization.
            return UNKNOWN;
        }
    }

    /**
     * Whether a subscription runs: {@link #ACTIVE}, {@link #CANCELLED} (runs to the end of the
     * paid period) or {@link #TERMINATED}. A status the app does not know reads as null.
     */
    public enum Status {
        ACTIVE,
        CANCELLED,
        TERMINATED;

        /**
         * @return the status with the given name, or null
         */
        @JsonCreator
        public static Status from(String name) {
            // A null name matches nothing and falls through to null, so no separate null check is
            // needed.
            for (Status status : values()) {
                if (status.name().equals(name)) {
                    return status;
                }
            }

            // Unlike Platform, there is no UNKNOWN constant. An unrecognized status and a missing
            // status both read as null.
            return null;
        }
    }

    private String id;
    private String payedContentId;
    private String payedContentTitle;
    private Status status;
    private Platform platform;
    private String buyPlace;
    private String buyPlaceDisplayName;
    private String orderId;
    /**
     * Kept as text and not parsed here.
     */
    private String paymentDate;
    private PriceInfo priceInfo;

    private Subscription() {
    }

    /** The store's id of the subscription (what a paywall button sells), or null. */
    public String getId() {
        return id;
    }

    /** The id of the bought product (a membership level's paid content id). */
    public String getPayedContentId() {
        return payedContentId;
    }

    public String getPayedContentTitle() {
        return payedContentTitle;
    }

    public Status getStatus() {
        return status;
    }

    public Platform getPlatform() {
        return platform;
    }

    /** The project (app) or shop it was bought in. */
    public String getBuyPlace() {
        return buyPlace;
    }

    public String getBuyPlaceDisplayName() {
        return buyPlaceDisplayName;
    }

    public String getOrderId() {
        return orderId;
    }

    /** ISO 8601 time of the last payment, e.g. "2024-05-01T12:30:00Z". */
    public String getPaymentDate() {
        return paymentDate;
    }

    public PriceInfo getPriceInfo() {
        return priceInfo;
    }
}
