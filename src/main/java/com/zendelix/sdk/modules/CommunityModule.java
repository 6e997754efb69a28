package com.zendelix.sdk.modules;

/**
 * Community module of the SDK.
 */
public interface CommunityModule {

    /** The signed-in user: pending sign-in, session and the community's web pages. */
    UserModule user();
}
