/*
 * Starts the app under Robolectric at a 360×640 dp xhdpi screen, with an ApiServerRule server in
 * place. It creates the androidx startup provider, then builds the manifest's launcher activity
 * through its full setup and drains the main looper. It prints the server URL, the application and
 * activity classes, and the visible texts found by Screens. Last, it draws the activity and saves
 * a PNG.
 */
package com.zendelix.showcase;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import androidx.startup.InitializationProvider;

import com.zendelix.sdk.ApiServerRule;

import java.io.File;

import org.junit.Rule;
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

    /**
     * Runs around the test, so the server exists while the app starts; its baseUrl is printed
     * below.
     */
    @Rule
    public final ApiServerRule server = new ApiServerRule();

    @Test
    public void startApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The host creates the manifest's providers; Robolectric leaves that to us.
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        // The launch intent names the LAUNCHER activity from the manifest, so no activity class is
        // hard-coded.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> activityClass =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();
        // Runs work the activity posted to the main thread, so the texts and the drawing reflect
        // it.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        System.out.println("API server  : " + server.baseUrl());
        System.out.println("application : " + app.getClass().getName());
        System.out.println("activity    : " + activity.getClass().getName() + " (title: " + activity.getTitle() + ")");
        System.out.println("visible text:");
        for (String text : Screens.visibleTexts(activity.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        Bitmap bitmap = Screens.draw(activity);
        // The showcase.screenshot system property overrides the output path.
        File png = Screens.savePng(bitmap, new File(System.getProperty("showcase.screenshot", "target/app-screenshot.png")));
        System.out.println("screenshot  : " + png.getAbsolutePath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}
