package com.zendelix.sdk.api.sync.engine;

import android.content.Context;

/**
 * Why a sync of a repository, or a whole sync, did not succeed.
 */
public enum SyncError {
    /** The server could not be reached. */
    NETWORK_ERROR("oasdk_sync_error_network"),
    /** The server answered with an error or an unreadable answer. */
    SERVER_ERROR("oasdk_sync_error_server"),
    /** Nobody is signed in, or the server no longer accepts the stored token. */
    NOT_LOGGED_IN("oasdk_sync_error_not_logged_in"),
    /** The server refused the pending user name and password. */
    LOGIN_FAILED("oasdk_sync_error_login_failed"),
    /** The sync was cancelled. */
    SYNC_CANCELLED(null),
    /** The sync had nothing to sync and did not start. */
    START_ABORTED(null);

    private final String mMessageName;

    SyncError(String messageName) {
        mMessageName = messageName;
    }

    /**
     * @return the text to show the user (the app's string resource of that name), or null when
     * the error needs no message
     */
    public String userErrorMessage(Context context) {
        // SYNC_CANCELLED and START_ABORTED carry no message name, so they show nothing.
        if (mMessageName == null) {
            return null;
        }

        // Looked up by name in the app's package at run time; getIdentifier returns 0 when no such
        // string exists, and then no message is returned rather than an error thrown.
        final int id = context.getResources().getIdentifier(mMessageName, "string", context.getPackageName());

        return id != 0 ? context.getString(id) : null;
    }
}
