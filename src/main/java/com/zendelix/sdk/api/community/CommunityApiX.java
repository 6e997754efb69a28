package com.zendelix.sdk.api.community;

import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.BaseApiX;
import com.zendelix.sdk.modules.CommunityModuleX;

/**
 * The community module over the API server.
 */
public class CommunityApiX extends BaseApiX implements CommunityModuleX {

    public CommunityApiX(OAX oax, Configuration configuration) {
        super(oax, configuration);
    }
}
