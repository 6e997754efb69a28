package com.zendelix.sdk.api.staticmap;

import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.BaseApiX;
import com.zendelix.sdk.modules.StaticMapModule;

/**
 * The static map module over the API server.
 */
public class StaticMapApi extends BaseApiX implements StaticMapModule {

    public StaticMapApi(OAX oax, Configuration configuration) {
        super(oax, configuration);
    }
}
