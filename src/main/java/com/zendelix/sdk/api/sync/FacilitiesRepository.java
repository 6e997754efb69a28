package com.zendelix.sdk.api.sync;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Facility;

/**
 * The facilities the user looks after.
 */
public class FacilitiesRepository extends ObjectRepository<Facility> {

    FacilitiesRepository(RepositoryManager manager) {
        super(manager, Type.FACILITIES, Facility.class);
    }

    /** @return a request for the number of stored facilities */
    public BaseRequest<Integer> getCountRequest() {
        return request(this::count);
    }

    /**
     * @return a request that stores the changed facility (sent with the next sync), or null when
     * the user may not change it: it is neither the user's nor names the user as responsible
     */
    public BaseRequest<Facility> tryUpdate(Facility facility) {
        // Checked on the calling thread when the request is made; a refused update returns a null
        // request, not a request yielding null.
        if (!isUpdatable(facility) && !namesUser(facility)) {
            return null;
        }

        final ObjectNode json = toJson(facility);

        // The signed-in user's profile carries a local id: the server knows the user by the server id.
        for (JsonNode person : json.path("responsiblePersons")) {
            // Entries that are not objects or have no id are left as they are.
            if (person.isObject() && person.hasNonNull("id")) {
                ((ObjectNode) person).put("id", manager.serverUserId(person.get("id").asText()));
            }
        }

        return request(() -> save(facility.getId(), json));
    }

    private boolean namesUser(Facility facility) {
        final String userId = manager.userId();

        // With no signed-in user, or no responsible persons, the facility names no one.
        if (userId == null || facility.getResponsiblePersons() == null) {
            return false;
        }

        for (UserSnippet person : facility.getResponsiblePersons()) {
            // Each person's id is mapped with serverUserId before it is compared with userId.
            if (person != null && userId.equals(manager.serverUserId(person.getId()))) {
                return true;
            }
        }

        return false;
    }
}
