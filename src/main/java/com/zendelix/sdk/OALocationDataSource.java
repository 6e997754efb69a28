package com.zendelix.sdk;

import android.content.Context;

/**
 * The device location source handed to the SDK through the configuration. Nothing queries it yet.
 */
public class OALocationDataSource {

    private final Context context;

    public OALocationDataSource(Context context) {
        // Keeps the application context so an activity is not held, falling back to the given one
        // when there is none.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }
}
