/*
 * Lists the files of the local download folder and lets the user open or delete them. Listing
 * needs read access to external storage. onCreateView either builds the list at once or asks for
 * the permission, and onRequestPermissionsResult builds it once the permission is granted or shows
 * a hint if it is denied. createDownloadList fills index-aligned lists of names, info lines and
 * type strings that back the offline adapter, and it sets a click handler that opens a file in
 * another app. A long press opens a context menu whose delete entry removes the file from disk and
 * from the adapter.
 */
package de.gartevan.calvadrive.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.gartevan.calvadrive.R;
import de.gartevan.calvadrive.adapter.CalvaOfflineBrowserArrayAdapter;
import de.gartevan.calvadrive.utils.CalvaDriveConstant;
import de.gartevan.calvadrive.utils.CalvaUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;

/**
 * Fragment for displaying all downloaded files.
 */
public class DownloadedFilesFragment extends Fragment {

    private static final String TAG = DownloadedFilesFragment.class.getName();
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult,
     * so both places must use this same constant.
     */
    private static final int REQUEST_READ_STORAGE = 115;
    private Activity activity;
    /**
     * Filled side by side, so index i in each list describes the same file; the context menu reads
     * titleList by the row position.
     */
    private List<String> titleList = new ArrayList<>();
    private List<String> infoList = new ArrayList<>();
    private List<BaseTypeId> objectTypeList = new ArrayList<>();
    private List<String> cmisObjectList = new ArrayList<>();
    private CalvaOfflineBrowserArrayAdapter adapter = null;
    /**
     * Folder that is listed, created and deleted from; the click handler builds its paths from the
     * same constant directly rather than from this field.
     */
    private String downloadedPath = CalvaDriveConstant.CALVA_DATA_DOWNLOAD;
    private ListView listview;
    private TextView emptyTxtView;
    /**
     * Set only by createDownloadList, so it stays null until the list has been built at least
     * once.
     */
    private File curFolder;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        activity = getActivity();

        // Create the view out of the layout file 'fragment_downloadedfiles.xml'
        final View rootView = inflater.inflate(R.layout.fragment_downloadedfiles, container, false);

        // list view of the downloaded files
        listview = rootView.findViewById(R.id.browser_listview);
        // add no entries TextView
        emptyTxtView = rootView.findViewById(R.id.empty_download_folder);

        // The folder cannot be listed without read access, so the list is built here only if the
        // permission is already granted; otherwise it is built in onRequestPermissionsResult after
        // the user answers.
        int hasWritePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        boolean hasPermission = (hasWritePermission == PackageManager.PERMISSION_GRANTED);

