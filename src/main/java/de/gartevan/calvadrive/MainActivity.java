/*
 * onCreate first stores the application context in a static field that CalvaUtils later reads the
 * server URL through, and relaxes StrictMode before anything talks to the server. It then either
 * forwards straight to CalvaActivity or builds the form. A login click starts a LoginTask, which
 * tests the credentials off the main thread. Back on the main thread it stores the account and
 * URL, prepares Customizer and forwards in the same way, so both paths reach CalvaActivity with
 * the same extras.
 */
package de.gartevan.calvadrive;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import de.gartevan.calvadrive.authentication.AccountUtils;
import de.gartevan.calvadrive.custom.Customizer;
import de.gartevan.calvadrive.utils.CalvaUtils;

import org.apache.chemistry.opencmis.commons.exceptions.CmisBaseException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisConnectionException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisPermissionDeniedException;

/**
 * The launcher. Without an account it shows the login form and, once the server accepts the
 * login, adds the account; with one it loads the branding and opens CalvaActivity on My files.
 * Files shared from other apps arrive here and are handed on to CalvaActivity.
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Set again on every onCreate; until then it is null, and CalvaUtils.getUrl cannot read the
     * stored URL.
     */
    private static Context appContext;

    private SharedPreferences privatePref;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        CalvaUtils.initConnectionPermission();
        // Same file, named after the package, that CalvaUtils reads preferences from, so the
        // pref_key_url written at login is what CalvaUtils.getUrl returns.
        privatePref = appContext.getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

        Account account = AccountUtils.getCurrentAccount(appContext);
        if (account != null) {
            // With no stored URL, Customizer receives "".
            Customizer.initCustomizer(privatePref.getString("pref_key_url", ""), appContext);
            openCalvaActivity(account.name);
            return;
        }

        setContentView(R.layout.activity_main);
        final EditText url = (EditText) findViewById(R.id.login_url);
        final EditText user = (EditText) findViewById(R.id.login_user);
        final EditText password = (EditText) findViewById(R.id.login_password);
        Button login = Customizer.loadCustomziedButton(appContext, (Button) findViewById(R.id.login_button));
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trailing slashes are stripped so that appending "/cmis/browser" or "/rest/..."
                // gives no double slash; an input ending in "x//" becomes "x". The password is not
                // trimmed, so spaces in it stay.
                String serverUrl = url.getText().toString().trim().replaceAll("/+$", "");
                new LoginTask(serverUrl, user.getText().toString().trim(), password.getText().toString()).execute();
            }
        });
    }

    /**
     * Opens CalvaActivity with the user's paths, keeping what this activity was started with
     * (a share from another app among it).
     */
    private void openCalvaActivity(String userName) {
        // A copy of the launching intent keeps its action, data and extras, so a file shared into
        // the app reaches CalvaActivity; finish removes this screen from the back stack.
        Intent intent = new Intent(getIntent());
        intent.setClass(appContext, CalvaActivity.class);
        // The account name forms the personal path, so user u1 gets "/home/u1".
        intent.putExtra("cmis_myfilespath", "/home/" + userName);
        intent.putExtra("cmis_sharedfilespath", "/workspace");
        startActivity(intent);
        finish();
    }

    /**
     * Checks the login against the server's CMIS endpoint; the result is the error message, or
     * null when the server accepted the login.
     */
    private class LoginTask extends AsyncTask<Void, Void, String> {
        private final String url;
        private final String user;
        private final String password;

        LoginTask(String url, String user, String password) {
            this.url = url;
            this.user = user;
            this.password = password;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // Besides testing the login, createSession keeps the new session as CalvaUtils'
                // shared current session, which the browser then reuses.
                CalvaUtils.createSession(url, user, password);
                return null;
            } catch (CmisPermissionDeniedException e) {
                Log.e(TAG, "Login refused", e);
                return getString(R.string.invalid_username_password);
            } catch (CmisConnectionException e) {
                Log.e(TAG, "Server not reached", e);
                return getString(R.string.server_offline);
            } catch (CmisBaseException e) {
                Log.e(TAG, "Login failed", e);
                return getString(R.string.common_exception);
            }
        }

        @Override
        protected void onPostExecute(String error) {
            if (error != null) {
                // On failure only a toast appears and the form stays filled in for another try.
                Toast.makeText(appContext, error, Toast.LENGTH_SHORT).show();
                return;
            }
            // The password is kept with the account, because getCurrentSession and getRestSession
            // read it from there later; the account type is the package name.
            AccountManager.get(appContext).addAccountExplicitly(new Account(user, getPackageName()), password, null);
            // apply writes to disk asynchronously but updates the in-memory value at once, so
            // getUrl already returns the new URL inside CalvaActivity.
            privatePref.edit().putString("pref_key_url", url).apply();
            Customizer.initCustomizer(url, appContext);
            openCalvaActivity(user);
        }
    }
}
