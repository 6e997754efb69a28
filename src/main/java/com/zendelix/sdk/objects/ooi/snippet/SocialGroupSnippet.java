package com.zendelix.sdk.objects.ooi.snippet;

import com.zendelix.sdk.objects.ooi.GroupState;
import com.zendelix.sdk.objects.ooi.SocialGroupParticipant;

import java.util.ArrayList;
import java.util.List;

/**
 * A social group as lists and maps show it (JSON via ObjectMappers).
 */
public class SocialGroupSnippet extends OoiSnippet {

    private GroupState groupState;
    private List<SocialGroupParticipant> participants = new ArrayList<>();

    protected SocialGroupSnippet() {
    }

    public GroupState getGroupState() {
        return groupState;
    }

    /** Never null. */
    public List<SocialGroupParticipant> getParticipants() {
        return participants != null ? participants : new ArrayList<>();
    }

    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }
}
