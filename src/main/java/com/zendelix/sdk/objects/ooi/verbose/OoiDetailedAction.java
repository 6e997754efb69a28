/*
 * Declares one handle overload for each of the thirty concrete detailed types, so callers can
 * branch on the runtime class without instanceof checks. Each class's apply calls handle(this),
 * and the static type of this picks the overload at compile time. An implementation must supply
 * every overload. A new subtype needs its own overload here, or its apply has none to call.
 */
package com.zendelix.sdk.objects.ooi.verbose;

/**
 * Receives a detailed content object as its concrete type: {@link OoiDetailed#apply} calls the
 * one handle method that matches.
 */
public interface OoiDetailedAction {

    void handle(AccessibilityReport accessibilityReport);

    void handle(AvalancheReport avalancheReport);

    void handle(Basket basket);

    void handle(Challenge challenge);

    void handle(Comment comment);

    void handle(Condition condition);

    void handle(CustomPage customPage);

    void handle(Document document);

    void handle(Event event);

    void handle(Facility facility);

    void handle(Gastronomy gastronomy);

    void handle(Guide guide);

    void handle(Hut hut);

    void handle(Image image);

    void handle(KnowledgePage knowledgePage);

    void handle(LandingPage landingPage);

    void handle(Literature literature);

    void handle(Lodging lodging);

    void handle(Offer offer);

    void handle(Organization organization);

    void handle(Poi poi);

    void handle(Region region);

    void handle(SkiResort skiResort);

    void handle(SocialGroup socialGroup);

    void handle(Story story);

    void handle(Task task);

    void handle(Tour tour);

    void handle(Track track);

    void handle(User user);

    void handle(Webcam webcam);
}
