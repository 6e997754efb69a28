/*
 * Bundles the free texts attached to a content object, a user or an avalanche report: twenty-two
 * optional strings plus two string lists of recommended books and maps. A Texts has no setters. It
 * is read from JSON or made with builder() or newBuilder(), and build() copies every field of the
 * Builder through the private constructor. The Builder offers setters for sixteen of the strings,
 * while the other six strings and both lists can only be carried over by newBuilder() from an
 * existing Texts. Getters return the stored value unchanged, so null means the text is absent.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The texts of a content object, a user or an avalanche report. Each may be null; the formatted
 * ones hold HTML (JSON via ObjectMappers; the short and long texts are written as "short" and
 * "long").
 */
public class Texts {

    /**
     * These annotations give the fields the JSON names short and long, which match the names
     * Jackson derives from getShort and getLong, so each field and its getter form one property.
     */
    @JsonProperty("short")
    private String shortText;
    @JsonProperty("long")
    private String longText;
    /**
     * Plain fields with no default, so any text not supplied stays null.
     */
    private String directions;
    private String startingPoint;
    private String destination;
    private String gettingThere;
    private String publicTransit;
    private String parking;
    private String tip;
    private String terms;
    private String safetyGuidelines;
    private String equipment;
    private String additionalInformation;
    /**
     * riskDescription through trend serve reports rather than route descriptions; of these,
     * highlights, avalancheDanger, snowpackStructure and trend have no Builder setter.
     */
    private String riskDescription;
    private String weatherDescription;
    private String businessHours;
    private String menuTitle;
    private String aboutMe;
    private String highlights;
    private String avalancheDanger;
    private String snowpackStructure;
    private String trend;
    /**
     * The two lists are the only fields that are not Strings; the constructor and newBuilder pass
     * them on by reference, not as copies.
     */
    private List<String> recommendedLiterature;
    private List<String> recommendedMaps;

    /**
     * Leaves every field null; the only other constructor takes a Builder.
     */
    private Texts() {
    }