        if (!hasPermission) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_STORAGE);
        } else {
            this.createDownloadList();
        }

        // Needed so that onCreateOptionsMenu is called, where the browse-only menu items are
        // hidden.
        setHasOptionsMenu(true);

        return rootView;
    }

    /**
     * Create the director list of downloaded files.
     */
    public void createDownloadList() {

        // Creating a missing folder lets listFiles return an array instead of null; if mkdirs
        // fails, listFiles returns null and neither rows nor the hint are shown.
        curFolder = new File(downloadedPath);

        // if path doesn't exist, recreate it
        if (!curFolder.exists()) {
            curFolder.mkdirs();
        }

        File[] files = curFolder.listFiles();
        if (files != null) {
            // Rows are built only when there are at least two entries; with zero or one entry the
            // empty hint is shown, so a folder holding just '.nomedia' counts as empty. For
            // example, '.nomedia', 'a.pdf' and 'b.jpg' give two rows.
            if (files.length > 1) {

                for (int i = 0; i < files.length; i++) {

                    // discard '.nomedia' from list
                    if (!files[i].getName().equals(".nomedia")) {

                        /*
                         * Fills the titleList with the files in the directory
                         * Fills the infoList with every information for the files in the directory
                         * Fills the objectTypeList out of an assignment of object type and icon type
                         * Fills the cmisObjectList out of an assignment of object type and icon type
                         */
                        titleList.add(files[i].getName());
                        // The info line joins the 'downloaded' label with the last-modified time
                        // and the size in bytes, formatted by CalvaUtils.formatToInfoList.
                        GregorianCalendar cal = new GregorianCalendar();
                        cal.setTimeInMillis(files[i].lastModified());

                        infoList.add(getString(R.string.downloaded) + " "
                                + CalvaUtils.formatToInfoList(cal, files[i].length(), getContext()));
                        objectTypeList.add(BaseTypeId.CMIS_DOCUMENT);
                        cmisObjectList.add("cmis:document");
                    }
                }
            } else {
                // show empty hint
                emptyTxtView.setVisibility(View.VISIBLE);
            }
        }

        // Sets the CalvaOfflineBrowserArrayAdapter as adapter
        adapter = new CalvaOfflineBrowserArrayAdapter(activity.getApplicationContext(), titleList, infoList,
                cmisObjectList);

        listview.setAdapter(adapter);

        // This line is necessary for context menu
        registerForContextMenu(listview);

        // Set Onclick action
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //get item name from parent with its current location
                final String currentItem = parent.getItemAtPosition(position).toString();
                // The row's toString is taken as the file name. A target that is not a regular
                // file, such as a subfolder, only gets the 'is a folder' toast.
                String location = CalvaDriveConstant.CALVA_DATA_DOWNLOAD + "/" + currentItem;

                File testFile = new File(location);
                if (testFile.isFile()) {
                    Boolean ret;
                    File currentFile = new File(location);
                    // The MIME type comes from the lower-cased absolute path; a false result is
                    // reported with the no-application toast.
                    ret = CalvaUtils.openFileInAssociatedApp(getActivity(), currentFile,
                            CalvaUtils.getMimeType(currentFile.getAbsolutePath().toLowerCase()));
                    if (!ret) {
                        Toast.makeText(activity.getApplicationContext(),
                                activity.getApplicationContext().getResources().getString(R.string.no_application),
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(activity.getApplicationContext(),
                            currentItem + getString(R.string.is_a_folder), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onResume() {
        // clean up tmp
        CalvaUtils.cleanUpTmp(null);
        // Temporary files are cleaned with a null filter before the fragment resumes.
        super.onResume();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only the download list gets this menu; its single entry is recognised later by its
        // title.
        if (v.getId() == R.id.browser_listview) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            menu.setHeaderTitle(titleList.get(info.position));

            // context menu with a single delete entry
            String menuItems[] = new String[] {getResources().getString(R.string.menuitem_delete)};
            menu.setHeaderTitle(titleList.get(info.position));
            for (String menuItem : menuItems) {
                menu.add(menuItem);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        String menuItemName = item.getTitle().toString();

        //name of item which have pressed the context menu (delete a file)
        String listItemName = titleList.get(info.position);

        // The selected entry is matched by comparing its title with the delete string, so both
        // must come from the same resource.
        if (menuItemName.equals(getResources().getString(R.string.menuitem_delete))) {
            // If delete fails, for instance on a non-empty folder, nothing changes and no message
            // is shown.
            File file = new File(downloadedPath + "/" + listItemName);

            if (file.delete()) {
                adapter.remove(listItemName);

                Toast.makeText(activity.getApplicationContext(), "'" + listItemName + "' wurde gelöscht",
                        Toast.LENGTH_SHORT).show();

                if (adapter.isEmpty()) {
                    emptyTxtView.setVisibility(View.VISIBLE);
                }
            }
        }
        // Returns true for every item, including items not matched above.
        return true;
    }

    /**
     * Get the current folder of the fragment.
     *
     * @return current folder
     */
    public File getCurFolder() {
        return curFolder;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           @NonNull final String[] permissions,
                                           @NonNull final int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_READ_STORAGE: {
                // An empty grantResults array, as when the request is interrupted, is handled as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, create download list
                    createDownloadList();
                    Log.i(TAG, "Account permission has been granted by user");
                } else {
                    // permission was denied, show hint
                    emptyTxtView.setText(R.string.no_permission_storage);
                    emptyTxtView.setVisibility(View.VISIBLE);
                    Log.i(TAG, "Account permission has been denied by user");
                }
                break;
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // hide menu items for downloaded files
        MenuItem menu_search = menu.findItem(R.id.action_search);
        // findItem returns null for an id that is not in the menu, so all four items must already
        // be present; nothing is inflated here.
        MenuItem refresh = menu.findItem(R.id.refresh);
        MenuItem sortAsc = menu.findItem(R.id.action_sort_asc);
        MenuItem sortDsc = menu.findItem(R.id.action_sort_dsc);
        sortAsc.setVisible(false);
        sortDsc.setVisible(false);
        menu_search.setVisible(false);
        refresh.setVisible(false);
    }
}
