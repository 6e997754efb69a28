package com.zendelix.sdk.api.sync;

/**
 * What started a sync. A forced sync downloads all of the user's objects again instead of only
 * the changes since the last sync.
 */
public enum SyncTrigger {
    /** Requested by the app after a change, or started by the system. */
    AUTOMATIC("automatic"),
    /** Asked for by the user. */
    USER("user"),
    /** Asked for by the app to bring everything up to date. */
    FORCED("forced");

    /**
     * The string from() maps back to the constant. Any other string, once renamed, reads as
     * AUTOMATIC.
     */
    public final String mRawValue;

    SyncTrigger(String rawValue) {
        mRawValue = rawValue;
    }

    public boolean isForcedSync() {
        return this == FORCED;
    }

    /** @return the trigger with this raw value; {@link #AUTOMATIC} for null or an unknown value */
    static SyncTrigger from(String rawValue) {
        // Compared from the constant's side, so null matches nothing and falls through to
        // AUTOMATIC.
        for (SyncTrigger trigger : values()) {
            if (trigger.mRawValue.equals(rawValue)) {
                return trigger;
            }
        }
        return AUTOMATIC;
    }
}
