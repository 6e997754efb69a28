package com.zendelix.sdk.api.sync;

import com.fasterxml.jackson.databind.node.ObjectNode;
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

    /** @return a request for the stored point with this id, null when it is not stored */
    public BaseRequest<Poi> loadPoi(String id) {
        return request(() -> item(id));
    }

    /** @return a request that stores the point on the device (sent with the next sync), answering the stored point */
    public BaseRequest<Poi> savePoi(Poi poi) {
        final String id = poi.getId() != null ? poi.getId() : newId();
        final ObjectNode json = toJson(poi);

        return request(() -> save(id, json));
    }

    /** @return a request that marks the points deleted; the next sync tells the server */
    public BaseRequest<Boolean> deleteByIds(List<String> ids) {
        return request(() -> delete(ids));
    }
}
