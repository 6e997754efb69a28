package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zendelix.sdk.objects.ooi.Contact;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * A lodging in full (JSON via ObjectMappers).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class Lodging extends OoiDetailed {

    /** How near, in meters, a user comes before this place is announced; 0 when unset. */
    private double notificationDistance;

    private Contact contact;

    /**
     * Private and without a builder, so lodgings come from deserialization.
     */
    private Lodging() {
    }

    @Override
    public OoiType getType() {
        return OoiType.LODGING;
    }

    public Contact getContact() {
        return contact;
    }

    /**
     * Primitive, so a missing distance reads as 0, which means unset.
     */
    public double getNotificationDistance() {
        return notificationDistance;
    }

    @Override
    public void apply(OoiDetailedAction action) {
        action.handle(this);
    }
}
