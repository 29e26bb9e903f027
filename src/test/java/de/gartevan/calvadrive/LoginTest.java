/*
 * Logs in through the app and checks what a successful login leaves behind: one account of the
 * app's own type, the stored server URL, the custom colour and key-visual files, the home listing,
 * the user name in the drawer and the home title. The two failure tests submit the login form with
 * a wrong password and with an address where nothing listens, wait for the matching toast, and
 * check that no account was added. accounts() is the shared probe for the account count.
 */
package de.gartevan.calvadrive;

import static de.gartevan.calvadrive.StandInSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.content.Context;
import android.widget.TextView;

import de.gartevan.calvadrive.custom.Customizer;

import java.io.File;
import java.net.ServerSocket;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Counts accounts whose type is the application's package name, so accounts of other types on
     * the device do not affect the 1 and 0 checks below.
     */
    private static int accounts() {
        Context app = RuntimeEnvironment.getApplication();
        return AccountManager.get(app).getAccountsByType(app.getPackageName()).length;
    }

    @Test
    public void loginOpensMyFilesWithTheUsersHome() {
        CalvaActivity calva = StandInSupport.login("alice", "alice-secret").get();
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(1, accounts());
        assertEquals(StandInSupport.URL, StandInSupport.preferences().getString("pref_key_url", null));
        assertTrue(new File(Customizer.CALVA_DATA_CUSTOM_COLOR_DIRECTORY).isFile());
        final File keyVisual = new File(Customizer.CALVA_DATA_CUSTOM_DIRECTORY, "keyvisual.jpg.nomedia");
        // The key visual's length is polled through waitFor rather than asserted once, so the
        // check passes as soon as the file has content.
        waitFor(() -> keyVisual.length() > 0);

        List<String> names = StandInSupport.names(calva);
        // The whole list goes into the message so a failure shows what the browser held.
        assertTrue(names.toString(), names.contains("Documents") && names.contains("report.txt"));
        assertEquals("alice", ((TextView) calva.findViewById(R.id.calvaUser)).getText().toString());
        assertEquals(app.getString(R.string.title_home), calva.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void wrongPasswordIsRefusedAndAddsNoAccount() {
        StandInSupport.submitLogin(StandInSupport.URL, "alice", "wrong");
        Context app = RuntimeEnvironment.getApplication();
        // Success here means the latest toast is exactly the invalid-credentials text; a toast
        // with any other text keeps the wait going.
        waitFor(() -> app.getString(R.string.invalid_username_password).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, accounts());
    }

    @Test
    public void serverThatDoesNotAnswerGivesItsMessage() throws Exception {
        int port;
        // Port 0 lets the system pick a free port; closing the socket at the end of the try block
        // leaves that port with no listener, so the login at the next step reaches an address that
        // refuses the connection.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        StandInSupport.submitLogin("http://127.0.0.1:" + port, "alice", "alice-secret");
        Context app = RuntimeEnvironment.getApplication();
        waitFor(() -> app.getString(R.string.server_offline).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, accounts());
    }
}
