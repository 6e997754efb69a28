package com.zendelix.navigation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.datacollector.DataCollector;
import com.zendelix.datacollector.DataCollectorBundle;
import com.zendelix.datacollector.RouteCourseConfig;
import com.zendelix.framework.LocationUtils;
import com.zendelix.navigation.matching.RouteMatcher;
import com.zendelix.sdk.objects.geojson.GeoJson;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records a track from the device's GPS fixes ({@link DataCollector}) and, with a route to follow,
 * matches every fix to the route. Collector listeners get the state, the figures (once per update
 * interval while started or paused), the recorded locations and the GPS signal state; route
 * listeners get each fix's {@link RouteCourse} and the route's changes, which include reaching
 * the destination (the route then ends). In eco mode the GPS is asked less often; in simulation
 * mode fixes are recorded whatever their accuracy (simulated fixes carry any accuracy). All
 * callbacks arrive on the main thread.
 */
public class RouteCourseManager {

    /** Told of the route being followed. */
    public interface Listener {
        /**
         * The route changed; a null new route ends following, with destinationReached true when it
         * ended at the destination.
         */
        void onRouteChanged(@Nullable GeoJson oldRoute, @Nullable GeoJson newRoute, boolean destinationReached);

        /** Where the latest fix lies on the route. */
        void onRouteCourseUpdated(@NonNull RouteCourse routeCourse);
    }

    private final Context context;
    private final boolean ecoMode;
    private final RouteCourseConfig config;
    private final DataCollector collector;

    /**
     * Copy-on-write lists let a listener unregister itself or others during a callback without a
     * ConcurrentModificationException. Each loop runs over the list as it was when the loop began.
     */
    private final List<DataCollector.CollectorListener> collectorListeners = new CopyOnWriteArrayList<>();
    private final List<Listener> routeListeners = new CopyOnWriteArrayList<>();

    private LocationManager locationManager;
    private Handler handler;
    /**
     * Set only after a request was made. It keeps the listener from being registered twice and
     * tells stopLocationUpdates whether removeUpdates is needed.
     */
    private boolean requestingUpdates;

    @Nullable
    private RouteMatcher routeMatcher;

    /**
     * Time from SystemClock.elapsedRealtime in ms of the last fix, or of the last start or
     * recover, from which the GPS timeout is counted.
     */
    private long lastFixAt;
    private boolean gpsSignalMissing;
    /**
     * Starts true, so a first check that finds the GPS on and the signal present tells nothing.
     * The listeners hear only of a change.
     */
    private boolean gpsEnabled = true;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(@NonNull Location location) {
            onFix(location);
        }

        // Declared for devices before API 30, where these methods have no default.
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(@NonNull String provider) {
        }

