/*
 * Models a basket with no fields of its own beyond OoiDetailed. Jackson makes it through the
 * private no-argument constructor, and Builder makes it through build, which passes the builder to
 * the OoiDetailed constructor.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * A list (basket) of content in full (JSON via ObjectMappers).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class Basket extends OoiDetailed {

    private Basket() {
    }

    private Basket(Builder builder) {
        super(builder);
    }

    @Override
    public OoiType getType() {
        return OoiType.BASKET;
    }

    @Override
    public void apply(OoiDetailedAction action) {
        action.handle(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Builds a basket; {@link #newBuilder()} starts from a copy of an existing one.
     */
    public static class Builder extends OoiDetailedBuilder<Builder, Basket> {

        private final Basket source;

        public Builder() {
            source = null;
        }

        /**
         * Package-private: reached through newBuilder, it hands the basket to OoiDetailedBuilder's
         * copying constructor.
         */
        Builder(Basket source) {
            super(source);
            this.source = source;
        }

        /**
         * Returns this builder typed as Builder, the first type argument given to
         * OoiDetailedBuilder.
         */
        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public Basket build() {
            return new Basket(this);
        }
    }
}
