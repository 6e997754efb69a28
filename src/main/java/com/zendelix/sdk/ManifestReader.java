package com.zendelix.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Builds the SDK configuration from the application's manifest meta-data
 * {@code com.zendelix.sdk.PROJECT} and {@code com.zendelix.sdk.API_SERVER} ("production", "approval",
 * "development" or a base URL; production when missing).
 */
public final class ManifestReader {

    private static final String META_DATA_PROJECT = "com.zendelix.sdk.PROJECT";
    private static final String META_DATA_API_SERVER = "com.zendelix.sdk.API_SERVER";

    private ManifestReader() {
    }

    /**
     * @return the shared configuration when the app has set one ({@link OA#setSharedConfiguration}),
     * else the manifest's, or null when the manifest names no project
     */
    public static Configuration getConfiguration(Context context) {
        // A shared configuration takes priority, so the manifest is not read at all once one is
        // set.
        final Configuration shared = OA.getSharedConfiguration();

        if (shared != null) {
            return shared;
        }

        final Bundle metaData;

        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            metaData = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package cannot normally be missing. If it is, this is treated like a
            // manifest without a project.
            return null;
        }

        // A missing project makes the whole configuration null rather than an error; callers must
        // check for null.
        if (metaData == null || metaData.getString(META_DATA_PROJECT) == null) {
            return null;
        }

        return new Configuration.Builder(metaData.getString(META_DATA_PROJECT))
                .apiServer(apiServer(metaData.getString(META_DATA_API_SERVER)), null)
                .build();
    }

    private static Configuration.ApiServer apiServer(String value) {
        // Matching is case-sensitive: "Production" is not a preset and ends up as
        // other("Production"), a base URL.
        if (value == null || value.equals("production")) {
            return Configuration.ApiServer.production();
        } else if (value.equals("approval")) {
            return Configuration.ApiServer.approval();
        } else if (value.equals("development")) {
            return Configuration.ApiServer.development();
        }

        return Configuration.ApiServer.other(value);
    }
}
