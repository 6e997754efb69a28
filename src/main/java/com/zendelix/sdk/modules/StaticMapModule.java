package com.zendelix.sdk.modules;

/**
 * Static map module of the SDK. Its calls come with the static map features.
 */
public interface StaticMapModule {
}
