package com.zendelix.sdk.modules;

/**
 * Community module of the SDK. Its calls come with the community features.
 */
public interface CommunityModuleX {
}
