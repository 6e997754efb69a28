package com.zendelix.sdk.api.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.BaseApiX;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.store.SyncStore;
import com.zendelix.sdk.api.sync.store.objects.SyncObject;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.Identifiable;
import com.zendelix.sdk.objects.ooi.Author;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.User;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The user's repositories on the device, and their sync. Syncs run through Android's sync
 * framework for the app's account (authority and account type of the app's sync adapter, see
 * {@link SyncAccounts}); while no account exists (before the first sign-in) the same sync adapter
 * runs on a background thread of the SDK. The state of the sync is reported to
 * {@link SyncStatusListener}s on the main thread.
 */
public class RepositoryManager {

    /** Receives the sync state of an authority whenever it changes, on the main thread. */
    public interface SyncStatusListener {
        void onStatusChanged(SyncAuthority authority, SyncStatus syncStatus);
    }

    /** Text settings of the user's sync. */
    public enum StringSyncSetting {
        /** The id of the organization the user acts for. */
        CMS_ACTIVE_LOGON_ORGANIZATION("cms_active_logon_organization");

        /**
         * Stored in the sync store under "setting:" plus this key.
         */
        private final String mKey;

        StringSyncSetting(String key) {
            mKey = key;
        }
    }

    /** Switches of the user's sync. */
    public enum BoolSyncSetting {
        /** Whether images are sent over mobile networks too, not only over wifi. */
        SYNC_IMAGES_WITH_MOBILE_DATA("sync_images_with_mobile_data", true);

        private final String mKey;
        private final boolean mDefault;

        BoolSyncSetting(String key, boolean defaultValue) {
            mKey = key;
            mDefault = defaultValue;
        }
    }

    /** Rules about the user's content. */
    public static final class Utils {

        private final RepositoryManager manager;

        private Utils(RepositoryManager manager) {
            this.manager = manager;
        }

        /** @return whether the object is the signed-in user's own content (made on the device or written by the user) */
        public boolean isOwnedContent(OoiDetailed ooi) {
            if (ooi == null) {
                return false;
            }
            if (ooi.getId() == null) {
                // made on this device and not stored yet
                return true;
            }

            for (Repository.Type type : OWN_CONTENT) {
                final SyncObject object = manager.store.get(type, ooi.getId());

                if (object != null && !object.isDeleted()) {
                    return true;
                }
            }

            return manager.isAuthoredByUser(ooi);
        }

        /** @return whether the device holds a change of the object the server lacks */
        public boolean isUnsyncedContent(OoiDetailed ooi) {
            for (List<String> ids : manager.store.unsyncedIds().values()) {
                if (ids.contains(ooi.getId())) {
                    return true;
                }
            }

            return false;
        }

        /** @return whether the user is one of the persons */
        public boolean isContainedIn(User user, List<? extends Identifiable> persons) {
            if (user == null || persons == null) {
                return false;
            }

            final String userId = manager.serverUserId(user.getId());

            for (Identifiable person : persons) {
                if (person != null && person.getId() != null && person.getId().equals(userId)) {
                    return true;
                }
            }

            return false;
        }

        /** @return the element of the list with the object's id, or null */
        public <T extends Identifiable> T getObjectByIdIfContained(Identifiable object, List<T> objects) {
            if (object == null || objects == null) {
                return null;
            }

            for (T element : objects) {
                if (element != null && element.getId() != null && element.getId().equals(object.getId())) {
                    return element;
                }
            }

            return null;
        }
    }

    /** Repositories of content the user makes. */
    private static final List<Repository.Type> OWN_CONTENT = Arrays.asList(
            Repository.Type.TOURS, Repository.Type.TRACKS, Repository.Type.POIS, Repository.Type.IMAGES,
            Repository.Type.COMMENTS, Repository.Type.CONDITIONS, Repository.Type.BASKETS);

    /**
     * Key prefix, followed by the authority's name.
     */
    private static final String VALUE_LAST_COMPLETE_SYNC = "last_complete_sync:";
    private static final String VALUE_SETTING = "setting:";

