package com.zendelix.sdk;

import android.content.Context;

import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.bumptech.glide.Glide;

import com.zendelix.apiserver.ApiServer;
import com.zendelix.showcase.R;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Starts the API server stand-in on a free port and points the app at it through its developer
 * settings, as a developer would.
 */
public class ApiServerRule extends ExternalResource {

    private ApiServer server;

    @Override
    protected void before() throws Exception {
        // Port 0 lets the system choose a free port, so the base URL is only known after start.
        server = ApiServer.start(0);

        // Each test has a new application, but the view-model factory and Glide keep the first one
        // they were given in static fields (one application per process on a device): forget it,
        // so that view models and image loads read this test's settings.
        Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        // sInstance is a private field of the lifecycle library. If the library renames it,
        // getDeclaredField throws NoSuchFieldException.
        factory.setAccessible(true);
        factory.set(null, null);
        Glide.tearDown();

        Context app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the settings are in place before the test body reads
        // them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.preference_key_developer_mode), true)
                .putString(app.getString(R.string.preference_key_developer_api_server), app.getString(R.string.developer_api_server_other))
                .putString(app.getString(R.string.preference_key_developer_api_server_other), server.baseUrl())
                .commit();
    }

    @Override
    protected void after() {
        stop();
    }

    /** Stops the server early, e.g. to see how the app copes without it; stopping twice is fine. */
    public void stop() {
        server.stop();
    }

    public String baseUrl() {
        // Valid only once before() has started the server.
        return server.baseUrl();
    }
}
