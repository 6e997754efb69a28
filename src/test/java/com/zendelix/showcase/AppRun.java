package com.zendelix.showcase;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import androidx.preference.PreferenceManager;
import androidx.startup.InitializationProvider;

import com.zendelix.apiserver.ApiServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test (Surefire's name patterns skip it): the body of RunApp. Starts the app as a launcher
 * does: the Application from the manifest, then the LAUNCHER activity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppRun {

    @Test
    public void startApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApiServer server = ApiServer.start(0);
        // The app's developer settings point it at the API server stand-in.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.preference_key_developer_mode), true)
                .putString(app.getString(R.string.preference_key_developer_api_server), app.getString(R.string.developer_api_server_other))
                .putString(app.getString(R.string.preference_key_developer_api_server_other), server.baseUrl())
                .commit();
        // The host creates the manifest's providers; Robolectric leaves that to us.
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> activityClass =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        System.out.println("API server  : " + server.baseUrl());
        System.out.println("application : " + app.getClass().getName());
        System.out.println("activity    : " + activity.getClass().getName() + " (title: " + activity.getTitle() + ")");
        System.out.println("visible text:");
        for (String text : Screens.visibleTexts(activity.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        Bitmap bitmap = Screens.draw(activity);
        File png = Screens.savePng(bitmap, new File(System.getProperty("showcase.screenshot", "target/app-screenshot.png")));
        System.out.println("screenshot  : " + png.getAbsolutePath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        server.stop();
    }
}
