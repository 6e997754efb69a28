package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zendelix.sdk.objects.ooi.Contact;
import com.zendelix.sdk.objects.ooi.HolderInfo;
import com.zendelix.sdk.objects.ooi.LandlordInfo;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * A hut in full, with its landlord and holder (JSON via ObjectMappers).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class Hut extends OoiDetailed {

    /** How near, in meters, a user comes before this place is announced; 0 when unset. */
    private double notificationDistance;

    private Contact contact;
    private HolderInfo holderInfo;
    private LandlordInfo landlordInfo;

    /**
     * Private and without a builder, so huts come from deserialization.
     */
    private Hut() {
    }

    @Override
    public OoiType getType() {
        return OoiType.HUT;
    }

    public Contact getContact() {
        return contact;
    }

    public HolderInfo getHolderInfo() {
        return holderInfo;
    }

    public LandlordInfo getLandlordInfo() {
        return landlordInfo;
    }

    /**
     * Primitive, so a hut whose JSON lacks the distance reports 0, which means unset.
     */
    public double getNotificationDistance() {
        return notificationDistance;
    }

    @Override
    public void apply(OoiDetailedAction action) {
        action.handle(this);
    }
}
