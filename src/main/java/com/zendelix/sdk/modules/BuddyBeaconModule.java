package com.zendelix.sdk.modules;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.buddybeacon.UserSuggestion;

import java.util.List;

/**
 * Buddy beacon (live location sharing) module of the SDK.
 */
public interface BuddyBeaconModule {

    /** Sends the user's position to the followers; true when the server took it. */
    BaseRequest<Boolean> sendBeacon(ApiLocation location);

    /** The users (other than the signed-in one) whose name contains the text, all without text. */
    BaseRequest<List<UserSuggestion>> loadUserSuggestions(String query);
}
