package com.zendelix.showcase.map.defaults;

import android.content.Context;

import com.mapbox.mapboxsdk.module.http.HttpRequestUtil;
import com.zendelix.sdk.OAX;

import okhttp3.OkHttpClient;

/**
 * Sets the map's defaults once per process: its style and tile requests carry the app's user agent.
 */
public class MapDefaultsSetup {

    private final Context context;

    public MapDefaultsSetup(Context context) {
        // The application context is kept, so holding it keeps no activity alive.
        this.context = context.getApplicationContext();
    }

    public void apply() {
        // Read once; every request sent by the client below carries this same value.
        final String userAgent = OAX.userAgent(context);

        // Replaces the map library's HTTP client; as a network interceptor it sets the header on
        // each request actually sent, replacing any User-Agent already there.
        HttpRequestUtil.setOkHttpClient(new OkHttpClient.Builder()
                .addNetworkInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .header("User-Agent", userAgent)
                        .build()))
                .build());
    }
}
