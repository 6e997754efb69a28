/*
 * Supplies the push notification module by extending BaseApiX with the SDK object and the
 * configuration; the class declares only its constructor.
 */
package com.zendelix.sdk.api.pushnotification;

import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.BaseApiX;
import com.zendelix.sdk.modules.PushNotificationModule;

/**
 * The push notification module over the API server.
 */
public class PushNotificationApi extends BaseApiX implements PushNotificationModule {

    public PushNotificationApi(OAX oax, Configuration configuration) {
        super(oax, configuration);
    }
}
