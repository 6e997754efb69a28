/*
 * Stand-in for the start-up library `com.startup.init` (not served by any registry): only the
 * members the app calls. It runs its own work in a separate ":startup" process; the application
 * skips its own start there.
 */
package com.startup.init;

import android.app.Application;
import android.content.Context;

public final class StartupInitializer {

    private StartupInitializer() {
    }

    /** True in the library's own process, where the application must not start itself. */
    public static boolean isSkipped(Context context) {
        return Application.getProcessName().endsWith(":startup");
    }

    public static StartupSession create(Application application) {
        return new StartupSession();
    }
}
