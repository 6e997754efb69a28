package com.zendelix.sdk.api.sync;

import androidx.core.util.Pair;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.api.sync.query.ChallengesRepositoryQuery;
import com.zendelix.sdk.api.sync.store.objects.SyncObject;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Challenge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The challenges the user takes part in. Signing up stores the challenge with the user as its
 * participant; check-ins add the collected POIs to the participant's progress. The next sync
 * sends the changes.
 */
public class ChallengesRepository extends ObjectRepository<Challenge> {

    private static final String PARTICIPANT = "challengeParticipant";

    ChallengesRepository(RepositoryManager manager) {
        super(manager, Type.CHALLENGES, Challenge.class);
    }

    /** @return a request for the stored challenges */
    public BaseRequest<List<Challenge>> loadChallenges(ChallengesRepositoryQuery query) {
        return request(() -> {
            final List<Challenge> challenges = new ArrayList<>();

            for (SyncObject object : liveRows()) {
                challenges.add(read(object.getJson()));
            }

            return challenges;
        });
    }

    /** @return a request that signs the user up for the challenge; yields true */
    public BaseRequest<Boolean> signup(Challenge challenge) {
        return request(() -> {
            synchronized (store()) {
                final SyncObject stored = liveRow(challenge.getId());
                // A stored row keeps its participant and progress; otherwise the passed challenge
                // is stored.
                final ObjectNode json = stored != null ? stored.getJson() : toJson(challenge);

                // Signing up again never resets the participant or its collected POIs.
                if (!json.path(PARTICIPANT).isObject()) {
                    final ObjectNode participant = json.putObject(PARTICIPANT);
                    participant.put("id", manager.userId());
                    participant.putObject("progress").putArray("collectingPois");
                }

                // Saved even when the user already took part, and the request yields true either
                // way.
                save(challenge.getId(), json);
                return true;
            }
        });
    }

    /** @return a request that takes the user out of the challenge; yields whether the user took part */
    public BaseRequest<Boolean> leave(Challenge challenge) {
        // Yields what delete reports for the one id.
        return request(() -> delete(Collections.singletonList(challenge.getId())));
    }

    /**
     * Checks the user in at POIs of challenges the user takes part in: each POI not collected yet
     * is added to the progress of its challenge.
     *
     * @param location where the user is; the check-ins are for POIs found near it
     * @return a request for the first challenge whose progress changed, or null when none did
     */
    public BaseRequest<Challenge> tryPoiCheckin(List<Pair<Challenge, List<OoiSnippet>>> checkins, ApiLocation location) {
        return request(() -> {
            Challenge changed = null;

            // One lock covers all check-ins, so each read, change and save of a challenge happens
            // without interleaving with another update.
            synchronized (store()) {
                for (Pair<Challenge, List<OoiSnippet>> checkin : checkins) {
                    final SyncObject stored = checkin.first != null ? liveRow(checkin.first.getId()) : null;

                    // Skipped: a null challenge, a challenge not stored, a null POI list, or a
                    // challenge the user has not signed up for.
                    if (stored == null || checkin.second == null || !stored.getJson().path(PARTICIPANT).isObject()) {
                        continue;
                    }

                    final ObjectNode json = stored.getJson();
                    final ObjectNode participant = (ObjectNode) json.get(PARTICIPANT);
                    // A missing or malformed progress or collectingPois is replaced, so the casts
                    // below can't fail.
                    final ObjectNode progress = participant.path("progress").isObject()
                            ? (ObjectNode) participant.get("progress")
                            : participant.putObject("progress");
                    final ArrayNode collected = progress.path("collectingPois").isArray()
                            ? (ArrayNode) progress.get("collectingPois")
                            : progress.putArray("collectingPois");

                    // add returns false for POIs already collected and for repeats in the same
                    // list. Example: collected [p1] and a check-in of [p1, p2, p2] adds p2 once.
                    final Set<String> collectedIds = new HashSet<>();
                    for (JsonNode poi : collected) {
                        collectedIds.add(poi.path("id").asText());
                    }

                    boolean added = false;
                    for (OoiSnippet poi : checkin.second) {
                        if (poi != null && collectedIds.add(poi.getId())) {
                            collected.addObject().put("id", poi.getId());
                            added = true;
                        }
                    }

                    // Only challenges that changed are saved. All of them are saved, but only the
                    // first is returned.
                    if (added) {
                        final Challenge saved = save(stored.getId(), json);

                        if (changed == null) {
                            changed = saved;
                        }
                    }
                }
            }

            return changed;
        });
    }
}
