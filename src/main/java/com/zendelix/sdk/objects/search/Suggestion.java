package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A type-ahead suggestion (JSON via ObjectMappers). Its class follows from its {@code type}: a search
 * term, a coordinate, a location or a content object.
 */
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.EXISTING_PROPERTY,
        property = "type",
        visible = true)
@JsonSubTypes({
        // EXISTING_PROPERTY with visible=true also fills the type field from "type".
        // EnterCoordinatesSuggestion is not listed, since it never arrives as JSON.
        @JsonSubTypes.Type(value = SearchSuggestion.class, name = "SEARCH"),
        @JsonSubTypes.Type(value = CoordinateSuggestion.class, name = "COORDINATE"),
        @JsonSubTypes.Type(value = LocationSuggestion.class, name = "LOCATION"),
        @JsonSubTypes.Type(value = OoiSuggestion.class,
                names = {"REGION", "HUT", "LODGING", "POI", "SKIRESORT", "TOUR"})
})
public abstract class Suggestion {

    /** The kinds of suggestions. */
    public enum Type {
        SEARCH,
        COORDINATE,
        LOCATION,
        REGION,
        HUT,
        LODGING,
        POI,
        SKIRESORT,
        TOUR
    }

    /** Collects the fields every suggestion has; the builders of the suggestion classes extend it. */
    public abstract static class Builder {

        /**
         * Package-private, so only builders in this package set them.
         */
        String id;
        String title;

        Builder() {
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }
    }

    private String id;
    private String title;
    private String subtitle;
    private Type type;

    // Used by deserialization and by subclasses created without a builder.
    Suggestion() {
    }

    // Builders set only id and title; subtitle and type stay null.
    Suggestion(Builder builder) {
        id = builder.id;
        title = builder.title;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /** May be null. */
    public String getSubtitle() {
        return subtitle;
    }

    public Type getType() {
        return type;
    }

    /**
     * Calls the action's handle method for this suggestion's class.
     */
    public abstract void apply(ISuggestionAction action);
}
