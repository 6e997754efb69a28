package com.zendelix.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

/**
 * The state of the device's network connection.
 */
public final class ConnectivityUtils {

    /** Below this downstream bandwidth (in kbit/s, about 2G) a connection counts as bad. */
    private static final int BAD_BANDWIDTH_KBPS = 150;

    private ConnectivityUtils() {
    }

    /** Whether the device is connected to a network; false for a null context. */
    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable(Context context) {
        final ConnectivityManager manager = connectivityManager(context);
        // Deprecated API, hence the suppression. It gives null when there is no active network.
        final NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;

        return info != null && info.isConnected();
    }

    /** Whether the device is connected through Wi-Fi. */
    public static boolean isWifiAvailable(Context context) {
        final NetworkCapabilities capabilities = activeCapabilities(context);

        // Wi-Fi transport alone is not enough; the network must also report that it is connected.
        return capabilities != null
                && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                && isNetworkAvailable(context);
    }

    /**
     * Whether the device is connected, but so slowly that large downloads are no use (a known
     * downstream bandwidth below about 2G speed).
     */
    public static boolean isBadNetworkConnection(Context context) {
        // Offline does not count as bad, so callers can tell a missing connection from a slow one.
        if (!isNetworkAvailable(context)) {
            return false;
        }

        final NetworkCapabilities capabilities = activeCapabilities(context);

        if (capabilities == null) {
            return false;
        }

        final int bandwidth = capabilities.getLinkDownstreamBandwidthKbps();

        // A bandwidth of 0 or less is unknown and not counted as bad. For example, 100 kbit/s is
        // bad and 150 is not.
        return bandwidth > 0 && bandwidth < BAD_BANDWIDTH_KBPS;
    }

    private static NetworkCapabilities activeCapabilities(Context context) {
        final ConnectivityManager manager = connectivityManager(context);

        // getActiveNetwork and getNetworkCapabilities need API level 23.
        return manager != null ? manager.getNetworkCapabilities(manager.getActiveNetwork()) : null;
    }

    private static ConnectivityManager connectivityManager(Context context) {
        // A null context gives no manager, so every check above answers false.
        return context != null ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
    }
}
