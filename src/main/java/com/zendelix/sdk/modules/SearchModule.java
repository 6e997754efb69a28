package com.zendelix.sdk.modules;

/**
 * Search module of the SDK.
 */
public interface SearchModule {
}
