/*
 * Robolectric tests for changing files: creating folders, uploading picked files, camera photos
 * and files shared from other apps, opening, downloading, renaming, deleting and showing
 * properties. Each test logs into the app with one account and checks results on the server
 * through its own CMIS session with server, content and exists, besides the app's toasts and
 * dialogs. To change the server between a tap and the work it starts, heldInBackground holds
 * AsyncTask work until a given action has run. Names that carry the current time keep runs apart
 * on a shared server.
 */
package de.gartevan.calvadrive;

import static de.gartevan.calvadrive.StandInSupport.answerDialog;
import static de.gartevan.calvadrive.StandInSupport.chooseFromContextMenu;
import static de.gartevan.calvadrive.StandInSupport.names;
import static de.gartevan.calvadrive.StandInSupport.tap;
import static de.gartevan.calvadrive.StandInSupport.title;
import static de.gartevan.calvadrive.StandInSupport.toast;
import static de.gartevan.calvadrive.StandInSupport.waitFor;
import static de.gartevan.calvadrive.StandInSupport.waitLoaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.gartevan.calvadrive.authentication.AccountUtils;
import de.gartevan.calvadrive.fragment.DownloadedFilesFragment;
import de.gartevan.calvadrive.fragment.FileFragment;
import de.gartevan.calvadrive.utils.CalvaDriveConstant;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ContentStreamImpl;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class FileOperationsTest {

    /**
     * The one account every test uses, both to log into the app and to open server sessions.
     */
    private static final String USER = "bob";
    private static final String PASSWORD = "bob-secret";

    private static Session server() {
        return StandInSupport.serverSession(USER, PASSWORD);
    }

    private static String content(String path) throws Exception {
        // Reads the document's whole content as UTF-8 text; the cast fails if the path names a
        // folder.
        Document document = (Document) server().getObjectByPath(path);
        return IOUtils.toString(document.getContentStream().getStream(), StandardCharsets.UTF_8);
    }

    /**
     * Existence is judged by whether the lookup throws CmisObjectNotFoundException; any other
     * exception reaches the test.
     */
    private static boolean exists(String path) {
        try {
            server().getObjectByPath(path);
            return true;
        } catch (CmisObjectNotFoundException e) {
            return false;
        }
    }

    /**
     * Creates missing parent folders and writes the text as UTF-8, replacing any earlier file of
     * that name.
     */
    private static File localFile(File folder, String name, String text) throws Exception {
        folder.mkdirs();
        File file = new File(folder, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static File downloads() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    /**
     * The upload button's dialog picks the action by button: positive picks a file, neutral takes
     * a photo and negative creates a folder, as the tests below use them.
     */
    private static void uploadDialog(CalvaActivity calva, int button) {
        calva.findViewById(R.id.uploadButton).performClick();
        StandInSupport.answerDialog(null, button);
    }

    @Test
    public void createFolderChecksTheNameAndOpensTheNewFolder() {
        CalvaActivity calva = StandInSupport.login(USER, PASSWORD).get();
        // An empty name and one starting with a dot are each refused with its own toast, each
        // through a fresh dialog.
        String[][] refused = {{"", calva.getString(R.string.initlistviewtask_name_too_short)},
                {".hidden", calva.getString(R.string.initlistviewtask_no_valid_foldername)}};
        for (String[] name : refused) {
            uploadDialog(calva, DialogInterface.BUTTON_NEGATIVE);
            answerDialog(name[0], DialogInterface.BUTTON_POSITIVE);
            assertEquals(name[1], toast());
        }
        uploadDialog(calva, DialogInterface.BUTTON_NEGATIVE);
        // An existing name toasts name_exists_already, and the existing folder is still opened, as
        // the title shows.
        answerDialog("Documents", DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> calva.getString(R.string.name_exists_already).equals(toast()));
        waitFor(() -> "Documents".equals(title(calva)));

        calva.onBackPressed();
        waitLoaded(calva);
        // A name with a non-ASCII letter and a timestamp must reach the server and open as the new
        // folder.
        String name = "Übersicht " + System.currentTimeMillis();
        uploadDialog(calva, DialogInterface.BUTTON_NEGATIVE);
        answerDialog(name, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> name.equals(title(calva)));
        assertTrue(exists("/home/bob/" + name));

        // without an account there is no session, and nothing is created
        AccountManager.get(calva).removeAccountExplicitly(AccountUtils.getCurrentAccount(calva));
        // With the account removed there is no session, so folder creation ends in the
        // invalid-credentials toast.
        uploadDialog(calva, DialogInterface.BUTTON_NEGATIVE);
        answerDialog("Never", DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> calva.getString(R.string.invalid_username_password).equals(toast()));
    }

    @Test
    public void uploadTakesAChosenFileAndACameraPhoto() throws Exception {
        // The permissions and a camera activity are set up first, so the picker and camera intents
        // resolve.
        StandInSupport.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        StandInSupport.installViewer(MediaStore.ACTION_IMAGE_CAPTURE, null, null);
        CalvaActivity calva = StandInSupport.login(USER, PASSWORD).get();
        tap(calva, "Documents");

        String name = "chosen-" + System.currentTimeMillis() + ".txt";
        File chosen = localFile(downloads(), name, "chosen content");
        uploadDialog(calva, DialogInterface.BUTTON_POSITIVE);
        // The picker's intent is taken from the for-result queue and answered with a file uri, as
        // a system picker would answer.
        Intent picker = shadowOf(calva).getNextStartedActivityForResult().intent;
        shadowOf(calva).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        waitFor(() -> exists("/home/bob/Documents/" + name));
        assertEquals("chosen content", content("/home/bob/Documents/" + name));
        // Uploading the same file into the same folder a second time must fail with upload_failed.
        uploadDialog(calva, DialogInterface.BUTTON_POSITIVE);
        picker = shadowOf(calva).getNextStartedActivityForResult().intent;
        shadowOf(calva).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        waitFor(() -> calva.getString(R.string.upload_failed).equals(toast()));

        uploadDialog(calva, DialogInterface.BUTTON_NEUTRAL);
        Intent camera = shadowOf(calva).getNextStartedActivityForResult().intent;
        // The photo path comes from the EXTRA_OUTPUT uri the app gave the camera. The test writes
        // the file there and answers RESULT_OK with no data, as a camera does.
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        localFile(photo.getParentFile(), photo.getName(), "picture");
        shadowOf(calva).receiveResult(camera, Activity.RESULT_OK, null);
        waitFor(() -> exists("/home/bob/Documents/" + photo.getName()));
        assertEquals("picture", content("/home/bob/Documents/" + photo.getName()));
        // Once uploaded, the local photo file must be removed.
        waitFor(() -> !photo.exists());
    }

    @Test
    public void filesSharedFromOtherAppsAreUploadedButNotTheAppsOwn() throws Exception {
        CalvaActivity calva = StandInSupport.login(USER, PASSWORD).get();
        long now = System.currentTimeMillis();
        File one = localFile(downloads(), "shared-" + now + ".txt", "one");
        File two = localFile(downloads(), "shared2-" + now + ".txt", "two");
        // A file inside the app's own files directory, which a share must not upload.
        File own = localFile(RuntimeEnvironment.getApplication().getFilesDir(), "own-" + now + ".txt", "own");

        // With no folder open, a shared file goes into the home folder.
        FileFragment.setCurFolder(null); // no folder open yet: into the home folder
        share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(one)));
        waitFor(() -> exists("/home/bob/" + one.getName()));
        assertEquals("one", content("/home/bob/" + one.getName()));

        tap(calva, "Documents");
        // A multiple share of the app's own file and a foreign one uploads only the foreign file,
        // into the open folder.
        share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain").putParcelableArrayListExtra(
                Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(Uri.fromFile(own), Uri.fromFile(two)))));
        waitFor(() -> exists("/home/bob/Documents/" + two.getName()));
        assertFalse(exists("/home/bob/Documents/" + own.getName()));

        // a provider without a data column and no file at the uri's path: nothing is uploaded
        Uri provided = Uri.parse("content://org.example.files/document/shared3-" + now + ".txt");
        // The cursor has no rows and no columns, so the provider gives no file path, and the uri's
        // path is no file either. The share must end in upload_failed.
        shadowOf(calva.getContentResolver()).setCursor(provided, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return false;
            }

            @Override
            public int getColumnIndex(String column) {
                return -1;
            }

            @Override
            public void close() {
            }
        });
        share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, provided));
        waitFor(() -> calva.getString(R.string.upload_failed).equals(toast()));
    }

    /** Shares the intent into the app through MainActivity. */
    private static void share(Intent intent) {
        // MainActivity takes the shared intent and starts CalvaActivity, and building that from
        // the started intent performs the upload.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Robolectric.buildActivity(CalvaActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /** A document in the home folder that the test deletes on the server after the list shows it. */
    private static Document goneLater() {
        // Created with text content, so a tap or download would succeed if the test did not delete
        // it first.
        String name = "gone-" + System.currentTimeMillis() + ".txt";
        return ((Folder) server().getObjectByPath("/home/bob")).createDocument(
                documentProperties(name), new ContentStreamImpl(name, "text/plain", "gone"), null);
    }

    @Test
    public void tapOpensADocumentInItsAppOrSaysThereIsNone() throws Exception {
        // Only a text/plain viewer is installed, so the PNG later finds no app.
        StandInSupport.installViewer(Intent.ACTION_VIEW, "text/plain", null);
        Document gone = goneLater();
        CalvaActivity calva = StandInSupport.login(USER, PASSWORD).get();
        // The first tap ends in a permission request. After grantRequested, the second tap stores
        // the document in CALVA_DATA_TMP and opens it with ACTION_VIEW and its MIME type.
        StandInSupport.tap(calva, "report.txt");
        StandInSupport.grantRequested(calva);
        StandInSupport.tap(calva, "report.txt");
        waitFor(() -> shadowOf(calva).peekNextStartedActivity() != null);
        Intent view = shadowOf(calva).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        File opened = new File(view.getData().getPath());
        assertEquals(new File(CalvaDriveConstant.CALVA_DATA_TMP, "report.txt"), opened);
        assertEquals("A report by Bob Berger.", new String(Files.readAllBytes(opened.toPath()), StandardCharsets.UTF_8));

        StandInSupport.tap(calva, "photo.png");
        waitFor(() -> calva.getString(R.string.no_application).equals(toast()));

        // deleted on the server before it is read
        heldInBackground(() -> StandInSupport.tap(calva, gone.getName()), gone::delete);
        // The tap's background work runs only after the delete, so it finds nothing and toasts
        // file_notfound.
        waitFor(() -> calva.getString(R.string.file_notfound).equals(toast()));
    }

    @Test
    public void downloadAsksForStorageThenWritesTheDocumentOrSaysThereIsNoSpace() throws Exception {
        String storage = Environment.getExternalStorageDirectory().getPath();
        // The arguments are path, block count, free blocks and available blocks. A thousand blocks
        // with none free cause the no-space toast; later, 100000 blocks with 50000 free are
        // enough.
        ShadowStatFs.registerStats(storage, 1000, 0, 0);
        Document gone = goneLater();
        CalvaActivity calva = StandInSupport.login(USER, PASSWORD).get();
        chooseFromContextMenu(calva, "report.txt", calva.getString(R.string.menuitem_download));
        StandInSupport.grantRequested(calva);
        waitFor(() -> calva.getString(R.string.downloadfiletask_not_enough_diskspace).equals(toast()));

        ShadowStatFs.registerStats(storage, 100000, 50000, 50000);
        // Nothing runs in between; the held download runs straight after the dialog.
        downloadInBackground(calva, "report.txt", () -> { });
        String downloaded = "report.txt " + calva.getString(R.string.downloadfiletask_downloaded);
        waitFor(() -> downloaded.equals(toast()));
        File file = new File(CalvaDriveConstant.CALVA_DATA_DOWNLOAD, "report.txt");
        assertEquals("A report by Bob Berger.", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        NotificationManager notifications = (NotificationManager) calva.getSystemService(Context.NOTIFICATION_SERVICE);
        // A finished download leaves a notification tagged with the file name and id 0, titled
        // download completed.
        Notification done = shadowOf(notifications).getNotification("report.txt", 0);
        assertEquals(calva.getString(R.string.downloadfiletask_download_completed),
                done.extras.getString(Notification.EXTRA_TITLE));

        // deleted on the server before it runs: it fails, and no notification is left
        downloadInBackground(calva, gone.getName(), gone::delete);
        // The failure toast is formatted with the file name, and the notification count stays at
        // one, so the failed download leaves none behind.
        waitFor(() -> calva.getString(R.string.downloadfiletask_download_failed, gone.getName()).equals(toast()));
        assertEquals(1, shadowOf(notifications).size());

        // the downloaded files: list, open, delete, empty hint
        StandInSupport.grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        StandInSupport.installViewer(Intent.ACTION_VIEW, "text/plain", null);
        // The downloaded files screen lists the file, and a click opens it by file uri. Delete
        // removes the local file, empties the list and shows the empty hint.
        StandInSupport.openDrawerItem(calva, R.id.nav_downloadedfiles);
        assertTrue(StandInSupport.shown(calva) instanceof DownloadedFilesFragment);
        assertEquals("[report.txt]", names(calva).toString());
        ListView list = calva.findViewById(R.id.browser_listview);
        list.performItemClick(null, 0, 0);
        assertEquals(Uri.fromFile(file), shadowOf(calva).getNextStartedActivity().getData());
        chooseFromContextMenu(calva, "report.txt", calva.getString(R.string.menuitem_delete));
        assertFalse(file.exists());
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, calva.findViewById(R.id.empty_download_folder).getVisibility());
    }

    /** Downloads the document, sent to the background before it runs; the action runs in between. */
    private static void downloadInBackground(CalvaActivity calva, String name, Runnable meanwhile) {
        // The download dialog's neutral button starts the task. Idling the main looper runs the
        // click's posted work while the paused executor is still in place, so the task is queued
        // there.
        heldInBackground(() -> {
            chooseFromContextMenu(calva, name, calva.getString(R.string.menuitem_download));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }, meanwhile);
    }

    /** Runs start with the background work it starts held, then meanwhile, then the held work. */
    private static void heldInBackground(Runnable start, Runnable meanwhile) {
        // PausedExecutorService queues tasks without running them. The executor override covers
        // only start, and it is reset before meanwhile, so only tasks that start begins are held
        // until runAll.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        start.run();
        ShadowPausedAsyncTask.overrideExecutor(null);
        meanwhile.run();
        background.runAll();
    }

    @Test
    public void renameKeepsTheExtensionAndRefusesBadNames() {
        // A document and a folder with the same base name, so the rename of each can be told
        // apart.
        String name = "rename-" + System.currentTimeMillis();
        Folder home = (Folder) server().getObjectByPath("/home/bob");
        home.createDocument(documentProperties(name + ".txt"), null, null);
        home.createFolder(BrowsingTest.folderProperties(name));
        CalvaActivity calva = StandInSupport.login(USER, PASSWORD).get();
        // An empty name and one containing a slash are each refused with its own toast.
        String[][] refused = {{"", calva.getString(R.string.filename_too_short)},
                {"a/b", calva.getString(R.string.filename_invalid)}};
        for (String[] bad : refused) {
            chooseFromContextMenu(calva, name + ".txt", calva.getString(R.string.menuitem_rename));
            answerDialog(bad[0], DialogInterface.BUTTON_POSITIVE);
            assertEquals(bad[1], toast());
        }
        chooseFromContextMenu(calva, name + ".txt", calva.getString(R.string.menuitem_rename));
        // The extension is kept: typing "rename-… renamed" gives "rename-… renamed.txt", and the
        // old name is gone from the server.
        answerDialog(name + " renamed", DialogInterface.BUTTON_POSITIVE);
        assertTrue(exists("/home/bob/" + name + " renamed.txt"));
        assertFalse(exists("/home/bob/" + name + ".txt"));

        // A folder takes the typed name as it is, with nothing appended.
        chooseFromContextMenu(calva, name, calva.getString(R.string.menuitem_rename));
        answerDialog(name + " moved", DialogInterface.BUTTON_POSITIVE);
        assertTrue(exists("/home/bob/" + name + " moved"));
    }

    @Test
    public void deleteRemovesADocumentOrAFolderWithItsTree() {
        String name = "delete-" + System.currentTimeMillis();
        Folder home = (Folder) server().getObjectByPath("/home/bob");
        home.createDocument(documentProperties(name + ".txt"), null, null);
        Folder folder = home.createFolder(BrowsingTest.folderProperties(name));
        folder.createFolder(BrowsingTest.folderProperties("inner"));
        // This document is deleted on the server after login, before its delete is chosen.
        Document gone = home.createDocument(documentProperties(name + "-gone.txt"), null, null);
        CalvaActivity calva = StandInSupport.login(USER, PASSWORD).get();

        // deleted on the server meanwhile: no question is asked
        gone.delete();
        chooseFromContextMenu(calva, gone.getName(), calva.getString(R.string.menuitem_delete));
        assertEquals(calva.getString(R.string.file_notfound), toast());
        // For the missing document the app toasts file_notfound and asks no delete question. The
        // list still shows the other document.
        assertFalse(calva.getString(R.string.alert_delete_file).equals(
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString()));
        waitFor(() -> names(calva).contains(name + ".txt"));

        chooseFromContextMenu(calva, name + ".txt", calva.getString(R.string.menuitem_delete));
        answerDialog(null, DialogInterface.BUTTON_POSITIVE);
        assertFalse(exists("/home/bob/" + name + ".txt"));
        chooseFromContextMenu(calva, name, calva.getString(R.string.menuitem_delete));
        // A folder's delete asks the folder question. Confirming removes the folder with its inner
        // folder on the server and from the list.
        assertEquals(calva.getString(R.string.alert_delete_folder),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        answerDialog(null, DialogInterface.BUTTON_POSITIVE);
        assertFalse(exists("/home/bob/" + name));
        assertFalse(names(calva).contains(name));
    }

    @Test
    public void propertiesShowNameCreatorDateAndComment() {
        // The description is set on the server, then the properties dialog must show the name, the
        // creator id, the modification date as dd.MM.yyyy HH:mm in the default locale, and the
        // comment.
        String name = "properties-" + System.currentTimeMillis() + ".txt";
        Map<String, Object> described = documentProperties(name);
        described.put("cmis:description", "Numbers of the quarter");
        Document document = ((Folder) server().getObjectByPath("/home/bob")).createDocument(described, null, null);
        CalvaActivity calva = StandInSupport.login(USER, PASSWORD).get();
        chooseFromContextMenu(calva, name, calva.getString(R.string.menuitem_properties));
        Dialog properties = ShadowDialog.getLatestDialog();
        String text = ((TextView) properties.findViewById(R.id.info_text)).getText().toString();
        String date = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
                .format(document.getLastModificationDate().getTime());
        assertTrue(text, text.contains(name) && text.contains("calv0002")
                && text.contains(calva.getString(R.string.file_modificationdate) + ":\n" + date)
                && text.contains(calva.getString(R.string.file_comment) + ":\nNumbers of the quarter"));
    }

    /**
     * Builds a new map for each call from folderProperties with the type switched to
     * cmis:document, so callers can add entries such as cmis:description.
     */
    static Map<String, Object> documentProperties(String name) {
        Map<String, Object> properties = BrowsingTest.folderProperties(name);
        properties.put("cmis:objectTypeId", "cmis:document");
        return properties;
    }
}
