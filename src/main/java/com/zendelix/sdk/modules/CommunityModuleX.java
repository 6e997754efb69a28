package com.zendelix.sdk.modules;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider;
import com.zendelix.sdk.objects.community.share.ShareableObject;

import java.util.Set;

/**
 * Community module of the SDK.
 */
public interface CommunityModuleX {

    /** The content object with the given id prepared for sharing; null when it cannot be loaded. */
    BaseRequest<ShareableObject> shareableObject(String id);

    /** The signed-in user (the same as {@code community().user()}). */
    UserModule user();

    /**
     * The URL of the page that merges a ViewRanger profile into a community account; null when it
     * cannot be loaded.
     *
     * @param darkMode     whether the page is shown in dark colors
     * @param token        the merge token ViewRanger gave, may be null
     * @param singleSignOn whether the page offers single sign-on
     * @param ssoProviders the single sign-on providers offered
     */
    BaseRequest<String> getViewrangerMergeUrl(boolean darkMode, String token, boolean singleSignOn,
                                              Set<SingleSignOnProvider> ssoProviders);
}
