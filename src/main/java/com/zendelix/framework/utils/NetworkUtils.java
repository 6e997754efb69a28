package com.zendelix.framework.utils;

import android.content.Context;

import com.zendelix.sdk.utils.ConnectivityUtils;

/**
 * The device's connection state.
 */
public class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * True if the device is connected to a network; false for a null context.
     */
    public static boolean isOnline(Context context) {
        // Reflects the moment of the call; the state can change right after.
        return ConnectivityUtils.isNetworkAvailable(context);
    }
}
