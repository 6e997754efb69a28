/*
 * Runs an account authenticator as a bound service, whose binder from onBind is what the
 * AccountManager talks to. The authenticator reads both the account name and the token from the
 * SDK's private SharedPreferences store. As a result, addAccount succeeds only once a user name is
 * stored there, and getAuthToken only while a token is stored. The remaining operations either
 * throw, return null or report that no feature is present.
 */
package com.zendelix.sdk.api.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.zendelix.sdk.api.BaseApiX;

/**
 * The authenticator of the app's account type, which Android's sync framework needs for the
 * account it syncs. It only makes the account on the device: signing in is the SDK's (the
 * community sync), and the account's token is the SDK's stored token.
 */
public class AccountAuthenticatorService extends Service {

    /**
     * This field is set in onCreate, which Android calls before onBind, so onBind always finds it
     * set.
     */
    private Authenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        authenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }

    private static final class Authenticator extends AbstractAccountAuthenticator {

        private final Context context;

        Authenticator(Context context) {
            super(context);
            this.context = context;
        }

        /** Makes the account of the user name stored for signing in. */
        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                                 String[] requiredFeatures, Bundle options) {
            // The name comes from SyncApi.KEY_LOGIN_USERNAME in the store; without a stored name
            // no account can be made.
            final String username = store().getString(SyncApi.KEY_LOGIN_USERNAME, null);
            final Bundle result = new Bundle();

            if (username == null) {
                // The failure goes back in the result bundle instead of being thrown, so the
                // caller of AccountManager receives ERROR_CODE_BAD_REQUEST together with the
                // message.
                result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_REQUEST);
                result.putString(AccountManager.KEY_ERROR_MESSAGE, "Sign in with the app first");
                return result;
            }

            // SyncAccounts.add is called with the stored name before that name and the requested
            // account type are returned to the caller.
            SyncAccounts.add(context, username);
            result.putString(AccountManager.KEY_ACCOUNT_NAME, username);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
            return result;
        }

        /** Hands out the SDK's token of the signed-in user. */
        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                   Bundle options) {
            // Each call reads BaseApiX.KEY_TOKEN from the store again, so a token stored later is
            // picked up at once; authTokenType and options are not consulted.
            final String token = store().getString(BaseApiX.KEY_TOKEN, null);
            final Bundle result = new Bundle();

            if (token == null) {
                result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_AUTHENTICATION);
                result.putString(AccountManager.KEY_ERROR_MESSAGE, "Not signed in");
                return result;
            }

            // The name and type are echoed from the account passed in, not from the store, so
            // every account asked about gets the same stored token.
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, token);
            return result;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            // Editing properties fails with UnsupportedOperationException, whereas
            // confirmCredentials, getAuthTokenLabel and updateCredentials just return null.
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
            return null;
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            return null;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                        Bundle options) {
            return null;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
            final Bundle result = new Bundle();
            // Answers false whatever features are asked for, so a lookup that requires features
            // never matches this account.
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
            return result;
        }

        private android.content.SharedPreferences store() {
            // The store under BaseApiX.STORE_NAME is opened in private mode on each call, so
            // addAccount and getAuthToken always read the current values.
            return context.getSharedPreferences(BaseApiX.STORE_NAME, Context.MODE_PRIVATE);
        }
    }
}
