package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.CommunityInfo;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The full form of a content object as its detail page shows it (JSON via ObjectMappers). The
 * {@code type} property picks the concrete class when reading an {@code OoiDetailed}; each
 * concrete class also reads on its own, without a type, and always writes its type.
 */
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.EXISTING_PROPERTY,
        property = "type",
        visible = true)
@JsonSubTypes({
        @JsonSubTypes.Type(value = AccessibilityReport.class, name = "accessibility_report"),
        @JsonSubTypes.Type(value = AvalancheReport.class, name = "avalanche_report"),
        @JsonSubTypes.Type(value = Basket.class, name = "basket"),
        @JsonSubTypes.Type(value = Challenge.class, name = "challenge"),
        @JsonSubTypes.Type(value = Comment.class, name = "comment"),
        @JsonSubTypes.Type(value = Condition.class, name = "condition"),
        @JsonSubTypes.Type(value = CustomPage.class, name = "custom_page"),
        @JsonSubTypes.Type(value = Document.class, name = "document"),
        @JsonSubTypes.Type(value = Event.class, name = "event"),
        @JsonSubTypes.Type(value = Facility.class, name = "facility"),
        @JsonSubTypes.Type(value = Gastronomy.class, name = "gastronomy"),
        @JsonSubTypes.Type(value = Guide.class, name = "guide"),
        @JsonSubTypes.Type(value = Hut.class, name = "hut"),
        @JsonSubTypes.Type(value = Image.class, name = "image"),
        @JsonSubTypes.Type(value = KnowledgePage.class, name = "knowledge_page"),
        @JsonSubTypes.Type(value = LandingPage.class, name = "landing_page"),
        @JsonSubTypes.Type(value = Literature.class, name = "literature"),
        @JsonSubTypes.Type(value = Lodging.class, name = "lodging"),
        @JsonSubTypes.Type(value = Offer.class, name = "offer"),
        @JsonSubTypes.Type(value = Organization.class, name = "organization"),
        @JsonSubTypes.Type(value = Poi.class, name = "poi"),
        @JsonSubTypes.Type(value = Region.class, name = "region"),
        @JsonSubTypes.Type(value = SkiResort.class, name = "skiresort"),
        @JsonSubTypes.Type(value = SocialGroup.class, name = "social_group"),
        @JsonSubTypes.Type(value = Story.class, name = "story"),
        @JsonSubTypes.Type(value = Task.class, name = "task"),
        @JsonSubTypes.Type(value = Tour.class, name = "tour"),
        @JsonSubTypes.Type(value = Track.class, name = "track"),
        @JsonSubTypes.Type(value = User.class, name = "user"),
        @JsonSubTypes.Type(value = Webcam.class, name = "webcam")
})
public abstract class OoiDetailed extends OoiSnippet {

    private String id;
    private String title;
    private Category category;
    private Meta meta;
    private ApiLocation point;
    private Texts texts;
    private List<Image> images;
    private List<Label> labels;
    private CommunityInfo communityInfo;
    private List<String> protectedAreaIds;
    private Map<String, List<String>> relatedIds;
    private String bookingUrl;
    private String bookingText;
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    private boolean forecastAvailable;

    protected OoiDetailed() {
    }

    protected OoiDetailed(OoiDetailedBuilder<?, ?> builder) {
        id = builder.id;
        title = builder.title;
        category = builder.category;
        meta = builder.meta;
        point = builder.point;
        texts = builder.texts;
        images = builder.images;
        labels = builder.labels;
        communityInfo = builder.communityInfo;
        protectedAreaIds = builder.protectedAreaIds;
        relatedIds = builder.relatedIds;
        bookingUrl = builder.bookingUrl;
        bookingText = builder.bookingText;
        forecastAvailable = builder.forecastAvailable;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getTitle() {
        return title;
    }

    /**
     * Always the type of the concrete class.
     */
    @Override
    public abstract OoiType getType();

    @Override
    public Category getCategory() {
        return category;
    }

    public Meta getMeta() {
        return meta;
    }

    public ApiLocation getPoint() {
        return point;
    }

    public Texts getTexts() {
        return texts;
    }

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<Image> getImages() {
        return images != null ? images : Collections.emptyList();
    }

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @Override
    public List<Label> getLabels() {
        return labels != null ? labels : Collections.emptyList();
    }

    public boolean hasLabel(Label label) {
        return labels != null && labels.contains(label);
    }

    public CommunityInfo getCommunityInfo() {
        return communityInfo;
    }

    /** Ids of the protected areas (regions) the object lies in, as the server sends them; may be null. */
    public List<String> getProtectedAreaIds() {
        return protectedAreaIds;
    }

    /**
     * Ids of the objects related to this one, by kind of relation as the server names it
     * ({@code stages}, {@code restStops}, {@code literature} ...); may be null.
     */
    public Map<String, List<String>> getRelatedIds() {
        return relatedIds;
    }

    /** Whether the server has a weather forecast for the object. */
    public boolean isForecastAvailable() {
        return forecastAvailable;
    }

    /** The page where the object (a lodging, hut or offer) is booked; may be null. */
    public String getBookingUrl() {
        return bookingUrl;
    }

    /** The label of the booking button; may be null. */
    public String getBookingText() {
        return bookingText;
    }

    /**
     * Calls the handle method of the action that takes this object's class.
     */
    public abstract void apply(OoiDetailedAction action);
}
