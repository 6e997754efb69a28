/*
 * Full gastronomy as an OoiDetailed subtype whose own fields, a contact and an announcement
 * distance, have no builder setters. The constructor reads both from the builder's source, so
 * builder() yields a null contact and distance 0. newBuilder().build() carries them over, along
 * with the common fields copied by super(source). apply() passes this to the action's handle
 * overload for Gastronomy.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zendelix.sdk.objects.ooi.Contact;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * A gastronomy in full (JSON via ObjectMappers).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class Gastronomy extends OoiDetailed {

    /** How near, in meters, a user comes before this place is announced; 0 when unset. */
    private double notificationDistance;

    private Contact contact;

    private Gastronomy() {
    }

    private Gastronomy(Builder builder) {
        super(builder);
        contact = builder.source != null ? builder.source.contact : null;
        notificationDistance = builder.source != null ? builder.source.notificationDistance : 0;
    }

    @Override
    public OoiType getType() {
        return OoiType.GASTRONOMY;
    }

    public Contact getContact() {
        return contact;
    }

    public double getNotificationDistance() {
        return notificationDistance;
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
     * Builds a gastronomy; {@link #newBuilder()} starts from a copy of an existing one.
     */
    public static class Builder extends OoiDetailedBuilder<Builder, Gastronomy> {

        /**
         * The gastronomy newBuilder() started from, null for builder(); it is the only way contact
         * and notificationDistance reach a built instance.
         */
        private final Gastronomy source;

        public Builder() {
            source = null;
        }

        Builder(Gastronomy source) {
            super(source);
            this.source = source;
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public Gastronomy build() {
            return new Gastronomy(this);
        }
    }
}
