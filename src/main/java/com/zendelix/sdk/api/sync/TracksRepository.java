package com.zendelix.sdk.api.sync;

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

    /** @return a request that marks the tracks deleted; the next sync tells the server */
    public BaseRequest<Boolean> deleteByIds(List<String> ids) {
        return request(() -> delete(ids));
    }
}
