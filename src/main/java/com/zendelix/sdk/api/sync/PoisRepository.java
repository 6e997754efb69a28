package com.zendelix.sdk.api.sync;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.objects.ooi.verbose.Poi;

import java.util.List;

/**
 * The user's points of interest.
 */
public class PoisRepository extends ObjectRepository<Poi> {

    PoisRepository(RepositoryManager manager) {
        super(manager, Type.POIS, Poi.class);
    }

    /** @return a request for the number of stored points of interest */
    public BaseRequest<Integer> getCountRequest() {
        return request(this::count);
    }

    /** @return a request that marks the points deleted; the next sync tells the server */
    public BaseRequest<Boolean> deleteByIds(List<String> ids) {
        // Same as deleteItems: nothing reaches the server before the next sync.
        return request(() -> delete(ids));
    }
}
