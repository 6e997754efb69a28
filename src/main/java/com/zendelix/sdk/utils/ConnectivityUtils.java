package com.zendelix.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * The device's network state, from the active network of the {@link ConnectivityManager}.
 */
public final class ConnectivityUtils {

    private ConnectivityUtils() {
    }

    /** True when a network is connected. */
    public static boolean isNetworkAvailable(Context context) {
        final NetworkInfo info = activeNetwork(context);

        return info != null && info.isConnected();
    }

    /** True when the connected network is a wifi network. */
    public static boolean isWifiAvailable(Context context) {
        final NetworkInfo info = activeNetwork(context);

        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** True when no network is connected or the connected one is a 2G mobile network. */
    public static boolean isBadNetworkConnection(Context context) {
        final NetworkInfo info = activeNetwork(context);

        if (info == null || !info.isConnected()) {
            return true;
        }

        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return false;
        }

        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return true;
            default:
                return false;
        }
    }

    private static NetworkInfo activeNetwork(Context context) {
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        return manager != null ? manager.getActiveNetworkInfo() : null;
    }
}
