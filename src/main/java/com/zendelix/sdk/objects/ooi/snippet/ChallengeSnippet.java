package com.zendelix.sdk.objects.ooi.snippet;

import com.zendelix.sdk.objects.ooi.ChallengeParticipant;

import java.util.List;

/**
 * A challenge as lists and maps show it (JSON via ObjectMappers).
 */
public class ChallengeSnippet extends OoiSnippet {

    private String templateTitle;
    private ChallengeGoal goal;
    private List<OrganizationSnippet> sponsoredBy;
    private List<ProfileBadge> profileBadges;
    /**
     * Primitives read as 0 and false when the JSON lacks them, so a missing count looks like no
     * participants.
     */
    private int participantsCount;
    private ChallengeParticipant challengeParticipant;
    private boolean finished;
    private String endDate;

    protected ChallengeSnippet() {
    }

    /** A title with placeholders for the goal; may be null. */
    public String getTemplateTitle() {
        return templateTitle;
    }

    /**
     * May be null; not defaulted.
     */
    public ChallengeGoal getGoal() {
        return goal;
    }

    /** The sponsoring organizations; may be null. */
    public List<OrganizationSnippet> getSponsoredBy() {
        return sponsoredBy;
    }

    /** May be null. */
    public List<ProfileBadge> getProfileBadges() {
        return profileBadges;
    }

    public int getParticipantsCount() {
        return participantsCount;
    }

    /** The current user's participation; null when not participating. */
    public ChallengeParticipant getChallengeParticipant() {
        return challengeParticipant;
    }

    public boolean isFinished() {
        return finished;
    }

    /** When the challenge ends, as an ISO-8601 date or time; null when it has no end. */
    public String getEndDate() {
        return endDate;
    }

    @Override
    public void apply(OoiSnippetAction action) {
        // Dispatches to the challenge overload of handle.
        action.handle(this);
    }
}
