package com.zendelix.sdk;

import android.content.Context;

import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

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
    protected void before() {
        server = ApiServer.start(0);

        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.preference_key_developer_mode), true)
                .putString(app.getString(R.string.preference_key_developer_api_server), app.getString(R.string.developer_api_server_other))
                .putString(app.getString(R.string.preference_key_developer_api_server_other), server.baseUrl())
                .commit();
        forgetEarlierApplication();
    }

    /**
     * The view model factory keeps the first application it is given for the whole JVM; each test
     * has its own application (with its own settings), so the factory is made anew.
     */
    private static void forgetEarlierApplication() {
        try {
            Field instance = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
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
        return server.baseUrl();
    }
}
