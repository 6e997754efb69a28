package com.zendelix.sdk.api.sync;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.api.BaseApiX;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.store.objects.SyncObject;
import com.zendelix.sdk.objects.ooi.verbose.User;

import java.io.IOException;
import java.util.List;

/**
 * The signed-in user's profile. Its sync signs the user in first when credentials are pending
 * ({@code POST v2/community/login}; stores the token, adds the app's account and drops the
 * pending password), sends the consents, account settings (private zones) and edited profile
 * (names, contact, texts, regions, sports, qualifications, images) changed on the device
 * ({@code POST v2/community/user}),
 * then fetches the profile ({@code GET v2/community/user}). The profile is
 * stored under {@link #userProfileDefaultLocalId()}, the user's server id in the SDK store.
 */
public class UserProfileRepository extends ObjectRepository<User> {

    private static final String DEFAULT_LOCAL_ID = "user_profile";

    /** The profile's properties that the user edits on the device; the sync sends them. */
    private static final String[] EDITABLE_FIELDS = {"firstName", "lastName", "gender", "birthday", "contact",
            "texts", "primaryRegion", "regions", "favoredSports", "outdoorQualifications", "images"};

    UserProfileRepository(RepositoryManager manager) {
        super(manager, Type.USER_PROFILE, User.class);
    }

    /** The id under which the device keeps the signed-in user's profile. */
    public static String userProfileDefaultLocalId() {
        return DEFAULT_LOCAL_ID;
    }

    /** @return a request for the signed-in user's profile as the device keeps it, or null when nobody is signed in */
    public BaseRequest<User> load() {
        return request(() -> item(DEFAULT_LOCAL_ID));
    }

    /**
     * Stores the user's changed profile on the device; the next sync sends its consents and account
     * settings.
     *
     * @return a request for the stored profile
     */
    public BaseRequest<User> update(User user) {
        return request(() -> save(DEFAULT_LOCAL_ID, toJson(user)));
    }

    @Override
    protected SyncError performSync(SyncApi api, boolean fullSync) throws IOException {
        // A pending sign-in stores both values; with only one of them present, no sign-in is
        // tried.
        final String username = api.value(SyncApi.KEY_LOGIN_USERNAME);
        final String password = api.value(SyncApi.KEY_LOGIN_PASSWORD);

        if (username != null && password != null) {
            final SyncError error = login(api, username, password);

            if (error != null) {
                return error;
            }
        }

        // Checked after the sign-in, which may just have stored the token.
        if (api.token() == null) {
            return SyncError.NOT_LOGGED_IN;
        }

        final SyncObject changed = store().get(getType(), DEFAULT_LOCAL_ID);

        // Only a profile changed on the device is sent; otherwise the sync only fetches.
        if (changed != null && changed.isDirty()) {
            final ObjectNode body = mapper().createObjectNode();
            // consentAttributes is always set; the other fields only when the stored profile has
            // them.
            body.set("consentAttributes", changed.getJson().path("consentAttributes"));
            if (changed.getJson().has("accountSettings")) {
                body.set("accountSettings", changed.getJson().get("accountSettings"));
            }
            for (String field : EDITABLE_FIELDS) {
                if (changed.getJson().has(field)) {
                    body.set(field, changed.getJson().get(field));
                }
            }

            // Sent before the fetch so that the fetched profile already holds these changes when
            // storeUser replaces the changed copy.
            final SyncApi.Answer sent = api.post("community/user", body);

            if (!sent.isSuccessful()) {
                // A 401 reads as a refused token and any other failure as a server error. Either
                // way the local changes stay unsent for the next sync.
                return sent.isUnauthorized() ? SyncError.NOT_LOGGED_IN : SyncError.SERVER_ERROR;
            }
        }

        final SyncApi.Answer answer = api.get("community/user");

        if (!answer.isSuccessful()) {
            return answer.isUnauthorized() ? SyncError.NOT_LOGGED_IN : SyncError.SERVER_ERROR;
        }

        final List<JsonNode> results = answer.results();

        // An answer without an object in results counts as a server error and leaves the stored
        // profile as it is.
        if (results.isEmpty() || !results.get(0).isObject()) {
            return SyncError.SERVER_ERROR;
        }

        storeUser((ObjectNode) results.get(0));

        return null;
    }

    private SyncError login(SyncApi api, String username, String password) throws IOException {
        final ObjectNode body = mapper().createObjectNode()
                .put("username", username)
                .put("password", password);

        final SyncApi.Answer answer = api.post("community/login", body);

        if (answer.isUnauthorized()) {
            // The credentials are wrong: they are not tried again.
            api.store(SyncApi.KEY_LOGIN_PASSWORD, null);
            // Only the user name is logged. It stays stored; only the password was dropped.
            getSyncLogger().e(getClass().getSimpleName(), "Login of " + username + " refused");
            return SyncError.LOGIN_FAILED;
        }

        if (!answer.isSuccessful()) {
            return SyncError.SERVER_ERROR;
        }

        final List<JsonNode> results = answer.results();
        // A missing token gives null, which is handled below as a server error.
        final String token = results.isEmpty() ? null : results.get(0).path("token").asText(null);

        // The password stays stored in this case, so the next sync tries the sign-in again.
        if (token == null) {
            return SyncError.SERVER_ERROR;
        }

        // The token is stored before the pending password is removed.
        api.store(BaseApiX.KEY_TOKEN, token);
        api.store(SyncApi.KEY_LOGIN_PASSWORD, null);

        // The sign-in answer may carry the profile. If it does, it is stored now and replaced by
        // the later fetch.
        if (results.get(0).path("user").isObject()) {
            storeUser((ObjectNode) results.get(0).get("user"));
        }

        // Adds the app's account under the user name for Android's sync framework.
        SyncAccounts.add(manager.getContext(), username);

        return null;
    }

    /** Stores the server's profile of the user under the local id, and the user's server id. */
    private void storeUser(ObjectNode user) {
        final ObjectNode json = user.deepCopy();
        final boolean known = store().get(getType(), DEFAULT_LOCAL_ID) != null;

        // Without an id in the answer, the user id stored before stays.
        if (json.hasNonNull("id")) {
            manager.sdkStore().edit().putString(SyncApi.KEY_USER_ID, json.get("id").asText()).apply();
        }

        // The local copy always sits under the fixed local id, so load() finds it whatever the
        // server id is.
        json.put("id", DEFAULT_LOCAL_ID);
        // Stored as synced and not dirty, which replaces any local edits of the profile.
        store().put(new SyncObject(getType(), DEFAULT_LOCAL_ID, json, SyncObject.State.SYNCED, false, 0));
        broadcast(known ? Broadcast.ACTION_UPDATE : Broadcast.ACTION_CREATE, DEFAULT_LOCAL_ID);
    }
}
