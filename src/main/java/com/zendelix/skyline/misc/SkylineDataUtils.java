package com.zendelix.skyline.misc;

import android.app.Application;

import java.io.File;

/**
 * Access to the data the Skyline feature keeps in the folder {@code skyline} under the app's files
 * directory (downloaded panorama data, screenshots not yet shared).
 */
public class SkylineDataUtils {

    private static final String DATA_FOLDER = "skyline";

    private SkylineDataUtils() {
    }

    public static SkylineDataUtils newInstance() {
        return new SkylineDataUtils();
    }

    /**
     * Deletes the skyline data folder with everything in it. Callers pass no context, so the
     * process's application is used; ActivityThread, which holds it, is not in the public SDK and is
     * reached by name.
     */
    public void deleteAllSkylineData() throws ReflectiveOperationException {
        Application application = (Application) Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication").invoke(null);
        deleteRecursively(new File(application.getFilesDir(), DATA_FOLDER));
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }
}
