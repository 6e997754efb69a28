/*
 * Supplies the extended platform data module by extending BaseApiX with the SDK object and the
 * configuration; the class declares only its constructor.
 */
package com.zendelix.sdk.api.platformdata;

import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.BaseApiX;
import com.zendelix.sdk.modules.PlatformDataModuleX;

/**
 * The platform data module over the API server.
 */
public class PlatformDataApiX extends BaseApiX implements PlatformDataModuleX {

    public PlatformDataApiX(OAX oax, Configuration configuration) {
        super(oax, configuration);
    }
}
