package com.zendelix.sdk.api.sync;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.api.sync.store.objects.SyncObject;
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The social groups the user belongs to, has asked to join or is invited to. Joining, asking,
 * accepting and inviting change the group's {@code participants} on the device; leaving and
 * rejecting drop the group from the user's groups. Each action runs in the background and then
 * asks for a sync of the social groups, which sends the change.
 */
public class SocialGroupsRepository extends ObjectRepository<SocialGroup> {

    SocialGroupsRepository(RepositoryManager manager) {
        super(manager, Type.SOCIAL_GROUPS, SocialGroup.class);
    }

    /** Joins the group. */
    /** @return a request for the stored groups (the user's groups, as the sync brings them) */
    public BaseRequest<List<SocialGroup>> loadSocialGroups() {
        // Reads every stored row when the request runs, so the list holds only groups already
        // saved on the device.
        return request(() -> {
            final List<SocialGroup> groups = new ArrayList<>();

            for (SyncObject row : liveRows()) {
                groups.add(read(row.getJson()));
            }

            return groups;
        });
    }

    /** @return the user's stored group with the id, or null when the user has no such group */
    public SocialGroup stored(String id) {
        return item(id);
    }

    /**
     * Makes the user an accepted participant that is not a requestor. If the user is not yet in
     * the participants, the user is added.
     */
    public void join(String id) {
        changeOwnParticipant(id, true, false);
    }

    /** Asks to join the group. */
    public void request(String id) {
        changeOwnParticipant(id, false, true);
    }

    /** Accepts the group's invitation. */
    public void accept(String id) {
        changeOwnParticipant(id, true, false);
    }

    /** Leaves the group. */
    public void leave(String id) {
        run(() -> delete(Collections.singletonList(id)));
    }

    /** Declines the group's invitation. */
    public void reject(String id) {
        run(() -> delete(Collections.singletonList(id)));
    }

    /** Invites the users to the group. */
    public void invite(String groupId, List<String> userIds) {
        run(() -> {
            // The lock keeps this read, change and save of the participants from mixing with
            // another action saving the same group.
            synchronized (store()) {
                final ObjectNode group = groupJson(groupId);

                // If the group is neither stored nor known to the server, nothing is saved, but a
                // sync is still requested.
                if (group != null) {
                    final ArrayNode participants = participants(group);

                    for (String userId : userIds) {
                        // Users already in the participants keep their entry as it is. A repeated
                        // id in userIds is added only once, because the entry added first is then
                        // found.
                        if (find(participants, userId) == null) {
                            participants.addObject().put("id", userId).put("invited", true);
                        }
                    }

                    save(groupId, group);
                }
            }
        });
    }

    /**
     * @return a request that stores the changed group (sent with the next sync), or null when the
     * group is not the user's to change
     */
    public BaseRequest<SocialGroup> tryUpdate(SocialGroup socialGroup) {
        // The caller gets null, not a request that fails.
        if (!isUpdatable(socialGroup)) {
            return null;
        }

        final ObjectNode json = toJson(socialGroup);

        return request(() -> save(socialGroup.getId(), json));
    }

    private void changeOwnParticipant(String groupId, boolean accepted, boolean requestor) {
        run(() -> {
            final String userId = manager.userId();
            final ObjectNode group = groupJson(groupId);

            // With no signed-in user or an unknown group, nothing changes, but the sync is still
            // requested.
            if (userId == null || group == null) {
                return;
            }

            synchronized (store()) {
                final ArrayNode participants = participants(group);
                ObjectNode participant = find(participants, userId);

                if (participant == null) {
                    participant = participants.addObject().put("id", userId);
                }

                // Join and accept set accepted true and requestor false. A request to join sets
                // accepted false and requestor true. Every case clears invited.
                participant.put("accepted", accepted).put("invited", false).put("requestor", requestor);

                save(groupId, group);
            }
        });
    }

    /** Runs the action on the sync thread, then asks for a sync of the groups. */
    private void run(Runnable action) {
        // The sync is asked for only after the action has saved its change, so that change goes
        // with it.
        manager.execute(() -> {
            action.run();
            manager.requestSync(Type.SOCIAL_GROUPS);
        });
    }

    /** @return the stored group, else the group as the server has it ({@code GET v2/contents/<id>}), or null */
    private ObjectNode groupJson(String id) {
        // A stored row wins over the server copy. The server is asked only for groups the user
        // does not have yet.
        final SyncObject stored = liveRow(id);

        if (stored != null) {
            return stored.getJson();
        }

        try {
            final SyncApi.Answer answer = manager.createSyncApi().get("contents/" + id);

            for (JsonNode result : answer.results()) {
                // Only an object result whose id matches counts. Other results are ignored.
                if (result.isObject() && id.equals(result.path("id").asText())) {
                    return (ObjectNode) result;
                }
            }
        } catch (IOException e) {
            // A failed load is only logged. The caller then gets null and saves nothing.
            getSyncLogger().e(getClass().getSimpleName(), "Loading social group " + id + " failed: " + e);
        }

        return null;
    }

    private static ArrayNode participants(ObjectNode group) {
        // putArray replaces a missing or non-array participants field with an empty array inside
        // the group itself, so the later save keeps it.
        return group.path("participants").isArray() ? (ArrayNode) group.get("participants") : group.putArray("participants");
    }

    private static ObjectNode find(ArrayNode participants, String userId) {
        for (JsonNode participant : participants) {
            // Entries that are not objects are skipped. Users are matched by the text of their id.
            if (participant.isObject() && userId.equals(participant.path("id").asText())) {
                return (ObjectNode) participant;
            }
        }

        return null;
    }
}
