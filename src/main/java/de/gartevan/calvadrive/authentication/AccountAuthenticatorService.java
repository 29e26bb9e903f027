/*
 * Android bound service that hands the account framework an authenticator whose every operation
 * returns null. onBind answers only the authenticator intent action. It lazily creates a single
 * static authenticator instance that all later bindings reuse. No account can be added, checked or
 * given a token through it, so account entries come from elsewhere in the app.
 */
package de.gartevan.calvadrive.authentication;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

/**
 * A basic implementation of a Authenticator service<br>
 *</br>
 * This service is mostly to stub out a simple authenticator -- the Application does not handle account stuff directly
 * by itself
 *
 */
public class AccountAuthenticatorService extends Service {

    private static final String LOG_TAG = AccountAuthenticatorService.class.getSimpleName();
    /**
     * Being static, it outlives a single service instance and keeps the Context of whichever
     * service created it first.
     */
    private static AccountAuthenticatorImpl sAccountAuthenticator;

    @Override
    public IBinder onBind(Intent intent) {
        Log.v(LOG_TAG, "Binding the service");
        IBinder ret = null;
        // Any other action gets a null binder, so such a bind yields no interface.
        if (intent.getAction().equals(android.accounts.AccountManager.ACTION_AUTHENTICATOR_INTENT)) {
            // The binder comes from AbstractAccountAuthenticator and forwards framework calls to
            // the overrides below.
            ret = getAuthenticator().getIBinder();
        }
        return ret;
    }

    private AccountAuthenticatorImpl getAuthenticator() {
        if (sAccountAuthenticator == null) {
            sAccountAuthenticator = new AccountAuthenticatorImpl(this);
        }
        return sAccountAuthenticator;
    }

    private static class AccountAuthenticatorImpl extends AbstractAccountAuthenticator {
        private final Context mContext;

        AccountAuthenticatorImpl(Context context) {
            super(context);
            mContext = context;
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                String[] requiredFeatures, Bundle options) {
            return null;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle bundle) {
            return null;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String s) {
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                Bundle loginOptions) {
            return null;
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            return null;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
            return null;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                Bundle loginOptions) {
            return null;
        }
    }

}
