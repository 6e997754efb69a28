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

    /** The users who follow the signed-in user's beacon. */
    BaseRequest<List<UserSuggestion>> loadFollowers();

    /** Lets the users follow the beacon (added) or no longer (removed); answers the followers after it. */
    BaseRequest<List<UserSuggestion>> updateFollowers(List<String> added, List<String> removed);

    /** The beacon's follow link (anyone who has it may follow); null while there is none. */
    BaseRequest<String> loadFollowLink();

    /** Makes the beacon's follow link (or answers the one there is). */
    BaseRequest<String> createFollowLink();

    /** Revokes the follow link; true when the server took it. */
    BaseRequest<Boolean> revokeFollowLink();
}
