package com.zendelix.sdk.objects.ooi;

import java.util.Set;

/**
 * Winter facts of a cross-country trail: the techniques it is prepared for and when it was last
 * groomed (JSON via ObjectMappers).
 */
public class WinterInfo {

    private Set<SkiingTechnique> crossCountrySkiingTechniques;
    private String lastGrooming;

    private WinterInfo() {
    }

    /**
     * The set is stored by reference, not copied, so later changes to the caller's set show here.
     */
    private WinterInfo(Builder builder) {
        this.crossCountrySkiingTechniques = builder.crossCountrySkiingTechniques;
        this.lastGrooming = builder.lastGrooming;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Null when not given; it is not defaulted to an empty set.
     */
    public Set<SkiingTechnique> getCrossCountrySkiingTechniques() {
        return crossCountrySkiingTechniques;
    }

    /** ISO 8601 time, or null. */
    public String getLastGrooming() {
        return lastGrooming;
    }

    public static final class Builder {

        private Set<SkiingTechnique> crossCountrySkiingTechniques;
        private String lastGrooming;

        private Builder() {
        }

        /**
         * Passing null clears the techniques. The set is kept as passed in.
         */
        public Builder crossCountrySkiingTechniques(Set<SkiingTechnique> techniques) {
            this.crossCountrySkiingTechniques = techniques;
            return this;
        }

        /** @param lastGrooming ISO 8601 time, or null */
        public Builder lastGrooming(String lastGrooming) {
            this.lastGrooming = lastGrooming;
            return this;
        }

        /**
         * Neither field is required.
         */
        public WinterInfo build() {
            return new WinterInfo(this);
        }
    }
}
