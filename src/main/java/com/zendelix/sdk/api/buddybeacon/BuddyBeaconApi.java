package com.zendelix.sdk.api.buddybeacon;

import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.BaseApiX;
import com.zendelix.sdk.modules.BuddyBeaconModule;

/**
 * The buddy beacon module over the API server.
 */
public class BuddyBeaconApi extends BaseApiX implements BuddyBeaconModule {

    public BuddyBeaconApi(OAX oax, Configuration configuration) {
        super(oax, configuration);
    }
}
