package com.zendelix.sdk.api.sync;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.query.ToursRepositoryQuery;
import com.zendelix.sdk.api.sync.store.objects.SyncObject;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Metrics;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.utils.TimestampUtils;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The user's tours (routes and plans).
 */
public class ToursRepository extends ObjectRepository<Tour> {

    /** The result of writing a tour to a GPX file: the file, or why there is none. */
    public static class GPXExport {

        public enum Error {
            NOT_LOGGED_IN,
            INVALID_FILE,
            UNSYNCED_CONTENT,
            NETWORK_ERROR,
            UNKNOWN
        }

        private final File file;
        private final Error error;

        public GPXExport(File file, Error error) {
            this.file = file;
            this.error = error;
        }

        public File getFile() {
            return file;
        }

        public Error getError() {
            return error;
        }
    }

    /** The result of reading a GPX file into a tour: the tour, or why there is none. */
    public static class GPXImport {

        public enum Error {
            NOT_LOGGED_IN,
            INVALID_FILE,
            NETWORK_ERROR,
            UNKNOWN
        }

        private final Tour data;
        private final Error error;

        public GPXImport(Tour data, Error error) {
            this.data = data;
            this.error = error;
        }

        public Tour getData() {
            return data;
        }

        public Error getError() {
            return error;
        }
    }

    /** Properties of a track that a tour does not have. */
    private static final String[] TRACK_ONLY_PROPERTIES = {"rawGeoJson", "bbox", "meta", PROPERTY_SYNC_ALLOWED};

    ToursRepository(RepositoryManager manager) {
        super(manager, Type.TOURS, Tour.class);
    }

    /**
     * Counts the stored tours that match the query: all of its having-labels, none of its
     * not-having-labels, and one of its sync states (without states: every tour not deleted).
     *
     * @param cachingOptions not used: the count comes from the device
     */
    public BaseRequest<Integer> loadTourCount(ToursRepositoryQuery query, CachingOptions cachingOptions) {
        // Goes through every stored object of the type, so the cost grows with the store.
        return request(() -> {
            int count = 0;

            for (SyncObject object : store().list(getType())) {
                if (matches(query, object)) {
                    count++;
                }
            }

            return count;
        });
    }

    /** @return a request for the stored tour with this id, null when it is not stored */
    public BaseRequest<Tour> loadTour(String id) {
        return request(() -> item(id));
    }

    /** @return a request for the stored tour changed last, null when none is stored */
    public BaseRequest<Tour> loadLatestTour() {
        return request(this::latest);
    }

    /** @return a request that stores the tour on the device (sent with the next sync), answering the stored tour */
    public BaseRequest<Tour> saveTour(Tour tour) {
        // The tour is turned into JSON now, so changes made to the tour object after this call do
        // not reach the stored copy.
        final ObjectNode json = toJson(tour);

        return request(() -> save(tour.getId(), json));
    }

    /**
     * @return a request that stores the changed tour (sent with the next sync), or null when the
     * tour is not the user's to change
     */
    public BaseRequest<Tour> tryUpdate(Tour tour) {
        // Checked when the request is made; a null answer means nothing was queued.
        if (!isUpdatable(tour)) {
            return null;
        }

        final ObjectNode json = toJson(tour);

        return request(() -> save(tour.getId(), json));
    }

    /**
     * @return a request that makes a new tour from the stored track (same geometry, texts and
     * images), or null when the track is not stored
     */
    public BaseRequest<Tour> importTrack(String trackId) {
        // Looked up at call time: a missing or deleted track gives null at once, and the request
        // uses the object found here.
        final SyncObject track = manager.getStore().get(Type.TRACKS, trackId);

        if (track == null || track.isDeleted()) {
            return null;
        }

        return request(() -> {
            // Copied, so the stored track's JSON is left as it is.
            final ObjectNode json = track.getJson().deepCopy();

            // Drops the fields a tour does not have, so the new tour carries no copy of the
            // track's sync flag, bbox, meta or raw geometry.
            json.remove(Arrays.asList(TRACK_ONLY_PROPERTIES));
            json.put("type", "tour");

            // A new id, so the track stays as it is and the tour becomes a separate object.
            return save(newId(), json);
        });
    }

    /**
     * @return a request that stores a new tour with the title, geometry (e.g. read from a GPX
     * file) and its metrics, created now; the next sync sends it to the server
     */
    public BaseRequest<Tour> create(String title, GeoJson geoJson, Metrics metrics) {
        final ObjectNode json = mapper().createObjectNode();

        json.put("type", "tour");
        json.put("title", title);
        // createdAt is taken when create() is called, not when the request runs.
        json.set("meta", toJson(Meta.builder().timestamp(Timestamp.builder().createdAt(TimestampUtils.iso8601Timestamp()).build()).build()));
        json.set("geoJson", toJson(geoJson));
        json.set("metrics", toJson(metrics));

        return request(() -> save(newId(), json));
    }

    /** @return a request that marks the tours deleted; the next sync tells the server */
    public BaseRequest<Boolean> deleteByIds(List<String> ids) {
        return request(() -> delete(ids));
    }

    private static boolean matches(ToursRepositoryQuery query, SyncObject object) {
        final Set<SyncObject.State> states = query.getSyncStates();

        // Without states, every tour that is not deleted counts. With states, a tour counts only
        // when its state is one of them, and a deleted tour counts too if its state is listed.
        if (states.isEmpty() ? object.isDeleted() : !states.contains(object.getState())) {
            return false;
        }

        // A tour without labels has an empty set here, so it fails every having-label and passes
        // every not-having-label.
        final Set<String> labels = new HashSet<>();
        for (JsonNode label : object.getJson().path("labels")) {
            labels.add(label.asText());
        }

        for (Label label : query.getHavingLabels()) {
            // Compared with name(), so the stored text has to equal it exactly, case included.
            if (!labels.contains(label.name())) {
                return false;
            }
        }

        for (Label label : query.getNotHavingLabels()) {
            if (labels.contains(label.name())) {
                return false;
            }
        }

        return true;
    }
}
