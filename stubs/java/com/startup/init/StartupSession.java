/*
 * Stand-in for the start-up library `com.startup.init` (not served by any registry): the session
 * that StartupInitializer.create hands the application. The app keeps it and calls nothing on it.
 */
package com.startup.init;

public final class StartupSession {

    StartupSession() {
    }
}
