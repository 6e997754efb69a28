/*
 * Tells Jackson which OoiSnippet subclass to create for a snippet's JSON, once a mapper registers
 * this class as the mix-in for OoiSnippet. The type id is the existing "type" property, which
 * stays visible so the object still reads its own type, and writing adds no extra id. A missing
 * type, or a name not listed, falls back to a plain OoiSnippet. Each listed name equals an OoiType
 * raw value, the lower-case enum name, so "skiresort" matches SKIRESORT.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Jackson mix-in for {@link OoiSnippet}: a snippet's class follows from its {@code type} property
 * (the {@link OoiType} raw value), which stays readable on the object. A snippet without a type, or
 * with one no class is registered for, reads as a plain {@link OoiSnippet}.
 */
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.EXISTING_PROPERTY,
        property = "type",
        visible = true,
        defaultImpl = OoiSnippet.class)
@JsonSubTypes({
        // A new OoiType needs an entry here with its raw value, or such snippets read as plain
        // OoiSnippet. SocialGroupSnippet is abstract, so "social_group" points at the full
        // SocialGroup class from the verbose package. "other" reads as OtherSnippet, whose data
        // then picks its own subclass.
        @JsonSubTypes.Type(value = AccessibilityReportSnippet.class, name = "accessibility_report"),
        @JsonSubTypes.Type(value = AvalancheReportSnippet.class, name = "avalanche_report"),
        @JsonSubTypes.Type(value = BasketSnippet.class, name = "basket"),
        @JsonSubTypes.Type(value = ChallengeSnippet.class, name = "challenge"),
        @JsonSubTypes.Type(value = CommentSnippet.class, name = "comment"),
        @JsonSubTypes.Type(value = ConditionSnippet.class, name = "condition"),
        @JsonSubTypes.Type(value = CustomPageSnippet.class, name = "custom_page"),
        @JsonSubTypes.Type(value = DocumentSnippet.class, name = "document"),
        @JsonSubTypes.Type(value = EventSnippet.class, name = "event"),
        @JsonSubTypes.Type(value = FacilitySnippet.class, name = "facility"),
        @JsonSubTypes.Type(value = GastronomySnippet.class, name = "gastronomy"),
        @JsonSubTypes.Type(value = GuideSnippet.class, name = "guide"),
        @JsonSubTypes.Type(value = HutSnippet.class, name = "hut"),
        @JsonSubTypes.Type(value = ImageSnippet.class, name = "image"),
        @JsonSubTypes.Type(value = KnowledgePageSnippet.class, name = "knowledge_page"),
        @JsonSubTypes.Type(value = LandingPageSnippet.class, name = "landing_page"),
        @JsonSubTypes.Type(value = LiteratureSnippet.class, name = "literature"),
        @JsonSubTypes.Type(value = LodgingSnippet.class, name = "lodging"),
        @JsonSubTypes.Type(value = OfferSnippet.class, name = "offer"),
        @JsonSubTypes.Type(value = OrganizationSnippet.class, name = "organization"),
        @JsonSubTypes.Type(value = OtherSnippet.class, name = "other"),
        @JsonSubTypes.Type(value = PoiSnippet.class, name = "poi"),
        @JsonSubTypes.Type(value = RegionSnippet.class, name = "region"),
        @JsonSubTypes.Type(value = SkiResortSnippet.class, name = "skiresort"),
        @JsonSubTypes.Type(value = com.zendelix.sdk.objects.ooi.verbose.SocialGroup.class, name = "social_group"),
        @JsonSubTypes.Type(value = StorySnippet.class, name = "story"),
        @JsonSubTypes.Type(value = TaskSnippet.class, name = "task"),
        @JsonSubTypes.Type(value = TourSnippet.class, name = "tour"),
        @JsonSubTypes.Type(value = TrackSnippet.class, name = "track"),
        @JsonSubTypes.Type(value = UserSnippet.class, name = "user"),
        @JsonSubTypes.Type(value = WebcamSnippet.class, name = "webcam")})
public abstract class OoiSnippetMixin {
}