    /**
     * Read and replaced only under the class lock in instance().
     */
    private static RepositoryManager instance;
    /** Application contexts whose manager a newer one has replaced. */
    private static final Set<Context> replaced = Collections.newSetFromMap(new WeakHashMap<>());

    private final Context context;
    private final SyncStore store;
    private final SyncLogger syncLogger;
    private final Utils utils;
    private final Map<Repository.Type, Repository> repositories = new EnumMap<>(Repository.Type.class);
    private final List<SyncStatusListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<SyncAuthority, RunState> runStates = new EnumMap<>(SyncAuthority.class);
    /**
     * One thread, so syncs without an account and work passed to execute() run one at a time, in
     * order. The daemon thread does not keep the process alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        final Thread thread = new Thread(runnable, "oasdk-sync");
        thread.setDaemon(true);
        return thread;
    });
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final ToursRepository tours;
    private final TracksRepository tracks;
    private final PoisRepository pois;
    private final ImagesRepository images;
    private final CommentsRepository comments;
    private final ConditionsRepository conditions;
    private final FacilitiesRepository facilities;
    private final GastronomiesRepository gastronomies;
    private final BasketsRepository baskets;
    private final StarredBasketsRepository starredBaskets;
    private final MyMapRepository myMap;
    private final SocialGroupsRepository socialGroups;
    private final ChallengesRepository challenges;
    private final OfflineMapsRepository offlineMaps;
    private final PurchasesRepository purchases;
    private final UserProfileRepository userProfile;
    private final TasksRepository tasks;

    private RepositoryManager(Context context) {
        this.context = context;
        this.store = new SyncStore(this.context);
        this.syncLogger = new SyncLogger(this.context);
        this.utils = new Utils(this);

        // One repository per type. Types without one here (BUDDY_BEACON, CONTENT_REACH, OFFLINE)
        // are left out by getRepositoriesByType and get no broadcast on logout.
        tours = add(new ToursRepository(this));
        tracks = add(new TracksRepository(this));
        pois = add(new PoisRepository(this));
        images = add(new ImagesRepository(this));
        comments = add(new CommentsRepository(this));
        conditions = add(new ConditionsRepository(this));
        facilities = add(new FacilitiesRepository(this));
        gastronomies = add(new GastronomiesRepository(this));
        baskets = add(new BasketsRepository(this));
        starredBaskets = add(new StarredBasketsRepository(this));
        myMap = add(new MyMapRepository(this));
        socialGroups = add(new SocialGroupsRepository(this));
        challenges = add(new ChallengesRepository(this));
        offlineMaps = add(new OfflineMapsRepository(this));
        purchases = add(new PurchasesRepository(this));
        userProfile = add(new UserProfileRepository(this));
        tasks = add(new TasksRepository(this));
    }

    /**
     * @return the manager of the application (a new one when the application context changed; a
     * part left from a replaced application gets the current one instead of closing it)
     */
    public static synchronized RepositoryManager instance(Context context) {
        // The given context is used when it has no application context.
        final Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;

        // && binds before ||. A new manager is made when none exists, or when the context is new
        // and not one already replaced. Its old executor stops taking tasks, but queued ones still
        // run.
        if (instance == null || instance.context != application && !replaced.contains(application)) {
            if (instance != null) {
                replaced.add(instance.context);
                instance.executor.shutdown();
                instance.store.close();
            }
            instance = new RepositoryManager(application);
        }
        return instance;
    }

    public ToursRepository getTours() {
        return tours;
    }

    public TracksRepository getTracks() {
        return tracks;
    }

    public PoisRepository getPois() {
        return pois;
    }

    public ImagesRepository getImages() {
        return images;
    }

    public CommentsRepository getComments() {
        return comments;
    }

    public TasksRepository getTasks() {
        return tasks;
    }

    public ConditionsRepository getConditions() {
        return conditions;
    }

    public FacilitiesRepository getFacilities() {
        return facilities;
    }

    public GastronomiesRepository getGastronomies() {
        return gastronomies;
    }

    public BasketsRepository getBaskets() {
        return baskets;
    }

    public StarredBasketsRepository getStarredBaskets() {
        return starredBaskets;
    }

    public MyMapRepository getMyMap() {
        return myMap;
    }

