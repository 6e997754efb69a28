package com.zendelix.sdk.api.sync;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

/**
 * The content the user has bought. Only the server makes purchases: the sync downloads them.
 */
public class PurchasesRepository extends ObjectRepository<OoiSnippet> {

    PurchasesRepository(RepositoryManager manager) {
        super(manager, Type.PURCHASES, OoiSnippet.class);
    }

    /** @return a request for the number of purchases */
    public BaseRequest<Integer> getCountRequest() {
        return request(this::count);
    }

    @Override
    protected boolean uploads() {
        // With false, performSync never uploads, and a sync without a token reports no error for
        // purchases.
        return false;
    }
}
