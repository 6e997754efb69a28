package com.zendelix.sdk.api.coroutine;

/**
 * How a request may use the API cache: an answer up to {@code maxStale} seconds old is served from
 * the cache, and the policy says whether it is refreshed from the network meanwhile.
 */
public final class CachingOptions {

    public enum Policy {
        /** Serve the cached answer and refresh the cache in the background. */
        UPDATE_BACKGROUND
    }

    private final long maxStale;
    private final Policy policy;

    private CachingOptions(Builder builder) {
        this.maxStale = builder.maxStale;
        this.policy = builder.policy;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Seconds. */
    public long getMaxStale() {
        return maxStale;
    }

    /** May be null: the cached answer is served without refreshing it. */
    public Policy getPolicy() {
        return policy;
    }

    public static final class Builder {

        /**
         * Unset, maxStale stays 0 and policy stays null.
         */
        private long maxStale;
        private Policy policy;

        private Builder() {
        }

        /** @param seconds the oldest cached answer that may be served */
        public Builder maxStale(long seconds) {
            this.maxStale = seconds;
            return this;
        }

        public Builder policy(Policy policy) {
            this.policy = policy;
            return this;
        }

        public CachingOptions build() {
            return new CachingOptions(this);
        }
    }
}
