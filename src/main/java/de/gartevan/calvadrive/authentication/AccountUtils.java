/*
 * Looks up this app's accounts in the Android AccountManager, where the account type is the app's
 * package name. One method finds an account by user name, ignoring case. The other returns the
 * first account of that type, or null when none exist.
 */
package de.gartevan.calvadrive.authentication;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;

public final class AccountUtils {

    private static final String TAG = AccountUtils.class.getSimpleName();

    private AccountUtils() {
    }

    public static Account getUserAccount(final Context context, final String username) {
        AccountManager accountManager = AccountManager.get(context);
        Account accounts[] = accountManager.getAccountsByType(context.getPackageName());

        for (final Account account : accounts) {
            // Case is ignored, so "Alice" and "alice" match the same account; among such matches
            // the first in AccountManager order wins.
            if (account.name.equalsIgnoreCase(username)) {
                return account;
            }
        }

        return null;
    }

    public static Account getCurrentAccount(final Context context) {
        Account accounts[] = AccountManager.get(context)
                .getAccountsByType(context.getPackageName());

        if (accounts != null && accounts.length > 0) {
            return accounts[0];
        }
        Log.i(TAG, "No account found");
        return null;
    }

}