    /**
     * Copies all twenty-four fields, including those the Builder has no setter for, so values put
     * into a Builder by newBuilder survive build().
     */
    private Texts(Builder builder) {
        this.shortText = builder.shortText;
        this.longText = builder.longText;
        this.directions = builder.directions;
        this.startingPoint = builder.startingPoint;
        this.destination = builder.destination;
        this.gettingThere = builder.gettingThere;
        this.publicTransit = builder.publicTransit;
        this.parking = builder.parking;
        this.tip = builder.tip;
        this.terms = builder.terms;
        this.safetyGuidelines = builder.safetyGuidelines;
        this.equipment = builder.equipment;
        this.additionalInformation = builder.additionalInformation;
        this.riskDescription = builder.riskDescription;
        this.weatherDescription = builder.weatherDescription;
        this.businessHours = builder.businessHours;
        this.menuTitle = builder.menuTitle;
        this.aboutMe = builder.aboutMe;
        this.highlights = builder.highlights;
        this.avalancheDanger = builder.avalancheDanger;
        this.snowpackStructure = builder.snowpackStructure;
        this.trend = builder.trend;
        this.recommendedLiterature = builder.recommendedLiterature;
        this.recommendedMaps = builder.recommendedMaps;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** A builder holding all of these texts. */
    public Builder newBuilder() {
        // Every field is copied, including the six strings and two lists without a Builder setter,
        // so this is the only way to keep them while changing others; e.g.
        // texts.newBuilder().tip("Start early").build() keeps highlights, trend and both lists and
        // replaces only the tip. The lists are the same List objects, so if a list is mutable, a
        // change made through getRecommendedMaps() on one Texts is seen by the other.
        Builder builder = new Builder();
        builder.shortText = shortText;
        builder.longText = longText;
        builder.directions = directions;
        builder.startingPoint = startingPoint;
        builder.destination = destination;
        builder.gettingThere = gettingThere;
        builder.publicTransit = publicTransit;
        builder.parking = parking;
        builder.tip = tip;
        builder.terms = terms;
        builder.safetyGuidelines = safetyGuidelines;
        builder.equipment = equipment;
        builder.additionalInformation = additionalInformation;
        builder.riskDescription = riskDescription;
        builder.weatherDescription = weatherDescription;
        builder.businessHours = businessHours;
        builder.menuTitle = menuTitle;
        builder.aboutMe = aboutMe;
        builder.highlights = highlights;
        builder.avalancheDanger = avalancheDanger;
        builder.snowpackStructure = snowpackStructure;
        builder.trend = trend;
        builder.recommendedLiterature = recommendedLiterature;
        builder.recommendedMaps = recommendedMaps;
        return builder;
    }

    /** A short summary. */
    public String getShort() {
        return shortText;
    }

    /** The full description. */
    public String getLong() {
        return longText;
    }

    public String getDirections() {
        return directions;
    }

    public String getStartingPoint() {
        return startingPoint;
    }

    public String getDestination() {
        return destination;
    }

    public String getGettingThere() {
        return gettingThere;
    }

    public String getPublicTransit() {
        return publicTransit;
    }

    public String getParking() {
        return parking;
    }

    /** The author's tip. */
    public String getTip() {
        return tip;
    }

    public String getTerms() {
        return terms;
    }

    public String getSafetyGuidelines() {
        return safetyGuidelines;
    }

    public String getEquipment() {
        return equipment;
    }

    public String getAdditionalInformation() {
        return additionalInformation;
    }

    /** Risks noted in a condition report. */
    public String getRiskDescription() {
        return riskDescription;
    }

    /** Weather noted in a condition or avalanche report. */
    public String getWeatherDescription() {
        return weatherDescription;
    }

    public String getBusinessHours() {
        return businessHours;
    }

    /** The title a project page shows in menus. */
    public String getMenuTitle() {
        return menuTitle;
    }

    /** A user's self-description. */
    public String getAboutMe() {
        return aboutMe;
    }

    /** Avalanche report: the key message. */
    public String getHighlights() {
        return highlights;
    }

    /** Avalanche report: the danger description. */
    public String getAvalancheDanger() {
        return avalancheDanger;
    }

    /** Avalanche report: the snowpack description. */
    public String getSnowpackStructure() {
        return snowpackStructure;
    }

    /** Avalanche report: how the danger develops. */
    public String getTrend() {
        return trend;
    }

    /** Books the author recommends, as free text. */
    public List<String> getRecommendedLiterature() {
        return recommendedLiterature;
    }

    /** Maps the author recommends, as free text. */
    public List<String> getRecommendedMaps() {
        return recommendedMaps;
    }

    /**
     * Holds the same twenty-four fields as Texts; each setter returns this for chaining, and a
     * later call overwrites an earlier one.
     */
    public static final class Builder {

        private String shortText;
        private String longText;
        private String directions;
        private String startingPoint;
        private String destination;
        private String gettingThere;
        private String publicTransit;
        private String parking;
        private String tip;
        private String terms;
        private String safetyGuidelines;
        private String equipment;
        private String additionalInformation;
        private String riskDescription;
        private String weatherDescription;
        private String businessHours;
        private String menuTitle;
        private String aboutMe;
        private String highlights;
        private String avalancheDanger;
        private String snowpackStructure;
        private String trend;
        private List<String> recommendedLiterature;
        private List<String> recommendedMaps;

        /**
         * Private, so a Builder only comes from Texts.builder(), with every field null, or
         * Texts.newBuilder(), with the values of an existing Texts.
         */
        private Builder() {
        }

        /**
         * Passing null clears a text, as with every setter below; no setter trims or checks its
         * value.
         */
        public Builder longText(String longText) {
            this.longText = longText;
            return this;
        }

        public Builder shortText(String shortText) {
            this.shortText = shortText;
            return this;
        }

        /**
         * aboutMe belongs to a user's texts, while riskDescription and weatherDescription are used
         * by condition reports; the Builder does not enforce which kind of object a text belongs
         * to.
         */
        public Builder aboutMe(String aboutMe) {
            this.aboutMe = aboutMe;
            return this;
        }

        public Builder riskDescription(String riskDescription) {
            this.riskDescription = riskDescription;
            return this;
        }

        public Builder weatherDescription(String weatherDescription) {
            this.weatherDescription = weatherDescription;
            return this;
        }

        public Builder directions(String directions) {
            this.directions = directions;
            return this;
        }

        public Builder startingPoint(String startingPoint) {
            this.startingPoint = startingPoint;
            return this;
        }

        public Builder destination(String destination) {
            this.destination = destination;
            return this;
        }

        public Builder gettingThere(String gettingThere) {
            this.gettingThere = gettingThere;
            return this;
        }

        public Builder publicTransit(String publicTransit) {
            this.publicTransit = publicTransit;
            return this;
        }

        public Builder parking(String parking) {
            this.parking = parking;
            return this;
        }

        public Builder tip(String tip) {
            this.tip = tip;
            return this;
        }

        public Builder terms(String terms) {
            this.terms = terms;
            return this;
        }

        public Builder safetyGuidelines(String safetyGuidelines) {
            this.safetyGuidelines = safetyGuidelines;
            return this;
        }

        public Builder equipment(String equipment) {
            this.equipment = equipment;
            return this;
        }

        public Builder additionalInformation(String additionalInformation) {
            this.additionalInformation = additionalInformation;
            return this;
        }

        /**
         * Fields without a setter, such as businessHours or recommendedMaps, are null here unless
         * this Builder came from newBuilder(); e.g. builder().tip("x").build() has twenty-three
         * null fields.
         */
        public Texts build() {
            return new Texts(this);
        }
    }
}
