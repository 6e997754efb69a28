package com.zendelix.sdk.modules;

/**
 * Navigation module of the SDK. Its calls come with the navigation features.
 */
public interface NavigationModule {
}
