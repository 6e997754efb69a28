package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A user's place in a social group: a member, invited by the group, or asking to join (JSON via
 * ObjectMappers).
 */
public class SocialGroupParticipant {

    /**
     * Maps the id field directly, whatever getters are present.
     */
    @JsonProperty("id")
    private String id;
    /**
     * All three flags are false when the JSON omits them.
     */
    private boolean accepted;
    private boolean invited;
    private boolean requestor;

    private SocialGroupParticipant() {
    }

    /**
     * Only the id is set, so a built participant has all three flags false.
     */
    private SocialGroupParticipant(Builder builder) {
        this.id = builder.id;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The user's id. */
    public String getId() {
        return id;
    }

    /** True once the user belongs to the group. */
    public boolean isAccepted() {
        return accepted;
    }

    /** True while the group's invitation is open. */
    public boolean isInvited() {
        return invited;
    }

    /** True while the user's request to join is open. */
    public boolean isRequestor() {
        return requestor;
    }

    public static final class Builder {

        private String id;

        private Builder() {
        }

        /** @param id the user's id */
        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public SocialGroupParticipant build() {
            return new SocialGroupParticipant(this);
        }
    }
}
