package com.zendelix.sdk.api.contents;

import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OA;
import com.zendelix.sdk.api.BaseApiX;
import com.zendelix.sdk.modules.ContentsModule;

/**
 * The contents module over the API server.
 */
public class ContentsApi extends BaseApiX implements ContentsModule {

    public ContentsApi(OA oa, Configuration configuration) {
        super(oa, configuration);
    }
}
