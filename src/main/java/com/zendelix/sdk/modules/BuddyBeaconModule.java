package com.zendelix.sdk.modules;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.objects.ApiLocation;

/**
 * Buddy beacon (live location sharing) module of the SDK.
 */
public interface BuddyBeaconModule {

    /** Sends the user's position to the followers; true when the server took it. */
    BaseRequest<Boolean> sendBeacon(ApiLocation location);
}
