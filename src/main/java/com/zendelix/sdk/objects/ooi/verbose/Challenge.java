package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zendelix.sdk.objects.ooi.ChallengeParticipant;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.OrganizationSnippet;
import com.zendelix.sdk.objects.ooi.snippet.ProfileBadge;
import java.util.Collections;
import java.util.List;

/**
 * A challenge in full, with the user's participation (JSON via ObjectMappers).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class Challenge extends OoiDetailed {

    private ChallengeParticipant challengeParticipant;
    private List<OrganizationSnippet> sponsoredBy;
    private ChallengeParticipant.Goal goal;
    private List<ProfileBadge> profileBadges;
    /**
     * Primitive, so a JSON without "finished" gives false and the challenge counts as running.
     */
    private boolean finished;
    private String prizeButtonUrl;

    private Challenge() {
    }

    @Override
    public OoiType getType() {
        return OoiType.CHALLENGE;
    }

    public ChallengeParticipant getChallengeParticipant() {
        return challengeParticipant;
    }

    /** What the challenge asks for; may be null. */
    public ChallengeParticipant.Goal getGoal() {
        return goal;
    }

    /**
     * A null list reads as empty, and NON_EMPTY then omits the empty list from the JSON.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<OrganizationSnippet> getSponsoredBy() {
        return sponsoredBy != null ? sponsoredBy : Collections.emptyList();
    }

    /** The badges a participant earns; may be null. */
    public List<ProfileBadge> getProfileBadges() {
        return profileBadges;
    }

    /** Whether the challenge is over. */
    public boolean isFinished() {
        return finished;
    }

    /** The page of the challenge's rewards; may be null. */
    public String getPrizeButtonUrl() {
        return prizeButtonUrl;
    }

    /** Whether the challenge still takes progress, i.e. is not over. */
    @JsonIgnore
    public boolean isRunning() {
        return !finished;
    }

    @Override
    public void apply(OoiDetailedAction action) {
        action.handle(this);
    }
}
