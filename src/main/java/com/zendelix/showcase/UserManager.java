package com.zendelix.showcase;

import android.content.Context;

/**
 * Holds what the app knows about the user's project area. The application builds one at start.
 */
public class UserManager {

    private final Context applicationContext;

    public UserManager(Context context) {
        applicationContext = context.getApplicationContext();
    }
}
