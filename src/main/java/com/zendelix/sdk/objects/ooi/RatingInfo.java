/*
 * Holds four optional integer ratings and a difficulty label for a tour, exposed only through
 * getters. Instances come from builder(), which starts with every field null, or from
 * newBuilder(), which copies an existing rating so single values can be changed before build().
 * The constructor taking a Builder copies each builder field once, so later changes to that
 * builder do not affect an already built RatingInfo.
 */
package com.zendelix.sdk.objects.ooi;

/**
 * A tour's ratings, each a classification from 1 to 6, and its difficulty class (JSON via
 * ObjectMappers).
 */
public class RatingInfo {

    private Integer experience;
    private Integer landscape;
    private Integer stamina;
    private Integer technique;
    private DifficultyLabel difficultyLabel;

    private RatingInfo() {
    }

    private RatingInfo(Builder builder) {
        this.experience = builder.experience;
        this.landscape = builder.landscape;
        this.stamina = builder.stamina;
        this.technique = builder.technique;
        this.difficultyLabel = builder.difficultyLabel;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** A builder holding this rating's values. */
    public Builder newBuilder() {
        // The Builder has no setter for the difficulty label, so assigning the field directly here
        // is the only way a label carries into a new RatingInfo; e.g.
        // rating.newBuilder().stamina(4).build() keeps the label and the other three ratings and
        // replaces only stamina.
        Builder builder = new Builder();
        builder.experience = experience;
        builder.landscape = landscape;
        builder.stamina = stamina;
        builder.technique = technique;
        builder.difficultyLabel = difficultyLabel;
        return builder;
    }

    public Integer getExperience() {
        return experience;
    }

    public Integer getLandscape() {
        return landscape;
    }

    public Integer getStamina() {
        return stamina;
    }

    public Integer getTechnique() {
        return technique;
    }

    public DifficultyLabel getDifficultyLabel() {
        return difficultyLabel;
    }

    public static final class Builder {

        private Integer experience;
        private Integer landscape;
        private Integer stamina;
        private Integer technique;
        private DifficultyLabel difficultyLabel;

        private Builder() {
        }

        public Builder experience(Integer experience) {
            this.experience = experience;
            return this;
        }

        public Builder landscape(Integer landscape) {
            this.landscape = landscape;
            return this;
        }

        public Builder stamina(Integer stamina) {
            this.stamina = stamina;
            return this;
        }

        public Builder technique(Integer technique) {
            this.technique = technique;
            return this;
        }

        public RatingInfo build() {
            return new RatingInfo(this);
        }
    }
}
