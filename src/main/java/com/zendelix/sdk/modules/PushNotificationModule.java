package com.zendelix.sdk.modules;

/**
 * Push notification module of the SDK. Its calls come with the push features.
 */
public interface PushNotificationModule {
}
