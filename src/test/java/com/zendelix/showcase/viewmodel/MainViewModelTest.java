package com.zendelix.showcase.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.showcase.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/**
 * The start-up housekeeping of MainActivity's model: an upgrade from build 849126 or older signs
 * the user out, a later one does not; a device language other than the app's is set back.
 */
@RunWith(RobolectricTestRunner.class)
public class MainViewModelTest {

    /**
     * This is a user setting; the tests read it becoming null as the sign-out.
     */
    private static final RepositoryManager.StringSyncSetting SETTING = RepositoryManager.StringSyncSetting.CMS_ACTIVE_LOGON_ORGANIZATION;

    private Application app;
    private RepositoryManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = RepositoryManager.instance(app);
    }

    @Test
    public void upgradeAcrossBuild849126SignsOut() throws InterruptedException {
        // Build 849127 is newer than the cut-off, so nothing is cleared; with done always false
        // the wait runs its full 3 s.
        start(849127, () -> false);
        assertEquals("org-1", manager.get(SETTING));

        // Build 849126 itself counts as old, so the setting must be cleared.
        start(849126, () -> manager.get(SETTING) == null);
        assertNull(manager.get(SETTING));
    }

    @Test
    public void changedDeviceLanguageIsSetBack() throws InterruptedException {
        SharedPreferences language = app.getSharedPreferences("device_language_settings", Context.MODE_PRIVATE);
        language.edit().putString("device_language", "de").commit();

        start(2654731, () -> "en".equals(language.getString("device_language", null)));

        assertEquals("en", language.getString("device_language", null));
    }

    /**
     * Starts MainActivity as after an update from the given build, with a user's setting stored,
     * and waits (at most 3 s) for the housekeeping that runs on the SDK's worker.
     */
    private void start(int previousBuild, BooleanSupplier done) throws InterruptedException {
        // The stored build is what the start-up housekeeping compares against. commit, not apply,
        // writes it synchronously before the activity starts.
        app.getSharedPreferences("version_info_preferences", Context.MODE_PRIVATE).edit()
                .putInt("app_version_code", previousBuild).commit();
        manager.set(SETTING, "org-1");
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            long until = System.currentTimeMillis() + 3000;
            // A timeout fails nothing here; the callers' assertions do.
            while (!done.getAsBoolean() && System.currentTimeMillis() < until) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }
}
