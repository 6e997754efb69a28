package com.zendelix.sdk.modules;

/**
 * In-app purchases module of the SDK. Its calls come with the membership features.
 */
public interface InAppPurchasesModule {
}
