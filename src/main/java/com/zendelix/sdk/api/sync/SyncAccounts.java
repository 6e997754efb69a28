/*
 * Finds the app's sync authority and account type by parsing the sync adapter XML of the app's own
 * services, and manages the app's single account of that type. The two values are read once by
 * load, under the class lock, and cached in static fields that every later call reuses. Account
 * lookups and changes call accountType and authority, so the descriptor is read before any account
 * work.
 */
package com.zendelix.sdk.api.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.Arrays;

/**
 * The app's sync authority and account type, read from the sync adapter descriptor that the
 * app's sync service names in the manifest (meta-data {@code android.content.SyncAdapter}, its
 * {@code contentAuthority} and {@code accountType}), and the app's account of that type.
 */
final class SyncAccounts {

    private static final String SYNC_ADAPTER = "android.content.SyncAdapter";
    /**
     * Sorted so that Arrays.binarySearch in load can find each attribute's index in this array,
     * which is also its index in the TypedArray.
     */
    private static final int[] ATTRIBUTES = sorted(android.R.attr.contentAuthority, android.R.attr.accountType);

    /**
     * Null until load finds a descriptor; a non-null authority marks the cache as filled.
     */
    private static String authority;
    private static String accountType;

    private SyncAccounts() {
    }

    /**
     * Throws IllegalStateException when no descriptor can be found or read.
     */
    static String authority(Context context) {
        load(context);
        return authority;
    }

    static String accountType(Context context) {
        load(context);
        return accountType;
    }

    /** @return the app's account, or null before the first sign-in */
    static Account account(Context context) {
        // Taking the first account is enough, since add removes every other account of this type.
        final Account[] accounts = AccountManager.get(context).getAccountsByType(accountType(context));

        return accounts.length > 0 ? accounts[0] : null;
    }

    /** Makes the account of this name the app's only account and lets the sync framework sync it. */
    static void add(Context context, String name) {
        final AccountManager accountManager = AccountManager.get(context);
        final Account account = new Account(name, accountType(context));

        // Removes every other account first, so only one account remains. An existing equal
        // account is kept, so addAccountExplicitly returns false and its sync settings are left
        // unchanged.
        for (Account existing : accountManager.getAccountsByType(account.type)) {
            if (!existing.equals(account)) {
                accountManager.removeAccountExplicitly(existing);
            }
        }

        if (accountManager.addAccountExplicitly(account, null, null)) {
            ContentResolver.setIsSyncable(account, authority(context), 1);
            ContentResolver.setSyncAutomatically(account, authority(context), true);
        }
    }

    static void removeAll(Context context) {
        final AccountManager accountManager = AccountManager.get(context);

        for (Account account : accountManager.getAccountsByType(accountType(context))) {
            accountManager.removeAccountExplicitly(account);
        }
    }

    private static synchronized void load(Context context) {
        if (authority != null) {
            return;
        }

        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(SYNC_ADAPTER).setPackage(context.getPackageName());

        for (ResolveInfo info : packageManager.queryIntentServices(intent, PackageManager.GET_META_DATA)) {
            // Null when the service has no such meta-data; the next service is then tried.
            final XmlResourceParser parser = info.serviceInfo.loadXmlMetaData(packageManager, SYNC_ADAPTER);

            if (parser == null) {
                continue;
            }

            try {
                // Skips the prolog and any non-tag events up to the root element.
                int event = parser.next();
                while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_DOCUMENT) {
                    event = parser.next();
                }

                // A root other than sync-adapter falls through to the next service.
                if (event == XmlPullParser.START_TAG && "sync-adapter".equals(parser.getName())) {
                    final TypedArray values = context.getResources().obtainAttributes(Xml.asAttributeSet(parser), ATTRIBUTES);

                    authority = values.getString(Arrays.binarySearch(ATTRIBUTES, android.R.attr.contentAuthority));
                    accountType = values.getString(Arrays.binarySearch(ATTRIBUTES, android.R.attr.accountType));
                    values.recycle();
                    return;
                }
            } catch (XmlPullParserException | IOException e) {
                throw new IllegalStateException("Unreadable sync adapter descriptor", e);
            } finally {
                parser.close();
            }
        }

        // Reached when no service yields a readable sync-adapter root.
        throw new IllegalStateException("The manifest declares no sync adapter service");
    }

    private static int[] sorted(int... attributes) {
        // Sorts a copy, so the caller's array keeps its order.
        final int[] copy = attributes.clone();
        Arrays.sort(copy);
        return copy;
    }
}
