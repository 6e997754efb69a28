package com.zendelix.showcase;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

/**
 * Starts the app's background work at every start: a sync of the user's content for each signed-in
 * account of the app.
 */
public final class ServiceStarter {

    private ServiceStarter() {
    }

    public static void start(Context context) {
        final String authority = context.getString(R.string.sync_authority);

        // No account of the type means no sync; each request carries an empty extras bundle.
        for (Account account : AccountManager.get(context).getAccountsByType(context.getString(R.string.sync_account_type))) {
            ContentResolver.requestSync(account, authority, new Bundle());
        }
    }
}
