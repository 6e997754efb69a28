/*
 * An Application subclass that sets up process-wide services at launch and hands out its AppConfig
 * and UserManager through static lookups from any Context. A static block adds the snippet mixin
 * to both shared object mappers before any instance exists. onCreate stops early for a skipped
 * startup, the ":lost" process and the ":sync" process, where only settings are migrated.
 * Otherwise it runs a fixed sequence: migration, managers, a token listener, logging, notification
 * channels, preference defaults, Mapbox, analytics and logging services, optional background
 * services, and a deferred cleanup. The static lookups return null for a null context, for another
 * Application class, and in processes that returned early, because the fields stay unset there.
 */
package com.zendelix.showcase;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.preference.PreferenceManager;

import com.mapbox.android.telemetry.TelemetryEnabler;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.maps.TelemetryDefinition;
import com.mapbox.mapboxsdk.module.http.HttpRequestUtil;
import com.zendelix.showcase.R;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.ManifestReader;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.logging.FileLogger;
import com.zendelix.sdk.logging.LogcatLogger;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippetMixin;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.glide.PluggableBitmapCreatorFactory;
import com.zendelix.showcase.buddybeacon.BuddyBeaconController;
import com.zendelix.showcase.buddybeacon.BuddyBeaconService;
import com.zendelix.showcase.buddybeacon.BuddyBeaconSettings;
import com.zendelix.showcase.content.audioguide.player.AudioGuideService;
import com.zendelix.showcase.content.audioguide.player.AudioGuidePlayer2;
import com.zendelix.showcase.map.defaults.MapDefaultsSetup;
import com.zendelix.showcase.offline.OfflineModeManager;
import com.zendelix.showcase.search.SearchHelper;
import com.zendelix.showcase.settings.AppVersionInfo;
import com.zendelix.showcase.settings.FreshInstallState;
import com.zendelix.skyline.misc.SkylineDataUtils;
import com.startup.init.StartupInitializer;
import com.startup.init.StartupSession;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

public class OAApplication extends Application {

    static {
        // Runs at class load, so every snippet read or written through either shared mapper,
        // validating or not, uses OoiSnippetMixin's mapping.
        ObjectMappers.getSharedMapper().addMixIn(
                OoiSnippet.class,
                OoiSnippetMixin.class);

        ObjectMappers.getSharedValidatingMapper().addMixIn(
                OoiSnippet.class,
                OoiSnippetMixin.class);
    }

    private StartupSession startupHelper;

    /**
     * Both stay null until onCreate reaches the main-process path, so the static getters return
     * null in the lost and sync processes.
     */
    private AppConfig sessionManager;
    private UserManager userManager;

    /** A sign-in or sign-out changes the SDK's token: the screens hear of it as a session change. */
    private final android.content.SharedPreferences.OnSharedPreferenceChangeListener sessionTokenListener = (preferences, key) -> {
        // Reacts only to the token key. Other writes to the same store are ignored.
        if (com.zendelix.sdk.api.BaseApiX.KEY_TOKEN.equals(key)) {
            com.zendelix.showcase.events.SessionListener.notifySessionChanged(this);
        }
    };

    /**
     * The instanceof check on the application context returns null instead of throwing a
     * ClassCastException when the app is hosted by another Application class.
     */
    public static AppConfig getSessionManager(Context context) {
        if (context == null || !(context.getApplicationContext() instanceof OAApplication)) {
            return null;
        } else {
            return ((OAApplication) context.getApplicationContext()).sessionManager;
        }
    }

    public static UserManager getUserManager(Context context) {
        if (context == null || !(context.getApplicationContext() instanceof OAApplication)) {
            return null;
        } else {
            return ((OAApplication) context.getApplicationContext()).userManager;
        }
    }

    /**
     * The application of the context; null for a null context or another application.
     */
    public static OAApplication getInstance(Context context) {
        if (context == null || !(context.getApplicationContext() instanceof OAApplication)) {
            return null;
        }
        return (OAApplication) context.getApplicationContext();
    }

