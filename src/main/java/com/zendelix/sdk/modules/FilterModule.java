package com.zendelix.sdk.modules;

/**
 * Filter module of the SDK. Its calls come with the search and filter features.
 */
public interface FilterModule {
}
