package com.zendelix.sdk.objects.ooi.snippet;

import com.zendelix.sdk.objects.ooi.GroupState;
import com.zendelix.sdk.objects.ooi.SocialGroupParticipant;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder;

import java.util.List;

/**
 * A social group as lists and maps show it: every social group, read as a snippet or in full, is a
 * {@link com.zendelix.sdk.objects.ooi.verbose.SocialGroup}.
 */
public abstract class SocialGroupSnippet extends OoiDetailed {

    /**
     * Abstract, so JSON never yields this class directly; the mixin maps social_group to the
     * concrete SocialGroup.
     */
    protected SocialGroupSnippet() {
    }

    protected SocialGroupSnippet(OoiDetailedBuilder<?, ?> builder) {
        super(builder);
    }

    public abstract GroupState getGroupState();

    /** Never null. */
    public abstract List<SocialGroupParticipant> getParticipants();

    /**
     * Dispatches to handle(SocialGroupSnippet) for every subclass that does not override apply
     * again.
     */
    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }
}