    /**
     * Whether this build has the audio guide.
     */
    public boolean isAudioGuideEnabled() {
        return getResources().getBoolean(R.bool.audioguide__enabled);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Returns before anything else, so nothing below runs, including migration.
        if (StartupInitializer.isSkipped(this)) {
            return;
        }

        if (com.zendelix.showcase.framework.ProcessUtils.isLostProcess(this)) {
            com.zendelix.showcase.framework.LogUtils.debug(getClass().getName(), "Skipping application init since we're in the :lost process");
            return;
        }

        // The sync process still migrates settings, so the default API server is saved or read
        // there before it returns.
        if (com.zendelix.showcase.framework.ProcessUtils.isSyncProcess(this)) {
            migrateSettings();
            com.zendelix.showcase.framework.LogUtils.debug(getClass().getName(), "Skipping application init since we're in the :sync process");
            return;
        }

        // Runs before the managers, logging and Mapbox are set up.
        migrateSettings();

        startupHelper = StartupInitializer.create(this);

        sessionManager = new AppConfig(this);
        userManager = new UserManager(this);
        // SharedPreferences keeps its listeners only weakly, so this listener is held in a field
        // to stay registered for the app's lifetime.
        getSharedPreferences(com.zendelix.sdk.api.BaseApiX.STORE_NAME, MODE_PRIVATE).registerOnSharedPreferenceChangeListener(sessionTokenListener);

        setupLogging();
        createNotificationChannels();

        // With readAgain set to true, the XML defaults are applied on every launch, but only to
        // keys that have no value yet. User choices are left alone.
        PreferenceManager.setDefaultValues(this, com.zendelix.showcase.R.xml.preferences, true);

        initMapbox();

        ServiceStarter.start(this);

        AnalyticsTracker.init(this);

        // Must come before startBuddyBeacon and startAudioGuide, which log through AppLogger.
        AppLogger.init(this);

        startBuddyBeacon();
        startAudioGuide();

        com.zendelix.showcase.wear.sync.WearSync.initialize(this);

        PluggableBitmapCreatorFactory.INSTANCE.setPluggableBitmapLoader(new AppBitmapLoader(this));

        // Runs on every main-process start, so the caches cleared below are wiped on each launch.
        scheduleCleanup();
    }

    /**
     * With no manifest configuration, it returns and the SDK's shared configuration is left
     * unchanged.
     */
    private void setupLogging() {
        final Configuration configuration = ManifestReader.getConfiguration(this);

        if (configuration == null) {
            return;
        }

        final LogcatLogger logcatLogger = new LogcatLogger();

        // The logcat and file loggers ask AppConfig through method references, so their on state
        // and priority follow AppConfig's current values.
        logcatLogger.setLogEnabled(AppConfig::isLogEnabled);
        logcatLogger.setLogPriority(AppConfig::logPriority);

        final FileLogger fileLogger = new FileLogger(this);

        fileLogger.setLogEnabled(AppConfig::isLogEnabled);
        fileLogger.setLogPriority(AppConfig::logPriority);

        // This logger only receives the two named events. Its on state is read once from the
        // firebase__enabled resource, and its priority is fixed at 3.
        final Logger firebaseLogger = FilteredLogger.create(new String[]{"sync_serverstate_ids_vanished", "oasdk_token_validation_failed"});

        final boolean firebaseEnabled = getResources().getBoolean(R.bool.firebase__enabled);

        firebaseLogger.setLogEnabled(() -> firebaseEnabled);
        firebaseLogger.setLogPriority(() -> 3);

        // Replaces the shared SDK configuration with a copy of the manifest one that has the three
        // loggers attached.
        OAX.setSharedConfiguration(configuration.newBuilder()
                .loggers(logcatLogger, fileLogger, firebaseLogger)
                .build());
    }

    private void migrateSettings() {
        final AppVersionInfo versionInfo = new AppVersionInfo(this);
        final Configuration.ApiServer apiServer = ManifestReader.getConfiguration(this).getApiServer();

        // On a fresh install, the manifest's API server is stored as the default. On later
        // launches, the stored default is read back instead.
        if (versionInfo.getVersionState() instanceof FreshInstallState) {
            versionInfo.saveDefaultApiServer(this, apiServer);
        } else {
            versionInfo.readDefaultApiServer(this);
        }
    }

