package com.zendelix.sdk.api.search;

import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OA;
import com.zendelix.sdk.api.BaseApiX;
import com.zendelix.sdk.modules.SearchModule;

/**
 * The search module over the API server.
 */
public class SearchApi extends BaseApiX implements SearchModule {

    public SearchApi(OA oa, Configuration configuration) {
        super(oa, configuration);
    }
}