    public SocialGroupsRepository getSocialGroups() {
        return socialGroups;
    }

    public ChallengesRepository getChallenges() {
        return challenges;
    }

    public OfflineMapsRepository getOfflineMaps() {
        return offlineMaps;
    }

    public PurchasesRepository getPurchases() {
        return purchases;
    }

    /** @return the signed-in user's profile */
    public UserProfileRepository getUserProfile() {
        return userProfile;
    }

    public Utils utils() {
        return utils;
    }

    public Logger getSyncLogger() {
        return syncLogger;
    }

    /** @return the repositories of the types, in the given order; types without a repository are left out */
    public List<Repository> getRepositoriesByType(List<Repository.Type> types) {
        final List<Repository> result = new ArrayList<>();

        for (Repository.Type type : types) {
            final Repository repository = repositories.get(type);

            if (repository != null) {
                result.add(repository);
            }
        }

        return result;
    }

    /** Asks for a sync of the repositories, started by the app. */
    public void requestSync(Repository.Type... types) {
        requestSync(SyncTrigger.AUTOMATIC, types);
    }

    public void requestSync(SyncTrigger trigger, Repository.Type... types) {
        // Comma-joined identifiers, e.g. "tours,pois".
        final StringBuilder names = new StringBuilder();

        for (Repository.Type type : types) {
            if (names.length() > 0) {
                names.append(',');
            }
            names.append(type.mIdentifier);
        }

        final Bundle extras = new Bundle();
        extras.putString(BaseSyncAdapter.EXTRA_REPOSITORIES, names.toString());
        extras.putString(BaseSyncAdapter.EXTRA_TRIGGER, trigger.mRawValue);
        // Android's flags for a sync to run now, ahead of other queued syncs, regardless of
        // backoff and sync settings.
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

        final String authority = SyncAccounts.authority(context);
        final Account account = SyncAccounts.account(context);

        if (account != null) {
            ContentResolver.requestSync(account, authority, extras);
        } else {
            // Nobody has signed in yet, so the sync framework has no account to sync: the
            // adapter runs here (its user profile sync signs in with pending credentials).
            executor.execute(() -> new AppSyncAdapter(context, false)
                    .onPerformSync(null, extras, authority, null, new SyncResult()));
        }
    }

    /** Asks for a sync of all community repositories (which signs in with pending credentials). */
    public void requestCommunitySync() {
        requestCommunitySync(SyncTrigger.AUTOMATIC);
    }

    public void requestCommunitySync(SyncTrigger trigger) {
        final List<Repository.Type> types = SyncAuthority.COMMUNITY.getDefaultTypes();

        requestSync(trigger, types.toArray(new Repository.Type[0]));
    }

    public SyncStatus getSyncStatus(SyncAuthority authority) {
        final RunState state;

        synchronized (runStates) {
            final RunState running = runStates.get(authority);
            // Copied under the lock so the status is built outside it. The lists are shared, which
            // works because updateSyncStatus always sets new lists.
            state = running != null ? running.copy() : new RunState();
        }

        return new SyncStatus(state.running, state.error, state.queried, state.done, state.current,
                store.getValue(VALUE_LAST_COMPLETE_SYNC + authority.name()), store.unsyncedIds());
    }

    public void registerSyncStatusListener(SyncStatusListener listener) {
        // Registering a listener twice keeps one entry.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterSyncStatusListener(SyncStatusListener listener) {
        listeners.remove(listener);
    }

    public String get(StringSyncSetting setting) {
        return store.getValue(VALUE_SETTING + setting.mKey);
    }

    public void set(StringSyncSetting setting, String value) {
        store.setValue(VALUE_SETTING + setting.mKey, value);
    }

    public boolean get(BoolSyncSetting setting) {
        final String value = store.getValue(VALUE_SETTING + setting.mKey);

        // Any stored text but "true" (any case) is false. Unset gives the setting's default.
        return value != null ? Boolean.parseBoolean(value) : setting.mDefault;
    }

