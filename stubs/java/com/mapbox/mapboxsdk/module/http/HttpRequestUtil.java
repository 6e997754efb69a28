/*
 * Stand-in for the Mapbox Maps SDK (`com.mapbox.mapboxsdk`): the switches of the map's HTTP
 * requests: the client they go through and whether failed tile requests are logged.
 */
package com.mapbox.mapboxsdk.module.http;

import okhttp3.OkHttpClient;

public final class HttpRequestUtil {

    private static boolean logEnabled = true;
    private static OkHttpClient client = new OkHttpClient();

    private HttpRequestUtil() {
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void setOkHttpClient(OkHttpClient okHttpClient) {
        // Only stored here; the SDK sends its map requests through this client.
        client = okHttpClient;
    }
}