    private void initMapbox() {
        HttpRequestUtil.setLogEnabled(true);

        // Initialises Mapbox with the app's access token. MapDefaultsSetup runs after this, on the
        // configured instance.
        Mapbox.getInstance(this, getString(R.string.app__mapbox_access_token));

        new MapDefaultsSetup(this).apply();

        // Turns Mapbox telemetry off. Debug logging is turned off only when getTelemetry returns
        // an instance.
        TelemetryEnabler.updateTelemetryState(TelemetryEnabler.State.DISABLED);

        TelemetryDefinition telemetry = Mapbox.getTelemetry();

        if (telemetry != null) {
            telemetry.setDebugLoggingEnabled(false);
        }
    }

    private void createNotificationChannels() {
        // NotificationChannel exists only from API 26, so older versions get no channels.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (manager != null) {
                List<NotificationChannel> channels = new ArrayList<>();

                // Alerts get high importance. Downloads, other and tracking get default importance
                // but no sound, vibration or lights. Buddy beacon and audio guide get low
                // importance. All of them show publicly on the lock screen.
                NotificationChannel alertsChannel = new NotificationChannel(
                        getString(R.string.notification_channel_alerts_id),
                        getString(R.string.notification_channel_alerts),
                        NotificationManager.IMPORTANCE_HIGH);
                alertsChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                NotificationChannel downloadsChannel = new NotificationChannel(
                        getString(R.string.notification_channel_offline_downloads_id),
                        getString(R.string.notification_channel_offline_downloads),
                        NotificationManager.IMPORTANCE_DEFAULT);
                downloadsChannel.enableVibration(false);
                downloadsChannel.enableLights(false);
                downloadsChannel.setSound(null, null);
                downloadsChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                NotificationChannel otherChannel = new NotificationChannel(
                        getString(R.string.notification_channel_other_id),
                        getString(R.string.notification_channel_other),
                        NotificationManager.IMPORTANCE_DEFAULT);
                otherChannel.enableVibration(false);
                otherChannel.enableLights(false);
                otherChannel.setSound(null, null);
                otherChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                NotificationChannel trackingChannel = new NotificationChannel(
                        getString(R.string.notification_channel_tracking_id),
                        getString(R.string.notification_channel_tracking),
                        NotificationManager.IMPORTANCE_DEFAULT);
                trackingChannel.enableVibration(false);
                trackingChannel.enableLights(false);
                trackingChannel.setSound(null, null);
                trackingChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                NotificationChannel buddyBeaconChannel = new NotificationChannel(
                        getString(R.string.notification_channel_buddybeacon_id),
                        getString(R.string.buddybeacon_heading),
                        NotificationManager.IMPORTANCE_LOW);
                buddyBeaconChannel.setDescription(getString(R.string.buddybeacon_setting_sending_notification));
                buddyBeaconChannel.enableVibration(false);
                buddyBeaconChannel.enableLights(false);
                buddyBeaconChannel.setSound(null, null);
                buddyBeaconChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                NotificationChannel audioGuideChannel = new NotificationChannel(
                        getString(R.string.notification_channel_audioguide_id),
                        getString(R.string.audio_guide),
                        NotificationManager.IMPORTANCE_LOW);
                audioGuideChannel.enableVibration(false);
                audioGuideChannel.enableLights(false);
                audioGuideChannel.setSound(null, null);
                audioGuideChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                channels.add(alertsChannel);
                channels.add(downloadsChannel);
                channels.add(trackingChannel);
                channels.add(otherChannel);
                channels.add(buddyBeaconChannel);
                channels.add(audioGuideChannel);

                // Re-creating an existing channel ID does not change its importance or sound, so
                // edits to those settings here only take effect for new installs or new IDs.
                manager.createNotificationChannels(channels);
            }
        }
    }

    /**
     * Preload request data from API.
     */
    protected static void preloadCaches(Context context) {
        OAX oax = new OAX(context);

        // Every load runs asynchronously with a null callback. Its only effect is warming the SDK
        // caches for later requests.
        oax.routing().loadTree(OoiType.TOUR).async(null);

        oax.routing().loadTree(OoiType.TRACK).async(null);

        oax.project().contentTypes().async(null);

        oax.platformData().loadWaypointIcons(null);

        // Facility categories are preloaded only when the dms__enabled flag is set.
        if (context.getResources().getBoolean(R.bool.dms__enabled)) {
            oax.category().loadTree(OoiType.FACILITY, false).async(null);
        }
    }

    private void startBuddyBeacon() {
        Resources resources = getResources();

        // Two gates apply: the build flag and the user's own beacon setting. Only then does the
        // controller report whether a beacon session is active.
        if (!resources.getBoolean(R.bool.buddy_beacon__enabled)) {
            return;
        }

        BuddyBeaconSettings beaconSettings = new BuddyBeaconSettings(this);

        if (!beaconSettings.isEnabled()) {
            return;
        }

        BuddyBeaconController.onAppStart(this, isActive -> restartBuddyBeaconService(beaconSettings, isActive));
    }

    private Unit restartBuddyBeaconService(BuddyBeaconSettings beaconSettings, Boolean isActive) {
        // Starts the service only for an active beacon that is not already running, so a running
        // service is not started a second time.
        if (isActive && !beaconSettings.isServiceRunning()) {
            try {
                AppLogger.info("service started at app start");

                Intent intent = new Intent(this, BuddyBeaconService.class);
                intent.setAction("action_beacon_start");

                startService(intent);

            } catch (IllegalStateException ise) {
                ise.printStackTrace();
                com.zendelix.showcase.framework.LogUtils.warn(
                        "OAApplication",
                        "Failed to restart BuddyBeaconService (app is in background): " + ise.getMessage());
            }
        }

        // Returns null as the Unit result for the Kotlin callback.
        return null;
    }

    private void startAudioGuide() {
        Resources resources = getResources();

        if (!resources.getBoolean(R.bool.audioguide__enabled)) {
            return;
        }

        AudioGuidePlayer2 audioGuideSettings = new AudioGuidePlayer2(this);

        // The service starts only when the build flag is on and the player reports it is
        // available. Unlike the beacon, there is no check for a running service.
        if (!audioGuideSettings.isAvailable()) return;

        try {
            AppLogger.debug("service started at app start");

            Intent intent = new Intent(this, AudioGuideService.class);
            intent.setAction("action_audio_guide_start");
            startService(intent);

        } catch (IllegalStateException ise) {
            ise.printStackTrace();
            com.zendelix.showcase.framework.LogUtils.warn(
                    "OAApplication",
                    "Failed to restart AudioGuideService (app is in background): " + ise.getMessage());
        }
    }

    private void scheduleCleanup() {
        // Passes runCleanupTask to FragmentLauncher.runWhenReady with the process lifecycle owner,
        // so when it runs depends on that helper rather than on onCreate.
        com.zendelix.showcase.dialogs.FragmentLauncher.runWhenReady(this, ProcessLifecycleOwner.get(), this::runCleanupTask);
    }

    private Unit runCleanupTask() {
        final OAX oax = new OAX(this);

        // Runs the cleanup off the caller through the SDK's block helper, with a null callback.
        oax.util().block(() -> {
            clearAppCache(oax);
        }).async(null);

        return null;
    }

    /**
     * Clears the search index, turns offline mode off, deletes Skyline data and clears the SDK
     * cache, in that order. One try covers all four steps, so a failure stops the rest. For
     * example, if clearIndex throws, offline mode stays on and both caches remain, with only a
     * stack trace printed.
     */
    private void clearAppCache(OAX oax) {
        try {
            SearchHelper searchHelper = SearchHelper.getInstance(this);
            searchHelper.clearIndex();

            OfflineModeManager offlineModeManager = new OfflineModeManager(this);
            offlineModeManager.setEnabled(false);

            // Delete skyline data

            SkylineDataUtils.newInstance().deleteAllSkylineData();

            // Clear the OAX cache

            oax.clearCache();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
