package com.zendelix.sdk.modules;

/**
 * Project module of the SDK. Its calls come with the features that use it.
 */
public interface ProjectModuleX {
}
