/*
 * Implements the community module on the shared API base. Each call to user() hands out a new
 * UserApi built from the same oa and configuration.
 */
package com.zendelix.sdk.api.community;

import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OA;
import com.zendelix.sdk.api.BaseApiX;
import com.zendelix.sdk.modules.CommunityModule;
import com.zendelix.sdk.modules.UserModule;

/**
 * The community module over the API server.
 */
public class CommunityApi extends BaseApiX implements CommunityModule {

    public CommunityApi(OA oa, Configuration configuration) {
        super(oa, configuration);
    }

    @Override
    public UserModule user() {
        return new UserApi(oa, configuration);
    }
}