    /**
     * The stored objects of one repository that are not deleted, read as snippets (the object's
     * {@code type} chooses the snippet class), in the order they were stored, without the given ids;
     * none for a null type.
     */
    public BaseRequest<List<OoiSnippet>> loadSnippets(Repository.Type type, Collection<String> excludedIds) {
        return new LocalRequest<>(() -> {
            final List<OoiSnippet> snippets = new ArrayList<>();

            // The content saved for offline use is the content that offline maps on this device are saved for.
            final boolean offline = type == Repository.Type.OFFLINE;
            // The device id is needed only to tell which offline maps this device holds.
            final String device = offline || type == Repository.Type.OFFLINE_MAPS ? new OAX(context).util().uniqueDeviceId() : null;
            // OFFLINE reads the rows of OFFLINE_MAPS; a null type reads none.
            for (SyncObject object : type != null ? store.list(offline ? Repository.Type.OFFLINE_MAPS : type) : Collections.<SyncObject>emptyList()) {
                final JsonNode json = offline ? object.getJson().path("relatedObject") : object.getJson();
                boolean onDevice = false;
                for (JsonNode id : object.getJson().path("devices")) {
                    onDevice |= id.asText().equals(device);
                }
                // For OFFLINE the excluded id is the related object's, else the row's JSON id,
                // falling back to the row id. Maps without a related object are skipped, because a
                // missing node is not an object.
                if ((!offline || onDevice) && !object.isDeleted() && json.isObject() && (excludedIds == null || !excludedIds.contains(json.path("id").asText(object.getId())))) {
                    // Offline maps are wrapped as snippets of type other (see offlineMapSnippet).
                    snippets.add(ObjectMappers.getSharedMapper().convertValue(type == Repository.Type.OFFLINE_MAPS
                            ? offlineMapSnippet(object.getId(), json, onDevice) : json, OoiSnippet.class));
                }
            }

            return snippets;
        });
    }

    /** The stored objects with a change the server lacks, among the given ids, read as snippets. */
    public List<OoiSnippet> unsyncedSnippets(Collection<String> ids) {
        final List<OoiSnippet> snippets = new ArrayList<>();

        for (Map.Entry<Repository.Type, List<String>> unsynced : store.unsyncedIds().entrySet()) {
            for (String id : unsynced.getValue()) {
                // Only ids in the given collection are looked up.
                final SyncObject object = ids.contains(id) ? store.get(unsynced.getKey(), id) : null;
                if (object != null && !object.isDeleted() && object.getJson().isObject()) {
                    snippets.add(ObjectMappers.getSharedMapper().convertValue(object.getJson(), OoiSnippet.class));
                }
            }
        }

        return snippets;
    }

    /**
     * An offline map as lists show it: a snippet of type other with the map's title and first area,
     * the map as its data, with the map's id as local id when the device holds it.
     */
    private static JsonNode offlineMapSnippet(String id, JsonNode map, boolean stored) {
        final ObjectNode snippet = ObjectMappers.getSharedMapper().createObjectNode()
                .put("id", id).put("type", "other").put("title", map.path("title").asText(null));
        // A map without areas gets a JSON null bbox.
        snippet.set("bbox", map.path("boundingBoxes").get(0));
        // localOfflineMapId is null when this device does not hold the map.
        snippet.putObject("data").put("type", "OFFLINE_MAP").put("localOfflineMapId", stored ? id : null).set("offlineMap", map);
        return snippet;
    }

    /**
     * Signs the user out ({@code POST v2/community/logout}) and removes the user's data from the
     * device: token, credentials, stored objects, sync settings and the app's account. The data is
     * removed even when the server cannot be reached.
     *
     * @return a request for whether the server confirmed the logout
     */
    public BaseRequest<Boolean> logoutUser() {
        return new LocalRequest<>(() -> {
            final SyncApi api = createSyncApi();
            boolean confirmed = false;

            // Without a token no request is sent and the result is false; the data is cleared all
            // the same.
            if (api.token() != null) {
                try {
                    confirmed = api.post("community/logout", ObjectMappers.getSharedMapper().createObjectNode()).isSuccessful();
                } catch (IOException e) {
                    syncLogger.e(RepositoryManager.class.getSimpleName(), "Logout request failed: " + e);
                }
            }

            clearUserData();

            return confirmed;
        });
    }

