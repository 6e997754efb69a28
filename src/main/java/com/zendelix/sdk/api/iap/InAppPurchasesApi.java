/*
 * Supplies the in-app purchases module by extending BaseApiX with the SDK object and the
 * configuration; the class declares only its constructor.
 */
package com.zendelix.sdk.api.iap;

import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.BaseApiX;
import com.zendelix.sdk.modules.InAppPurchasesModule;

/**
 * The in-app purchases module over the API server.
 */
public class InAppPurchasesApi extends BaseApiX implements InAppPurchasesModule {

    public InAppPurchasesApi(OAX oax, Configuration configuration) {
        super(oax, configuration);
    }
}
