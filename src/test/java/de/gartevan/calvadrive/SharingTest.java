/*
 * Runs the sharing, permission and favourite flows from the browser's context menu and checks the
 * results against what server sessions from StandInSupport.serverSession report. Documents are
 * shared at once; folders go through a dialog first. The permission tests use permit() to fill the
 * folder dialog, then read the ACL and a notifications log that the server writes. The favourite
 * test also sets marks through REST calls, as another client would, and refreshes by swiping.
 * Server state outlives each test, so names carry timestamps, marks set elsewhere are undone, and
 * the plugin switch is restored in a finally block.
 */
package de.gartevan.calvadrive;

import static de.gartevan.calvadrive.StandInSupport.chooseFromContextMenu;
import static de.gartevan.calvadrive.StandInSupport.names;
import static de.gartevan.calvadrive.StandInSupport.toast;
import static de.gartevan.calvadrive.StandInSupport.waitFor;
import static de.gartevan.calvadrive.StandInSupport.waitLoaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import de.gartevan.calvadrive.utils.CalvaUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.commons.data.Ace;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {

    /**
     * The notifications log path comes from the standin.notifications system property, with a
     * relative default. The code scans it for lines containing a folder id and parses the matching
     * line as JSON.
     */
    private static final File NOTIFICATIONS =
            new File(System.getProperty("standin.notifications", "stubs/server/target/notifications.log"));

    /**
     * Consumes the next started activity and expects it to be a chooser; the link is the
     * EXTRA_TEXT of the intent wrapped inside it.
     */
    private static String sharedLink(CalvaActivity calva) {
        Intent chooser = shadowOf(calva).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareLinkSendsDocumentsAtOnceAndFoldersThroughTheDialog() {
        CalvaActivity calva = StandInSupport.login("alice", "alice-secret").get();
        String report = StandInSupport.serverSession("alice", "alice-secret").getObjectByPath("/home/alice/report.txt").getId();

        chooseFromContextMenu(calva, "report.txt", calva.getString(R.string.menuitem_share));
        // A shared document's link is the server URL followed by /rest/share/ and the object id.
        assertEquals(StandInSupport.URL + "/rest/share/" + report, sharedLink(calva));

        chooseFromContextMenu(calva, "Documents", calva.getString(R.string.menuitem_share));
        // For a folder, the chooser is only started once the dialog's share button is pressed, so
        // the link is read after this click.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnshare).performClick();
        String documents = StandInSupport.serverSession("alice", "alice-secret").getObjectByPath("/home/alice/Documents").getId();
        assertEquals(StandInSupport.URL + "/rest/share/" + documents, sharedLink(calva));
    }

    /** Opens the folder's permission dialog, types the text and presses the button. */
    private static void permit(CalvaActivity calva, String folder, String text, boolean change, int button) {
        chooseFromContextMenu(calva, folder, calva.getString(R.string.menuitem_permissions));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.username)).setText(text);
        if (change) {
            ((RadioButton) dialog.findViewById(R.id.radio_permission)).setChecked(true);
        }
        dialog.findViewById(button).performClick();
    }

    @Test
    public void permissionsGrantAFoundUserAccessAndMailHim() throws Exception {
        // The timestamp makes the folder new on every run, so it starts with no earlier grants
        // left over on the server.
        String name = "For bob " + System.currentTimeMillis();
        Folder folder = ((Folder) StandInSupport.serverSession("alice", "alice-secret").getObjectByPath("/home/alice"))
                .createFolder(BrowsingTest.folderProperties(name));
        CalvaActivity calva = StandInSupport.login("alice", "alice-secret").get();

        // Granting the folder to its own owner is refused as already permitted, and the partial
        // name "b" is refused as not existing.
        permit(calva, name, "alice", false, R.id.ok);
        assertEquals(calva.getString(R.string.user_already_permitted), toast());
        permit(calva, name, "b", false, R.id.ok);
        assertEquals(calva.getString(R.string.user_not_existing), toast());

        permit(calva, name, "bob", true, R.id.ok);
        waitFor(() -> calva.getString(R.string.permitusertask_user_permitted).equals(toast()));
        // The folder opened through the grantee's own session must carry the same name, which
        // proves the grant reached the server.
        CmisObject seenByBob = StandInSupport.serverSession("bob", "bob-secret").getObject(folder.getId());
        assertEquals(name, seenByBob.getName());
        boolean canChange = false;
        for (Ace ace : StandInSupport.serverSession("alice", "alice-secret").getAcl(folder, false).getAces()) {
            // All ACEs are OR-ed together, so a single entry with the expected principal and
            // cmis:write is enough.
            canChange |= "calv0002".equals(ace.getPrincipalId()) && ace.getPermissions().contains("cmis:write");
        }
        assertTrue(canChange);

        permit(calva, name, "Bea", false, R.id.mail);
        // Waits until the log exists and contains the folder id, since the mail is recorded only
        // after the button press.
        waitFor(() -> NOTIFICATIONS.exists() && new String(Files.readAllBytes(NOTIFICATIONS.toPath()),
                StandardCharsets.UTF_8).contains(folder.getId()));
        String line = null;
        // The last line containing the id wins, so the latest notification about this folder is
        // the one parsed.
        for (String recorded : Files.readAllLines(NOTIFICATIONS.toPath(), StandardCharsets.UTF_8)) {
            line = recorded.contains(folder.getId()) ? recorded : line;
        }
        JSONObject mail = new JSONObject(line);
        assertEquals("calv0001", mail.getString("from"));
        assertEquals(3, mail.getJSONObject("mail").getJSONArray("internalRecipients").getInt(0));
        // Opening the folder with the mailed user's session must succeed; a failure there throws
        // and fails the test.
        StandInSupport.serverSession("bea", "bea-secret").getObject(folder.getId());
    }

    @Test
    public void favouritesAreMarkedListedOpenedAndUnmarked() throws Exception {
        StandInSupport.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A text/plain viewer is installed so that opening the favourite has an activity to start.
        StandInSupport.installViewer(Intent.ACTION_VIEW, "text/plain", null);
        CalvaActivity calva = StandInSupport.login("alice", "alice-secret").get();
        chooseFromContextMenu(calva, "report.txt", calva.getString(R.string.menuitem_favourite_add));
        waitFor(() -> calva.getString(R.string.added_to_fav_success).equals(toast()));
        ListView list = calva.findViewById(R.id.browser_listview);
        int position = names(calva).indexOf("report.txt");
        // The row is built through the adapter at the index from names(), which assumes that list
        // follows adapter order.
        assertEquals(View.VISIBLE, list.getAdapter().getView(position, null, list)
                .findViewById(R.id.icon_favourite).getVisibility());

        StandInSupport.openDrawerItem(calva, R.id.nav_favoritefiles);
        waitLoaded(calva);
        assertEquals("[report.txt]", names(calva).toString());
        ListView favourites = calva.findViewById(R.id.browser_listview);
        favourites.performItemClick(null, 0, 0);
        // Opening is waited for because the started activity appears only after the file is
        // fetched.
        waitFor(() -> shadowOf(calva).peekNextStartedActivity() != null);
        assertTrue(shadowOf(calva).getNextStartedActivity().getData().getPath().endsWith("/report.txt"));

        // marked elsewhere: a swipe shows it
        String login = Base64.encodeToString("alice:alice-secret".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        // The session id from GET /session is sent as the CALVASESSIONID header by markElsewhere.
        String session = new JSONObject(StandInSupport.rest("GET", "/session", "Authorization", "Basic " + login, null))
                .getString("sessionID");
        String photo = StandInSupport.serverSession("alice", "alice-secret").getObjectByPath("/home/alice/photo.png").getId();
        String documents = StandInSupport.serverSession("alice", "alice-secret").getObjectByPath("/home/alice/Documents").getId();
        // This document is marked and then deleted on the server, so tapping its stale row
        // exercises the not-found path.
        Document gone = ((Folder) StandInSupport.serverSession("alice", "alice-secret").getObjectByPath("/home/alice"))
                .createDocument(FileOperationsTest.documentProperties("gone-" + System.currentTimeMillis()), null, null);
        markElsewhere(session, photo, true);
        markElsewhere(session, documents, true);
        markElsewhere(session, gone.getId(), true);
        StandInSupport.swipeToRefresh(calva);
        assertTrue(names(calva).contains("photo.png"));
        // a folder among them is not opened, a document deleted since is not found
        favourites.performItemClick(null, names(calva).indexOf("Documents"), 0);
        assertNull(shadowOf(calva).getNextStartedActivity());
        // Documents is unmarked right after the tap, so it no longer counts among the favourites
        // the list shows later.
        markElsewhere(session, documents, false);
        gone.delete();
        favourites.performItemClick(null, names(calva).indexOf(gone.getName()), 0);
        assertEquals(calva.getString(R.string.file_notfound), toast());

        for (String name : new String[]{"report.txt", "photo.png"}) {
            // The toast is cleared on each pass so waitFor cannot match the success toast left by
            // the previous removal.
            ShadowToast.reset();
            chooseFromContextMenu(calva, name, calva.getString(R.string.menuitem_favourite_remove));
            waitFor(() -> calva.getString(R.string.removed_from_fav_success).equals(toast()));
            waitLoaded(calva);
            assertFalse(names(calva).contains(name));
        }
        // With Documents unmarked and the other document deleted, removing these two leaves the
        // list empty and shows the empty hint.
        assertEquals(View.VISIBLE, calva.findViewById(R.id.empty_favorite_folder).getVisibility());

        // marked again elsewhere: the hint goes
        markElsewhere(session, photo, true);
        StandInSupport.swipeToRefresh(calva);
        assertEquals(View.GONE, calva.findViewById(R.id.empty_favorite_folder).getVisibility());
        // Unmarking the photo again leaves the server without the favourite set in this test.
        markElsewhere(session, photo, false);
    }

    private static void markElsewhere(String session, String id, boolean mark) throws Exception {
        // The mark is sent as a JSON body with markAsFavourite set to true or false, addressed by
        // object id.
        StandInSupport.rest("PUT", "/v1.0/favourite/" + id, "CALVASESSIONID", session, "{\"markAsFavourite\": " + mark + "}");
    }

    @Test
    public void withThePluginOffThereAreNoFavouriteEntries() throws Exception {
        StandInSupport.switchSettings("{\"pluginStatus\": [{\"name\": \"favourite\", \"active\": false}]}");
        try {
            CalvaActivity calva = StandInSupport.login("alice", "alice-secret").get();
            // Waits until the app has picked up the switched-off plugin before reading the menu.
            waitFor(() -> !CalvaUtils.isFavouritePluginActivated());
            List<String> items = StandInSupport.contextMenuItems(calva, "report.txt");
            // The properties entry shows the menu was built, so the missing favourite entries mean
            // something.
            assertTrue(items.contains(calva.getString(R.string.menuitem_properties)));
            assertFalse(items.contains(calva.getString(R.string.menuitem_favourite_add)));
            assertFalse(items.contains(calva.getString(R.string.menuitem_favourite_remove)));
        } finally {
            // Switching the plugin back on in finally keeps the favourite plugin active for later
            // tests, even when an assertion fails.
            StandInSupport.switchSettings("{\"pluginStatus\": [{\"name\": \"favourite\", \"active\": true}]}");
        }
    }
}
