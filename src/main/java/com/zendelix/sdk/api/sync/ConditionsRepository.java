package com.zendelix.sdk.api.sync;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.objects.ooi.verbose.Condition;

/**
 * The user's current-condition reports.
 */
public class ConditionsRepository extends ObjectRepository<Condition> {

    ConditionsRepository(RepositoryManager manager) {
        super(manager, Type.CONDITIONS, Condition.class);
    }

    /** @return a request for the number of stored current-condition reports */
    public BaseRequest<Integer> getCountRequest() {
        // Counted when the request runs, not when it is made.
        return request(this::count);
    }
}
