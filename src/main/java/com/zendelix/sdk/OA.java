package com.zendelix.sdk;

import android.content.Context;

import com.zendelix.sdk.api.category.CategoryApi;
import com.zendelix.sdk.api.community.CommunityApi;
import com.zendelix.sdk.api.contents.ContentsApi;
import com.zendelix.sdk.api.platformdata.PlatformDataApi;
import com.zendelix.sdk.api.project.ProjectApi;
import com.zendelix.sdk.api.search.SearchApi;
import com.zendelix.sdk.modules.CategoryModule;
import com.zendelix.sdk.modules.CommunityModule;
import com.zendelix.sdk.modules.ContentsModule;
import com.zendelix.sdk.modules.PlatformDataModule;
import com.zendelix.sdk.modules.ProjectModule;
import com.zendelix.sdk.modules.SearchModule;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

/**
 * Base of the SDK entry point {@link OAX}: holds the context and configuration, the HTTP client and
 * the requests this instance has started, and gives access to the project, platform data and
 * category modules.
 */
public class OA {

    /**
     * 10 MiB, that is 10 * 1024 * 1024 = 10,485,760 bytes of OkHttp disk cache.
     */
    private static final long HTTP_CACHE_SIZE = 10L * 1024L * 1024L;

    /** Also read as a field from Kotlin ({@code OA.sharedConfiguration}). */
    public static volatile Configuration sharedConfiguration;

    /**
     * Static and shared by all instances. Guarded by the lock on OA.class in getHttpClient().
     */
    private static OkHttpClient httpClient;
    private static Cache httpCache;

    private final Context context;
    private final Configuration configuration;
    /**
     * Weak keys: requests that are no longer referenced drop out by themselves, so finished
     * requests need no explicit removal.
     */
    private final Set<BaseRequest<?>> requests = Collections.newSetFromMap(new WeakHashMap<>());

    public OA(Context context, Configuration configuration) {
        // Keeps the application context so that an activity is not held. Falls back to the given
        // context when there is none.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.configuration = configuration;
    }

    /**
     * The configuration that {@link ManifestReader#getConfiguration} hands out instead of the
     * manifest's one, e.g. the manifest configuration plus the app's loggers. Null when not set.
     */
    public static Configuration getSharedConfiguration() {
        return sharedConfiguration;
    }

    public static void setSharedConfiguration(Configuration configuration) {
        sharedConfiguration = configuration;
    }

    public Context getContext() {
        return context;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public ProjectModule project() {
        return new ProjectApi(this, configuration);
    }

    public PlatformDataModule platformData() {
        return new PlatformDataApi(this, configuration);
    }

    public CategoryModule category() {
        return new CategoryApi(this, configuration);
    }

    public ContentsModule contents() {
        return new ContentsApi(this, configuration);
    }

    public CommunityModule community() {
        return new CommunityApi(this, configuration);
    }

    public SearchModule search() {
        return new SearchApi(this, configuration);
    }

    /**
     * The process-wide HTTP client (one connection pool, an HTTP cache in the cache directory).
     * Modules derive clients with their configuration's timeouts from it.
     */
    public OkHttpClient getHttpClient() {
        // Locks the class, not the instance, because the client and cache are static and shared by
        // every OA.
        synchronized (OA.class) {
            File cacheDir = new File(context.getCacheDir(), "oasdk-http");

            // Rebuilt only when no client exists yet or the cache directory has changed. Otherwise
            // every caller gets the same client and connection pool.
            if (httpClient == null || !httpCache.directory().equals(cacheDir)) {
                httpCache = new Cache(cacheDir, HTTP_CACHE_SIZE);
                httpClient = new OkHttpClient.Builder().cache(httpCache).build();
            }

            return httpClient;
        }
    }

    /**
     * Registers a request started by this instance so that {@link #cancel()} can stop it.
     */
    public <T> BaseRequest<T> track(BaseRequest<T> request) {
        synchronized (requests) {
            requests.add(request);
        }

        return request;
    }

    /**
     * Cancels every request this instance has created that has not finished yet.
     */
    public void cancel() {
        final List<BaseRequest<?>> running;

        // Copies and clears under the lock, then cancels outside it, so the lock is held only for
        // the copy.
        synchronized (requests) {
            running = new ArrayList<>(requests);
            requests.clear();
        }

        for (BaseRequest<?> request : running) {
            request.cancel();
        }
    }

    /**
     * Clears the SDK's HTTP cache.
     */
    public void clearCache() {
        try {
            // Never null here, because getHttpClient() always builds its client with a cache. A
            // failed eviction is only logged.
            getHttpClient().cache().evictAll();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
