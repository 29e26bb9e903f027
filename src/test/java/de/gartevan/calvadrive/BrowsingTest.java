/*
 * Robolectric tests for moving through the lists: My Files with plain and linking folders, the
 * shared projects, search, sorting and refresh, the tile view and the offline state. Each test
 * logs in through StandInSupport and drives the activity with tap, onBackPressed, the options menu
 * or the drawer. It then reads the outcome through title and names. Objects the tests add on the
 * server carry the current time in their name, so repeated runs against the same server do not
 * collide. Server folders a test renames are renamed back in a finally block. folderProperties is
 * also used by FileOperationsTest.
 */
package de.gartevan.calvadrive;

import static de.gartevan.calvadrive.StandInSupport.names;
import static de.gartevan.calvadrive.StandInSupport.tap;
import static de.gartevan.calvadrive.StandInSupport.title;
import static de.gartevan.calvadrive.StandInSupport.waitFor;
import static de.gartevan.calvadrive.StandInSupport.waitLoaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.gartevan.calvadrive.authentication.AccountUtils;
import de.gartevan.calvadrive.fragment.DownloadedFilesFragment;
import de.gartevan.calvadrive.fragment.MyFilesFragment;
import de.gartevan.calvadrive.fragment.SearchFragment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ContentStreamImpl;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrowsingTest {

    @Test
    public void myFilesOpensFoldersAndGoesBackUpToTheQuestion() {
        CalvaActivity calva = StandInSupport.login("alice", "alice-secret").get();
        // Tapping a folder opens it with its name as the title and lists its one document.
        tap(calva, "Documents");
        assertEquals("Documents", title(calva));
        assertEquals("[notes.txt]", names(calva).toString());

        // The first back returns to the home list. The second, at the top level, only shows the
        // touch-again toast and keeps the activity alive. The third, in assertQuitsOnBack, ends
        // it.
        calva.onBackPressed();
        waitLoaded(calva);
        assertTrue(names(calva).contains("Documents"));
        assertEquals(calva.getString(R.string.title_home), title(calva));

        calva.onBackPressed();
        assertEquals(calva.getString(R.string.touch_again), ShadowToast.getTextOfLatestToast());
        assertFalse(calva.isFinishing());
        assertQuitsOnBack(calva);
    }

    /** The second press within two seconds finishes the screen and ends the process. */
    static void assertQuitsOnBack(CalvaActivity calva) {
        // The back press runs through exitStatusOf, whose result must be 0, and afterwards the
        // activity must be finishing.
        assertEquals(0, StandInSupport.exitStatusOf(calva::onBackPressed));
        assertTrue(calva.isFinishing());
    }

    @Test
    public void linkingFolderShowsItsTargetAndBackReturnsWhereItWasEntered() {
        CalvaActivity calva = StandInSupport.login("alice", "alice-secret").get();
        // The linking folder lists its target's contents under its own name as the title, and the
        // upload button is disabled while inside it.
        tap(calva, "Alpha Documents");
        assertEquals("Alpha Documents", title(calva));
        assertTrue(names(calva).containsAll(Arrays.asList("Drafts", "specification.txt")));
        assertFalse(calva.findViewById(R.id.uploadButton).isEnabled());

        tap(calva, "Drafts");
        assertEquals("Drafts", title(calva));
        // Back follows the path the user took: from the folder entered through the link to the
        // link, then to home, where upload is enabled again.
        calva.onBackPressed();
        waitLoaded(calva);
        assertEquals("Alpha Documents", title(calva));
        calva.onBackPressed();
        waitLoaded(calva);
        assertEquals(calva.getString(R.string.title_home), title(calva));
        assertTrue(((ImageButton) calva.findViewById(R.id.uploadButton)).isEnabled());
    }

    @Test
    public void sharedFilesListsTheProjectsAndBackWalksUpToWorkspace() {
        CalvaActivity calva = StandInSupport.login("bob", "bob-secret").get();
        // The shared files entry opens the project list with the title_project title. Back from a
        // project returns to that list, and back at the list itself gives the touch-again toast
        // rather than going further.
        StandInSupport.openDrawerItem(calva, R.id.nav_sharedfiles);
        waitLoaded(calva);
        assertEquals(calva.getString(R.string.title_project), title(calva));
        assertTrue(names(calva).containsAll(Arrays.asList("Project Alpha", "Project Beta")));
        tap(calva, "Project Alpha");
        assertEquals("Project Alpha", title(calva));
        calva.onBackPressed();
        waitLoaded(calva);
        assertEquals(calva.getString(R.string.title_project), title(calva));
        assertTrue(names(calva).contains("Project Beta"));
        calva.onBackPressed();
        assertEquals(calva.getString(R.string.touch_again), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchListsFoldersThenDocumentsWithoutDeletedOnes() {
        CalvaActivity calva = StandInSupport.login("alice", "alice-secret").get();
        // The query "Doc" must give exactly three entries, two of which are the named folders.
        search(calva, "Doc");
        assertEquals(calva.getString(R.string.title_search), title(calva));
        assertEquals(3, names(calva).size());
        assertTrue(names(calva).containsAll(Arrays.asList("Documents", "Alpha Documents")));
        search(calva, "report");
        assertEquals("[report.txt]", names(calva).toString());
        // A query without hits shows the empty-search hint instead of a list.
        search(calva, "nothing-like-this");
        assertEquals(View.VISIBLE, calva.findViewById(R.id.empty_search_folder).getVisibility());

        search(calva, "Drafts");
        // Tapping a found folder leaves search and opens the folder in My Files, titled with its
        // name.
        tap(calva, "Drafts");
        assertTrue(StandInSupport.shown(calva) instanceof MyFilesFragment);
        assertEquals("Drafts", title(calva));

        // a found document deleted since: the tap says so
        StandInSupport.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The unique name means the search finds only this document. It is deleted on the server
        // after the search and before the tap, so the tap hits a missing object and must toast
        // file_notfound.
        String gone = "gone-" + System.currentTimeMillis() + ".txt";
        Document document = ((Folder) StandInSupport.serverSession("alice", "alice-secret").getObjectByPath("/home/alice"))
                .createDocument(FileOperationsTest.documentProperties(gone), null, null);
        search(calva, gone);
        document.delete();
        tap(calva, gone);
        waitFor(() -> calva.getString(R.string.file_notfound).equals(ShadowToast.getTextOfLatestToast()));

        // without an account there is no session, and nothing is found
        AccountManager.get(calva).removeAccountExplicitly(AccountUtils.getCurrentAccount(calva));
        // With the account removed, the same query that found three entries now shows the empty
        // hint.
        search(calva, "Doc");
        assertEquals(View.VISIBLE, calva.findViewById(R.id.empty_search_folder).getVisibility());
    }

    /**
     * The query is submitted through the SearchView in the options menu. The wait needs the
     * SearchFragment to be resumed, not just attached, before the caller reads the list.
     */
    static void search(CalvaActivity calva, String text) {
        SearchView searchView = (SearchView) calva.optionsMenu.findItem(R.id.action_search).getActionView();
        searchView.setQuery(text, true);
        waitFor(() -> StandInSupport.shown(calva) instanceof SearchFragment && StandInSupport.shown(calva).isResumed());
    }

    @Test
    public void sortReordersTheListAndRefreshShowsChanges() throws Exception {
        CalvaActivity calva = StandInSupport.login("bea", "bea-secret").get();
        // The default order puts folders before documents and sorts each group descending by name.
        // Ascending turns this into Alpha Documents, Documents, then old-report.txt, photo.png,
        // report.txt.
        assertOrder(names(calva), "Documents", "Alpha Documents", "report.txt", "photo.png", "old-report.txt");
        calva.optionsMenu.performIdentifierAction(R.id.action_sort_asc, 0);
        assertOrder(names(calva), "Alpha Documents", "Documents", "old-report.txt", "photo.png", "report.txt");
        // Sorting ascending a second time does not reorder the list; it only toasts that the list
        // is already ascending.
        calva.optionsMenu.performIdentifierAction(R.id.action_sort_asc, 0);
        assertEquals(calva.getString(R.string.list_sorted_ascending), ShadowToast.getTextOfLatestToast());
        calva.optionsMenu.performIdentifierAction(R.id.action_sort_dsc, 0);
        assertOrder(names(calva), "Documents", "Alpha Documents", "report.txt", "photo.png", "old-report.txt");

        // Folders created directly on the server appear only after a refresh, checked once through
        // the menu item and once through a swipe.
        Folder home = (Folder) StandInSupport.serverSession("bea", "bea-secret").getObjectByPath("/home/bea");
        String changed = "Changed " + System.currentTimeMillis();
        home.createFolder(folderProperties(changed));
        calva.optionsMenu.performIdentifierAction(R.id.refresh, 0);
        waitLoaded(calva);
        assertTrue(names(calva).contains(changed));

        home.createFolder(folderProperties("Swiped " + changed));
        StandInSupport.swipeToRefresh(calva);
        assertTrue(names(calva).contains("Swiped " + changed));
    }

    /** The names stand in this order in the list (others may stand between them). */
    static void assertOrder(List<String> names, String... expected) {
        // Compares each neighbouring pair by position. For expected a, b, c it checks indexOf(a) <
        // indexOf(b), then indexOf(b) < indexOf(c).
        for (int i = 1; i < expected.length; i++) {
            assertTrue(names.toString(), names.indexOf(expected[i - 1]) < names.indexOf(expected[i]));
        }
    }

    /**
     * Minimal property map for createFolder: object type and name. documentProperties reuses it
     * and switches the type.
     */
    static Map<String, Object> folderProperties(String name) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("cmis:objectTypeId", "cmis:folder");
        properties.put("cmis:name", name);
        return properties;
    }

    @Test
    public void withoutWorkspaceSharedFilesShowsNoProjects() {
        CalvaActivity calva = StandInSupport.login("bob", "bob-secret").get();
        // Renaming the workspace on the server leaves the shared view without its projects root.
        // The view must show the noProjects notice and hide the upload button, and finally renames
        // it back.
        Folder workspace = (Folder) StandInSupport.serverSession("bob", "bob-secret").getObjectByPath("/workspace");
        workspace.rename("workspace-away");
        try {
            StandInSupport.openDrawerItem(calva, R.id.nav_sharedfiles);
            TextView notice = calva.findViewById(R.id.emptyFolder);
            assertEquals(View.VISIBLE, notice.getVisibility());
            assertEquals(calva.getString(R.string.noProjects), notice.getText().toString());
            assertEquals(View.GONE, calva.findViewById(R.id.uploadButton).getVisibility());
        } finally {
            workspace.rename("workspace");
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tileViewShowsTilesWithThumbnailsOrTheTypeIcon() {
        // The tile view is switched on before login, so the first list is a grid. The PNG document
        // holds plain text, so its content cannot decode as an image.
        StandInSupport.preferences().edit().putBoolean("pref_key_tile_view", true).apply();
        String broken = "broken-" + System.currentTimeMillis() + ".png";
        ((Folder) StandInSupport.serverSession("alice", "alice-secret").getObjectByPath("/home/alice")).createDocument(
                FileOperationsTest.documentProperties(broken), new ContentStreamImpl(broken, "image/png", "not an image"), null);
        CalvaActivity calva = StandInSupport.login("alice", "alice-secret").get();
        GridView grid = calva.findViewById(R.id.browser_gridview);
        // The tile is built by calling the adapter's getView directly, at the position the name
        // has in the list.
        View tile = grid.getAdapter().getView(names(calva).indexOf("photo.png"), null, grid);
        Bitmap thumbnail = ((BitmapDrawable) ((ImageView) tile.findViewById(R.id.icon)).getDrawable()).getBitmap();
        // the seeded photo is blue where the document icon is transparent
        int corner = thumbnail.getPixel(1, 1);
        assertTrue(Color.alpha(corner) == 255 && Color.blue(corner) > Color.red(corner) + 100);
        assertEquals("photo.png", ((TextView) tile.findViewById(R.id.title)).getText().toString());

        // For the undecodable PNG the tile must show the type icon created from ic_image.
        tile = grid.getAdapter().getView(names(calva).indexOf(broken), null, grid);
        Drawable icon = ((ImageView) tile.findViewById(R.id.icon)).getDrawable();
        assertEquals(R.drawable.ic_image, shadowOf(icon).getCreatedFromResId());
    }

    @Test
    public void offlineTheBrowserShowsItsStateAndAStartOpensDownloadedFiles() {
        CalvaActivity calva = StandInSupport.login("alice", "alice-secret").get();
        ConnectivityManager connectivity = (ConnectivityManager) calva.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, back shows the offline view next to the touch-again toast. After
        // a refresh the window must still take touches and the drawer must stay unlocked.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        calva.onBackPressed();
        assertEquals(View.VISIBLE, calva.findViewById(R.id.offline).getVisibility());
        assertEquals(calva.getString(R.string.touch_again), ShadowToast.getTextOfLatestToast());
        calva.optionsMenu.performIdentifierAction(R.id.refresh, 0);
        assertEquals(0, calva.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        DrawerLayout drawer = calva.findViewById(R.id.drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));

        // A restart while offline goes to the downloaded files screen and its title instead of My
        // Files.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CalvaActivity restarted = Robolectric.buildActivity(CalvaActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        waitFor(() -> StandInSupport.shown(restarted) instanceof DownloadedFilesFragment);
        assertEquals(calva.getString(R.string.title_downloads), title(restarted));
    }
}
