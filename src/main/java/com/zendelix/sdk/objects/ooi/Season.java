/*
 * Records, for each of the twelve months, whether a tour is recommended then, as a State value or
 * null when unknown. A Season has no setters: builder() starts with all twelve months null, and
 * newBuilder() copies every month of an existing Season so some can be changed before build(). The
 * class and its Builder keep the same twelve fields, copied one by one in the Builder constructor
 * and in newBuilder. A new field must therefore be added in all four places, or it is lost when a
 * Season passes through a builder.
 */
package com.zendelix.sdk.objects.ooi;

/**
 * The best season of a tour: for each month whether it is recommended (JSON via ObjectMappers).
 */
public class Season {

    /** Whether a month is recommended. */
    public enum State {
        /**
         * Declaration order fixes ordinal() and compareTo(), giving NO < PARTLY < YES; reordering
         * the constants changes any comparison based on them.
         */
        NO,
        PARTLY,
        YES
    }

    private State january;
    private State february;
    private State march;
    private State april;
    private State may;
    private State june;
    private State july;
    private State august;
    private State september;
    private State october;
    private State november;
    private State december;

    private Season() {
    }

    /**
     * Each month is copied once from the builder, so calling builder setters after build() does
     * not change this Season.
     */
    private Season(Builder builder) {
        this.january = builder.january;
        this.february = builder.february;
        this.march = builder.march;
        this.april = builder.april;
        this.may = builder.may;
        this.june = builder.june;
        this.july = builder.july;
        this.august = builder.august;
        this.september = builder.september;
        this.october = builder.october;
        this.november = builder.november;
        this.december = builder.december;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** A builder holding this season's months. */
    public Builder newBuilder() {
        // e.g. season.newBuilder().july(State.NO).build() yields a new Season equal to the old one
        // except for July; the old Season is unchanged.
        Builder builder = new Builder();
        builder.january = january;
        builder.february = february;
        builder.march = march;
        builder.april = april;
        builder.may = may;
        builder.june = june;
        builder.july = july;
        builder.august = august;
        builder.september = september;
        builder.october = october;
        builder.november = november;
        builder.december = december;
        return builder;
    }

    public State getJanuary() {
        return january;
    }

    public State getFebruary() {
        return february;
    }

    public State getMarch() {
        return march;
    }

    public State getApril() {
        return april;
    }

    public State getMay() {
        return may;
    }

    public State getJune() {
        return june;
    }

    public State getJuly() {
        return july;
    }

    public State getAugust() {
        return august;
    }

    public State getSeptember() {
        return september;
    }

    public State getOctober() {
        return october;
    }

    public State getNovember() {
        return november;
    }

    public State getDecember() {
        return december;
    }

    /**
     * Mirrors the twelve month fields of Season; a builder can be reused, each build() producing
     * an independent Season from its current values.
     */
    public static final class Builder {

        private State january;
        private State february;
        private State march;
        private State april;
        private State may;
        private State june;
        private State july;
        private State august;
        private State september;
        private State october;
        private State november;
        private State december;

        private Builder() {
        }

        /**
         * Setting a month twice keeps the last value; passing null returns the month to unknown.
         */
        public Builder january(State state) {
            this.january = state;
            return this;
        }

        public Builder february(State state) {
            this.february = state;
            return this;
        }

        public Builder march(State state) {
            this.march = state;
            return this;
        }

        public Builder april(State state) {
            this.april = state;
            return this;
        }

        public Builder may(State state) {
            this.may = state;
            return this;
        }

        public Builder june(State state) {
            this.june = state;
            return this;
        }

        public Builder july(State state) {
            this.july = state;
            return this;
        }

        public Builder august(State state) {
            this.august = state;
            return this;
        }

        public Builder september(State state) {
            this.september = state;
            return this;
        }

        public Builder october(State state) {
            this.october = state;
            return this;
        }

        public Builder november(State state) {
            this.november = state;
            return this;
        }

        public Builder december(State state) {
            this.december = state;
            return this;
        }

        /**
         * Months never set stay null rather than NO; e.g. builder().june(State.YES).build() has
         * eleven null months.
         */
        public Season build() {
            return new Season(this);
        }
    }
}
