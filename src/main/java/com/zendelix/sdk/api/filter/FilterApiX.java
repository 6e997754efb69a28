package com.zendelix.sdk.api.filter;

import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.BaseApiX;
import com.zendelix.sdk.modules.FilterModule;

/**
 * The filter module over the API server.
 */
public class FilterApiX extends BaseApiX implements FilterModule {

    public FilterApiX(OAX oax, Configuration configuration) {
        super(oax, configuration);
    }
}
