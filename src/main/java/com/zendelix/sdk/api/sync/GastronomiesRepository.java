package com.zendelix.sdk.api.sync;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy;

import java.util.List;

/**
 * The gastronomy entries the user keeps.
 */
public class GastronomiesRepository extends ObjectRepository<Gastronomy> {

    GastronomiesRepository(RepositoryManager manager) {
        super(manager, Type.GASTRONOMIES, Gastronomy.class);
    }

    /** @return a request for the stored entry with this id, null when it is not stored */
    public BaseRequest<Gastronomy> loadGastronomy(String id) {
        return request(() -> item(id));
    }

    /** @return a request that stores the entry on the device (sent with the next sync), answering the stored entry */
    public BaseRequest<Gastronomy> saveGastronomy(Gastronomy gastronomy) {
        final String id = gastronomy.getId() != null ? gastronomy.getId() : newId();
        final ObjectNode json = toJson(gastronomy);

        return request(() -> save(id, json));
    }

    /** @return a request that marks the entries deleted; the next sync tells the server */
    public BaseRequest<Boolean> deleteByIds(List<String> ids) {
        return request(() -> delete(ids));
    }
}
