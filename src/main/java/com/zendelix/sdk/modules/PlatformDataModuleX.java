package com.zendelix.sdk.modules;

/**
 * Platform data module of the SDK. Its calls come with the features that use it.
 */
public interface PlatformDataModuleX {
}