    // --- for the sync adapter and the repositories

    Context getContext() {
        return context;
    }

    SyncStore getStore() {
        return store;
    }

    SyncApi createSyncApi() {
        // A new SyncApi each time, so each sync or send uses the current sign-in.
        return new SyncApi(new OAX(context));
    }

    /** Runs work of the repositories on the SDK's sync thread. */
    void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    SharedPreferences sdkStore() {
        return context.getSharedPreferences(BaseApiX.STORE_NAME, Context.MODE_PRIVATE);
    }

    /** @return the signed-in user's id on the server, or null */
    String userId() {
        return sdkStore().getString(SyncApi.KEY_USER_ID, null);
    }

    /** @return the server id for a user id, which may be the local id of the signed-in user's profile */
    public String serverUserId(String id) {
        // The profile's local id maps to the signed-in user's server id, which is null when nobody
        // is signed in.
        return UserProfileRepository.userProfileDefaultLocalId().equals(id) ? userId() : id;
    }

    boolean isAuthoredByUser(OoiDetailed ooi) {
        final String userId = userId();
        final Author author = ooi.getMeta() != null ? ooi.getMeta().getAuthor() : null;

        // Always false while nobody is signed in.
        return userId != null && author != null && userId.equals(author.getId());
    }

    void updateSyncStatus(SyncAuthority authority, boolean running, List<Repository.Type> queried,
                          List<Repository.Type> done, Repository.Type current, SyncError error) {
        synchronized (runStates) {
            final RunState state = new RunState();
            state.running = running;
            // Copied, so later changes to the caller's lists do not alter the state.
            state.queried = new ArrayList<>(queried);
            state.done = new ArrayList<>(done);
            state.current = current;
            state.error = error;
            runStates.put(authority, state);
        }

        // Notified outside the lock.
        notifyListeners(authority);
    }

    void setLastCompleteSyncTimestamp(SyncAuthority authority) {
        // A new format per call, since SimpleDateFormat must not be shared across threads. The
        // time is UTC with milliseconds and a literal Z.
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));

        store.setValue(VALUE_LAST_COMPLETE_SYNC + authority.name(), format.format(new Date()));
    }

    private <R extends Repository> R add(R repository) {
        repositories.put(repository.getType(), repository);
        return repository;
    }

    private void notifyListeners(SyncAuthority authority) {
        final SyncStatus status = getSyncStatus(authority);

        // The status is read before posting, so listeners get the state of this change even when
        // they run later.
        mainHandler.post(() -> {
            for (SyncStatusListener listener : listeners) {
                listener.onStatusChanged(authority, status);
            }
        });
    }

    private void clearUserData() {
        // The store is cleared first, so that receivers of the broadcasts below find no user data.
        store.clear();

        sdkStore().edit()
                .remove(BaseApiX.KEY_TOKEN)
                .remove(SyncApi.KEY_LOGIN_USERNAME)
                .remove(SyncApi.KEY_LOGIN_PASSWORD)
                .remove(SyncApi.KEY_USER_ID)
                .apply();

        SyncAccounts.removeAll(context);

        synchronized (runStates) {
            runStates.clear();
        }

        final LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);
        for (Repository.Type type : repositories.keySet()) {
            // The update with "*" for every repository tells receivers to reload everything.
            broadcasts.sendBroadcast(Repository.Broadcast.createUpdateIntentFor(type, Repository.Broadcast.ANY_ID));
        }

        for (SyncAuthority authority : SyncAuthority.values()) {
            notifyListeners(authority);
        }
    }

    /** The state of the running (or last) sync of an authority. */
    private static final class RunState {
        boolean running;
        SyncError error;
        List<Repository.Type> queried = Collections.emptyList();
        List<Repository.Type> done = Collections.emptyList();
        Repository.Type current;

        /**
         * Shallow copy: the lists are shared, and they are never changed after being set.
         */
        RunState copy() {
            final RunState copy = new RunState();
            copy.running = running;
            copy.error = error;
            copy.queried = queried;
            copy.done = done;
            copy.current = current;
            return copy;
        }
    }
}
