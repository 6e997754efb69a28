package com.zendelix.sdk.modules;

/**
 * Contents module of the SDK.
 */
public interface ContentsModule {
}
