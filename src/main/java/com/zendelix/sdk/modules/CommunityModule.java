package com.zendelix.sdk.modules;

/**
 * Community module of the SDK.
 */
public interface CommunityModule {
}
