package com.zendelix.sdk.objects.ooi.snippet;

import com.zendelix.sdk.objects.buddybeacon.BuddyBeacon;

/**
 * The buddy beacon an {@link OtherSnippet} shows (JSON via ObjectMappers).
 */
public class BuddyBeaconSnippetData extends OtherSnippetData {

    private BuddyBeacon buddyBeacon;

    private BuddyBeaconSnippetData() {
        // The class fixes the type, so the data always matches the BUDDY_BEACON constant.
        super(Type.BUDDY_BEACON);
    }

    public BuddyBeacon getBuddyBeacon() {
        return buddyBeacon;
    }
}
