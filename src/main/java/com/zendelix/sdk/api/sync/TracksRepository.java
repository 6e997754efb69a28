package com.zendelix.sdk.api.sync;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.objects.ooi.verbose.Track;

import java.util.List;

/**
 * The user's recorded tracks. A track marked as not allowed to sync (see {@link SyncUtils}) stays
 * on the device.
 */
public class TracksRepository extends ObjectRepository<Track> {

    TracksRepository(RepositoryManager manager) {
        super(manager, Type.TRACKS, Track.class);
    }

    /** @return a request for the number of stored tracks */
    public BaseRequest<Integer> getCountRequest() {
        return request(this::count);
    }

    /** @return a request for the stored track with this id, null when it is not stored */
    public BaseRequest<Track> loadTrack(String id) {
        return request(() -> item(id));
    }

    /** @return a request for the stored track changed last, null when none is stored */
    public BaseRequest<Track> loadLatestTrack() {
        return request(this::latest);
    }

    /**
     * @return a request that stores the track on the device (sent with the next sync unless it
     * is not allowed to sync), answering the stored track
     */
    public BaseRequest<Track> saveTrack(Track track) {
        final ObjectNode json = toJson(track);

        return request(() -> save(track.getId(), json));
    }

    /** @return a request that marks the tracks deleted; the next sync tells the server */
    public BaseRequest<Boolean> deleteByIds(List<String> ids) {
        return request(() -> delete(ids));
    }
}
