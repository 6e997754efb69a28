package com.zendelix.framework;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.fragment.app.Fragment;

/**
 * Location helpers on top of {@link LocationManager}, and the location and camera permissions:
 * the fragment variants ask for a missing permission (the answer arrives in the fragment's
 * {@code onRequestPermissionsResult}, which passes it to
 * {@link #handlePermissionResult(Context, int, String[], int[])}).
 */
public class LocationUtils {

    /** Request code of the location permission request. */
    public static final int REQUEST_LOCATION_PERMISSION = 4101;
    /** Request code of the camera permission request. */
    public static final int REQUEST_CAMERA_PERMISSION = 4102;

    /**
     * Both are requested together; the user may grant only the coarse one, which
     * hasLocationPermission(Context) accepts.
     */
    private static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private LocationUtils() {
    }

    /**
     * The most recent last known fix of all enabled providers this app may use, or null without a
     * location permission or when no provider has a fix.
     */
    public static Location getLastKnownLocation(Context context) {
        // Checked first because LocationManager.getLastKnownLocation throws a SecurityException
        // without a location permission.
        if (!hasLocationPermission(context)) {
            return null;
        }

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        Location newest = null;
        // getProviders(true) lists only enabled providers that the granted permission allows.
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            // Fixes are compared by their time in milliseconds; on a tie the provider listed first
            // is kept.
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        // Null when no provider is enabled or none has a fix yet.
        return newest;
    }

    /**
     * True with the fine or the coarse location permission.
     */
    public static boolean hasLocationPermission(Context context) {
        return granted(context, Manifest.permission.ACCESS_FINE_LOCATION)
                || granted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * True with a location permission; without one the fragment asks for it (request code
     * {@link #REQUEST_LOCATION_PERMISSION}) and false is returned.
     */
    public static boolean hasLocationPermission(Fragment fragment) {
        if (hasLocationPermission(fragment.requireContext())) {
            return true;
        }
        // The answer arrives later in this fragment's onRequestPermissionsResult, so false here
        // means "ask again after the result", not "refused".
        fragment.requestPermissions(LOCATION_PERMISSIONS, REQUEST_LOCATION_PERMISSION);
        return false;
    }

    /**
     * True with the camera permission; without it the fragment asks for it (request code
     * {@link #REQUEST_CAMERA_PERMISSION}) and false is returned.
     */
    public static boolean hasCameraPermission(Fragment fragment) {
        if (granted(fragment.requireContext(), Manifest.permission.CAMERA)) {
            return true;
        }
        fragment.requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        return false;
    }

    /**
     * True if the device's location services are switched on.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A context without the location service counts as switched off.
        return locationManager != null && LocationManagerCompat.isLocationEnabled(locationManager);
    }

    /**
     * True if the device has a GPS receiver, switched on or not.
     */
    public static boolean hasGps(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // getAllProviders also lists disabled providers, so this says nothing about GPS being on.
        return locationManager != null && locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER);
    }

    /**
     * True if the result answers one of this class's requests and a permission was granted (the
     * coarse location alone is enough for location).
     */
    public static boolean handlePermissionResult(Context context, int requestCode, String[] permissions, int[] grantResults) {
        return handlePermissionResult(context, requestCode, permissions, grantResults, 0);
    }

    /**
     * As {@link #handlePermissionResult(Context, int, String[], int[])}; a refused request of
     * this class also shows the message (0 for none) as a toast.
     */
    public static boolean handlePermissionResult(Context context, int requestCode, String[] permissions, int[] grantResults,
                                                 @StringRes int deniedMessage) {
        // Results of other request codes are left to their owner: false, and no toast.
        if (requestCode != REQUEST_LOCATION_PERMISSION && requestCode != REQUEST_CAMERA_PERMISSION) {
            return false;
        }
        // An interrupted request delivers empty arrays; empty or null counts as refused and shows
        // the message.
        if (grantResults != null) {
            for (int result : grantResults) {
                // Any single grant is enough, so coarse location without fine returns true.
                if (result == PackageManager.PERMISSION_GRANTED) {
                    return true;
                }
            }
        }
        if (deniedMessage != 0) {
            Toast.makeText(context, deniedMessage, Toast.LENGTH_LONG).show();
        }
        return false;
    }

    private static boolean granted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
