package com.zendelix.sdk.modules;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.objects.community.share.ShareableObject;

/**
 * Community module of the SDK.
 */
public interface CommunityModuleX {

    /** The content object with the given id prepared for sharing; null when it cannot be loaded. */
    BaseRequest<ShareableObject> shareableObject(String id);
}
