/*
 * Models a social group in full, adding its state, participants, related regions and activities.
 * It extends SocialGroupSnippet rather than OoiDetailed. A group comes from JSON reading through
 * the private no-arg constructor, or from the nested Builder. builder() starts empty and
 * newBuilder() starts from this group's values. build() passes the builder to the private
 * constructor, which hands it to the parent first and then takes the four group fields.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.GroupState;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.SocialGroupParticipant;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.SocialGroupSnippet;
import java.util.Collections;
import java.util.List;

/**
 * A social group in full, with its participants (JSON via ObjectMappers).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class SocialGroup extends SocialGroupSnippet {

    /**
     * Null when unset; there is no default.
     */
    private GroupState groupState;
    private List<SocialGroupParticipant> participants;
    private List<RelatedRegion> regions;
    private List<Category> activities;

    private SocialGroup() {
    }

    private SocialGroup(Builder builder) {
        // The parent constructor runs first and sets the inherited fields from the same builder;
        // the group fields follow.
        super(builder);
        groupState = builder.groupState;
        // The lists are assigned, not copied, so the group holds the exact list objects the
        // builder had.
        participants = builder.participants;
        regions = builder.regions;
        activities = builder.activities;
    }

    @Override
    public OoiType getType() {
        return OoiType.SOCIAL_GROUP;
    }

    public GroupState getGroupState() {
        return groupState;
    }

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<SocialGroupParticipant> getParticipants() {
        // All three list getters return an empty list for null, and NON_EMPTY drops empty lists
        // when writing; for example, a builder given participants(null) yields a group whose
        // getParticipants() is empty.
        return participants != null ? participants : Collections.emptyList();
    }

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<RelatedRegion> getRegions() {
        return regions != null ? regions : Collections.emptyList();
    }

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<Category> getActivities() {
        return activities != null ? activities : Collections.emptyList();
    }

    @Override
    public void apply(OoiDetailedAction action) {
        action.handle(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Builds a socialgroup; {@link #newBuilder()} starts from a copy of an existing one.
     */
    public static class Builder extends OoiDetailedBuilder<Builder, SocialGroup> {

        /**
         * The group newBuilder started from, or null for a builder made by builder().
         */
        private final SocialGroup source;
        private GroupState groupState;
        private List<SocialGroupParticipant> participants;
        private List<RelatedRegion> regions;
        private List<Category> activities;

        public Builder() {
            source = null;
        }

        Builder(SocialGroup source) {
            super(source);
            this.source = source;
            // These assignments copy references, so a builder from newBuilder shares its
            // participant, region and activity lists with the source group until a setter replaces
            // them.
            groupState = source.groupState;
            participants = source.participants;
            regions = source.regions;
            activities = source.activities;
        }

        public Builder groupState(GroupState groupState) {
            // Null is accepted and leaves getGroupState null on the built group.
            this.groupState = groupState;
            return this;
        }

        public Builder participants(List<SocialGroupParticipant> participants) {
            // Stores the given list itself; a later change to that list also shows in any group
            // built from this builder.
            this.participants = participants;
            return this;
        }

        public Builder regions(List<RelatedRegion> regions) {
            this.regions = regions;
            return this;
        }

        public Builder activities(List<Category> activities) {
            this.activities = activities;
            return this;
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public SocialGroup build() {
            // Each call makes a new group from the builder's current values, so one builder can
            // build several groups.
            return new SocialGroup(this);
        }
    }
}
