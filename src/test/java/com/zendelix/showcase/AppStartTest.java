/*
 * Starts the manifest's OAApplication and its launcher MainActivity under Robolectric. It then
 * checks the state the start-up leaves behind: the fragment container and no action bar, the
 * session and user managers, six notification channels with alerts at high importance, the SDK's
 * shared configuration on a production server with three loggers, and the stored default server.
 * Last, it waits for the start-up cleanup to turn offline mode off.
 */
package com.zendelix.showcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.startup.InitializationProvider;

import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OA;
import com.zendelix.showcase.settings.AppVersionInfo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/**
 * The app starts as its host starts it: OAApplication from the manifest, then MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startSetsUpChannelsSdkAndDefaultServer() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof OAApplication);
        // The host creates the manifest's providers; Robolectric leaves that to us.
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // try-with-resources closes the controller when the test ends, even when an assertion
        // fails.
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup()) {
            // Drains the main looper, so work the start-up posted there has run before the checks.
            Shadows.shadowOf(Looper.getMainLooper()).idle();

            assertNotNull(controller.get().findViewById(R.id.main_fragment_container));
            // each screen brings its own app bar: the activity shows none above it
            assertNull(controller.get().getSupportActionBar());
            assertNotNull(OAApplication.getSessionManager(app));
            assertNotNull(OAApplication.getUserManager(app));

            List<NotificationChannel> channels = ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotificationChannels();
            // Counts every channel the app created; adding or removing a channel must change this
            // number.
            assertEquals(6, channels.size());
            NotificationChannel alerts = ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotificationChannel(app.getString(R.string.notification_channel_alerts_id));
            assertEquals(NotificationManager.IMPORTANCE_HIGH, alerts.getImportance());

            Configuration shared = OA.getSharedConfiguration();
            assertNotNull(shared);
            // The shared configuration must exist after start-up with three loggers registered.
            assertEquals(3, shared.getLoggers().size());
            assertTrue(shared.getApiServer().isProduction());

            // A fresh install stores the manifest's server; a later start reads it back.
            Configuration.ApiServer stored = new AppVersionInfo(app).readDefaultApiServer(app);
            assertNotNull(stored);
            assertTrue(stored.isProduction());

            // The start-up cleanup ran once the process started: it turns offline mode off.
            SharedPreferences offlineMode = app.getSharedPreferences("offline_mode", Context.MODE_PRIVATE);
            // Polls every 20 ms for up to five seconds, since the key may not be written yet when
            // the activity is set up.
            long until = System.currentTimeMillis() + 5000;
            while (!offlineMode.contains("offline_mode_enabled") && System.currentTimeMillis() < until) {
                Thread.sleep(20);
            }
            // The default true makes this fail if the key never appeared within the wait.
            assertFalse(offlineMode.getBoolean("offline_mode_enabled", true));
        }
    }
}
