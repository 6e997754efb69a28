package com.zendelix.sdk.objects.ooi.snippet;

/**
 * Receives a snippet by its own class: {@link OoiSnippet#apply(OoiSnippetAction)} calls the
 * {@code handle} method for the snippet's class. Snippets without a method of their own (plain
 * snippets, {@link OtherSnippet}) reach {@link #handle(OoiSnippet)}.
 */
public interface OoiSnippetAction {

    /**
     * Called for plain snippets, OtherSnippet and any subclass that does not override apply.
     */
    void handle(OoiSnippet snippet);

    /**
     * A new snippet class needs an overload here and an apply override in the class; every
     * implementation of this interface then has to add the method too.
     */
    void handle(AccessibilityReportSnippet snippet);

    void handle(AvalancheReportSnippet snippet);

    void handle(BasketSnippet snippet);

    void handle(ChallengeSnippet snippet);

    void handle(CommentSnippet snippet);

    void handle(ConditionSnippet snippet);

    void handle(CustomPageSnippet snippet);

    void handle(DocumentSnippet snippet);

    void handle(EventSnippet snippet);

    void handle(FacilitySnippet snippet);

    void handle(GastronomySnippet snippet);

    void handle(GuideSnippet snippet);

    void handle(HutSnippet snippet);

    void handle(ImageSnippet snippet);

    void handle(KnowledgePageSnippet snippet);

    void handle(LandingPageSnippet snippet);

    void handle(LiteratureSnippet snippet);

    void handle(LodgingSnippet snippet);

    void handle(OfferSnippet snippet);

    void handle(OrganizationSnippet snippet);

    void handle(PoiSnippet snippet);

    void handle(RegionSnippet snippet);

    void handle(SkiResortSnippet snippet);

    void handle(SocialGroupSnippet snippet);

    void handle(StorySnippet snippet);

    void handle(TaskSnippet snippet);

    void handle(TourSnippet snippet);

    void handle(TrackSnippet snippet);

    void handle(UserSnippet snippet);

    void handle(WebcamSnippet snippet);
}
