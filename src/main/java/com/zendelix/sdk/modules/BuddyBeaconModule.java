package com.zendelix.sdk.modules;

/**
 * Buddy beacon (live location sharing) module of the SDK. Its calls come with the buddy beacon features.
 */
public interface BuddyBeaconModule {
}