        @Override
        public void onProviderDisabled(@NonNull String provider) {
        }
    };

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Ending here stops the loop once stopped. While paused the tick goes on, so figures
            // keep updating without fixes.
            if (collector.getState() == DataCollector.CollectorState.STOPPED) {
                return;
            }
            updateGpsSignal();
            DataCollectorBundle data = getLatestData();
            for (DataCollector.CollectorListener listener : collectorListeners) {
                listener.onDataUpdated(data);
            }
            // Posted after the listeners ran, so the interval counts from the end of this run.
            handler.postDelayed(this, config.getUpdateInterval());
        }
    };

    public RouteCourseManager(Context context, boolean simulationMode, boolean ecoMode, RouteCourseConfig config) {
        // The application context keeps the manager from holding on to an Activity.
        this.context = context.getApplicationContext();
        this.ecoMode = ecoMode;
        this.config = config;
        // The collector gets the inverse of simulationMode.
        this.collector = new DataCollector(config, !simulationMode);
    }

    /** Prepares the location updates; call once before starting. */
    public void initialize() {
        // Idempotent; startTicks and startLocationUpdates call it as well. The handler uses the
        // main looper, so ticks run on the main thread.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
    }

    /** Stops the location updates and the figures' updates; the recording's data stays. */
    public void release() {
        // The collector's state is left as it is and no state change is told.
        stopLocationUpdates();
        if (handler != null) {
            handler.removeCallbacks(tick);
        }
    }

    public void registerListener(DataCollector.CollectorListener listener) {
        // A second registration is ignored, so each listener hears each event once.
        if (!collectorListeners.contains(listener)) {
            collectorListeners.add(listener);
        }
    }

    public void unregisterListener(DataCollector.CollectorListener listener) {
        collectorListeners.remove(listener);
    }

    public void registerListener(Listener listener) {
        if (!routeListeners.contains(listener)) {
            routeListeners.add(listener);
        }
    }

    public void unregisterListener(Listener listener) {
        routeListeners.remove(listener);
    }

    public DataCollector.CollectorState getState() {
        return collector.getState();
    }

    /** True while recording, started or paused. */
    public boolean isActive() {
        return collector.getState() != DataCollector.CollectorState.STOPPED;
    }

    /** The recording's figures now (a copy). */
    public DataCollectorBundle getLatestData() {
        return collector.snapshot(SystemClock.elapsedRealtime());
    }

    /** The locations recorded since the start (a copy). */
    public List<Location> getLatestLocations() {
        return collector.latestLocations();
    }

    /** Every fix received while started, recorded or not (a copy). */
    public List<Location> getOriginalLocations() {
        return collector.originalLocations();
    }

    /** Starts a new recording, or resumes a paused one. */
    public void start() {
        // Taken before starting, so listeners learn whether this was a new recording (from
        // STOPPED) or a resume (from PAUSED).
        DataCollector.CollectorState previous = collector.getState();
        long now = SystemClock.elapsedRealtime();
        // On false nothing is requested and nothing is told.
        if (collector.start(now)) {
            // The GPS timeout counts from now. Otherwise a resume after a long pause would report
            // the signal missing at once.
            lastFixAt = now;
            startLocationUpdates();
            startTicks();
            notifyStateChanged(previous, DataCollector.CollectorState.STARTED);
        }
    }

    /** Pauses the recording; the GPS is off while paused. */
    public void pause() {
        if (collector.pause(SystemClock.elapsedRealtime())) {
            // Only the GPS stops; the ticks keep running while paused.
            stopLocationUpdates();
            notifyStateChanged(DataCollector.CollectorState.STARTED, DataCollector.CollectorState.PAUSED);
        }
    }

    /** Ends the recording; its figures and locations stay readable until the next start. */
    public void stop() {
        DataCollector.CollectorState previous = collector.getState();
        if (collector.stop(SystemClock.elapsedRealtime())) {
            stopLocationUpdates();
            // The handler is null if initialize never ran.
            if (handler != null) {
                handler.removeCallbacks(tick);
            }
            notifyStateChanged(previous, DataCollector.CollectorState.STOPPED);
        }
    }

    /**
     * Continues a recording from a saved track's figures and locations in the state it had.
     */
    public void recoverState(DataCollectorBundle bundle, List<Location> locations, DataCollector.CollectorState state) {
        DataCollector.CollectorState previous = collector.getState();
        long now = SystemClock.elapsedRealtime();
        collector.recover(bundle, locations, state, now);
        lastFixAt = now;
        // Only STARTED asks for fixes; PAUSED and STOPPED drop any running request.
        if (state == DataCollector.CollectorState.STARTED) {
            startLocationUpdates();
        } else {
            stopLocationUpdates();
        }
        // For STOPPED no tick is posted, and a tick already posted ends itself on its next run.
        if (state != DataCollector.CollectorState.STOPPED) {
            startTicks();
        }
        // Recovering into the state the collector already had is silent.
        if (previous != state) {
            notifyStateChanged(previous, state);
        }
    }

    /**
     * Follows the matcher's route from now on, null for none. A different route is told to the
     * route listeners.
     */
    public void setRouteMatcher(@Nullable RouteMatcher matcher) {
        GeoJson oldRoute = routeMatcher != null ? routeMatcher.getRoute() : null;
        GeoJson newRoute = matcher != null ? matcher.getRoute() : null;
        routeMatcher = matcher;
        // Routes are compared by identity. A new matcher for the same route object tells nothing,
        // though its progress starts anew.
        if (oldRoute != newRoute) {
            for (Listener listener : routeListeners) {
                listener.onRouteChanged(oldRoute, newRoute, false);
            }
        }
    }

    private void onFix(Location location) {
        // Set before updateGpsSignal, so a fix after a gap clears the missing signal at once.
        lastFixAt = SystemClock.elapsedRealtime();
        updateGpsSignal();

        DataCollector.FixResult result = collector.addLocation(location);
        if (result.getLowSpeedChanged()) {
            boolean lowSpeed = getLatestData().isLowSpeed();
            for (DataCollector.CollectorListener listener : collectorListeners) {
                listener.onTrackingThresholdCrossed(lowSpeed);
            }
        }
        if (result.getRecorded()) {
            List<Location> locations = collector.latestLocations();
            for (DataCollector.CollectorListener listener : collectorListeners) {
                listener.onLocationsUpdated(locations);
            }
        }

        // Local copy, because listeners may call setRouteMatcher from their callbacks; the matched
        // route is still the one reported.
        RouteMatcher matcher = routeMatcher;
        // Fixes still queued after a pause are recorded but not matched.
        if (matcher != null && collector.getState() == DataCollector.CollectorState.STARTED) {
            RouteCourse course = matcher.match(location, config);
            for (Listener listener : routeListeners) {
                listener.onRouteCourseUpdated(course);
            }
            if (course.getOnRoute() && course.getRemainingDistance() <= config.getDestinationRadius()) {
                // Cleared before telling, so a listener that sets a new matcher in onRouteChanged
                // keeps it.
                routeMatcher = null;
                for (Listener listener : routeListeners) {
                    listener.onRouteChanged(matcher.getRoute(), null, true);
                }
            }
        }
    }

    /** Tells the collector listeners when the GPS signal went missing or came back. */
    private void updateGpsSignal() {
        // A device without a GPS provider counts as GPS disabled, even while fixes come from the
        // network.
        boolean enabled = locationManager != null && locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)
                && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // Missing only while started. Example: timeout 10000 ms, last fix at 5000, now 15001:
        // missing.
        boolean missing = collector.getState() == DataCollector.CollectorState.STARTED
                && SystemClock.elapsedRealtime() - lastFixAt > config.getGpsTimeout();
        // Told only when either flag changed; both current values are sent.
        if (missing != gpsSignalMissing || enabled != gpsEnabled) {
            gpsSignalMissing = missing;
            gpsEnabled = enabled;
            for (DataCollector.CollectorListener listener : collectorListeners) {
                listener.onGPSSignalStateChanged(missing, enabled);
            }
        }
    }

    private void notifyStateChanged(DataCollector.CollectorState previous, DataCollector.CollectorState current) {
        for (DataCollector.CollectorListener listener : collectorListeners) {
            listener.onStateChanged(previous, current);
        }
    }

    private void startTicks() {
        initialize();
        // Removing first keeps repeated starts from leaving two ticks that would run at twice the
        // rate.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, config.getUpdateInterval());
    }

    /**
     * Asks the GPS for fixes (the network where the device has no GPS), if a location permission
     * is granted.
     */
    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        initialize();
        // Without permission requestingUpdates stays false, so a later start or recover tries
        // again.
        if (requestingUpdates || locationManager == null || !LocationUtils.hasLocationPermission(context)) {
            return;
        }
        List<String> providers = locationManager.getAllProviders();
        String provider = providers.contains(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER
                : providers.contains(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : null;
        if (provider == null) {
            return;
        }
        long interval = ecoMode ? config.getEcoUpdateInterval() : config.getUpdateInterval();
        // A minimum distance of 0 delivers fixes by time alone, also when standing still.
        locationManager.requestLocationUpdates(provider, interval, 0f, locationListener, Looper.getMainLooper());
        requestingUpdates = true;
    }

    private void stopLocationUpdates() {
        if (requestingUpdates && locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        // Reset even without a location manager, so the next start asks again.
        requestingUpdates = false;
    }
}
