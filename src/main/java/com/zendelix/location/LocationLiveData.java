package com.zendelix.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;

import com.zendelix.framework.LocationUtils;

import java.util.List;

/**
 * The device location as LiveData. While it has active observers it receives updates from the GPS
 * and network providers (GPS only with the fine location permission); without any location
 * permission it stays silent. One instance per application.
 */
public class LocationLiveData extends LiveData<Location> {

    /**
     * At most one update a second per provider, with no minimum movement.
     */
    private static final long MIN_TIME_MS = 1000L;
    private static final float MIN_DISTANCE_M = 0f;

    private static LocationLiveData instance;

    private final Context context;
    private final LocationManager locationManager;

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // The listener is registered on the main looper, so setValue runs on the main thread,
            // as LiveData requires.
            setValue(location);
        }

        // Declared for devices before API 30, where these methods have no default.
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private LocationLiveData(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Synchronized, so two threads cannot each create an instance.
     */
    public static synchronized LocationLiveData getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A different application context gets a new instance; the same context always gets the
        // same one.
        if (instance == null || instance.context != appContext) {
            instance = new LocationLiveData(appContext);
        }
        return instance;
    }

    @Override
    protected void onActive() {
        // Permissions are checked on each activation, so a grant given later takes effect the next
        // time observers return.
        boolean fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!fine && !coarse) {
            // Without permission nothing is requested and the value stays as it was.
            return;
        }

        // New observers start from the last known fix until the first update arrives.
        if (getValue() == null) {
            Location last = LocationUtils.getLastKnownLocation(context);
            if (last != null) {
                setValue(last);
            }
        }

        // Requested from every provider the device has, enabled or not: a provider switched on
        // later starts delivering without a new request.
        List<String> providers = locationManager.getAllProviders();
        // GPS needs the fine permission; the network provider also works with coarse alone.
        if (fine && providers.contains(LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_M, listener, Looper.getMainLooper());
        }
        if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_M, listener, Looper.getMainLooper());
        }
    }

    @Override
    protected void onInactive() {
        // Removes the listener from every provider it was registered with.
        locationManager.removeUpdates(listener);
    }
}
