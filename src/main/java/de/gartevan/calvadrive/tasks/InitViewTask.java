/*
 * Loads one remote CMIS folder into the file browser and wires up the browser's item clicks,
 * upload menu and pull-to-refresh. Each run follows the AsyncTask order. onPreExecute clears the
 * caller's shared object list and binds a fresh adapter over it, doInBackground resolves the
 * folder and copies its children into a private buffer, and onPostExecute moves them into the
 * list, sorts, rebinds and reports any error. An AsyncTask instance runs only once, so navigation,
 * refresh and folder creation each build a new task with the same list, adapter, views and
 * preferences. Along the way the task keeps the fragment's current folder and path in step with
 * what it loaded.
 */
package de.gartevan.calvadrive.tasks;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.ipaulpro.afilechooser.utils.FileUtils;

import de.gartevan.calvadrive.MainActivity;
import de.gartevan.calvadrive.R;
import de.gartevan.calvadrive.SettingsActivity;
import de.gartevan.calvadrive.adapter.CalvaBrowserArrayAdapter;
import de.gartevan.calvadrive.adapter.CalvaTileViewAdapter;
import de.gartevan.calvadrive.authentication.AccountUtils;
import de.gartevan.calvadrive.custom.Customizer;
import de.gartevan.calvadrive.fragment.FileFragment;
import de.gartevan.calvadrive.utils.CalvaUtils;
import de.gartevan.calvadrive.utils.ThumbnailUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.ItemIterable;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.exceptions.CmisBaseException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisConnectionException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisPermissionDeniedException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

/**
 * The result is a status string: empty on success, "offline", "empty", or a localized message
 * chosen from the CMIS exception that was caught. No progress values are ever published, so the
 * middle String type goes unused.
 */
public class InitViewTask extends AsyncTask<String, String, String> {


    private final static String TAG = InitViewTask.class.getCanonicalName();
    private final View browserView;
    private Context context = null;
    /**
     * The caller owns this list, and every adapter this task builds reads from it. It is cleared
     * in onPreExecute and refilled only in onPostExecute, so its contents change only on the UI
     * thread.
     */
    private List<CmisObject> cmisObjects;
    /**
     * Holds the path the server reports for the loaded folder. It stays null when loading fails,
     * and then pull-to-refresh shows a toast instead of reloading.
     */
    private String curPath;

    private View rootView;
    /**
     * Starts as the folder passed in and is replaced by the folder read from the server. If that
     * lookup throws, it keeps the passed value.
     */
    private Folder curFolder;

    /**
     * Fixed once in the constructor. It decides which of gridView or listView is set and which
     * adapter class is built.
     */
    private boolean isGridView;
    private ArrayAdapter adapter;
    private ListView listView;
    private GridView gridView;
    /**
     * Chosen together with the view mode, and used both for the folder lookup and for listing its
     * children.
     */
    private OperationContext operationContext;

    // Thumbnails of documents, keyed by object id
    private Map<String, Drawable> thumbnailMap = new HashMap<>();
    // The children read in the background; the shown list takes them on the UI thread
    private final List<CmisObject> fetched = new ArrayList<>();
    /**
     * Read for the tile-view switch, and written with "pref_current_path" when a folder is entered
     * or created.
     */
    private SharedPreferences privatePref;

    // Reference to fragment that started this task
    private FileFragment fragment;
    /**
     * May still be null after construction. doInBackground and the new-folder handler each make
     * one more attempt to obtain it.
     */
    private Session session;


    public InitViewTask(FileFragment fragmentIn, Context applicationContext,
                        List<CmisObject> adapterListIn, Folder curFolderIn,
                        ArrayAdapter adapterIn, View browserViewIn, View rootViewIn, SharedPreferences privatePreferences) {
        super();
        this.context = applicationContext;
        try {
            // Fetching the session early lets the list adapter receive it in onPreExecute. A
            // failure is only logged, and the session is left null for a later retry.
            session = CalvaUtils.getCurrentSession(applicationContext, fragmentIn.getActivity());
        } catch (Exception e) {
            Log.e(TAG, "Can not get session", e);
        }
        this.cmisObjects = adapterListIn;
        this.curFolder = curFolderIn;
        this.adapter = adapterIn;
        this.browserView = browserViewIn;

        // Check shared preferences if access in tile or list view
        final boolean thumbnailViewDefault = fragmentIn.getActivity().getResources().getBoolean(R.bool.thumbnail_view_default);

        // The default comes from a resource boolean and applies only when the key has never been
        // written. The view passed in must be a GridView when tile view is on and a ListView
        // otherwise, or the cast throws ClassCastException.
        if (privatePreferences.getBoolean("pref_key_tile_view", thumbnailViewDefault)) {
            gridView = (GridView) browserViewIn;
            operationContext = CalvaUtils.getTileViewOperationContext();
            isGridView = true;
        } else {
            listView = (ListView) browserViewIn;
            operationContext = CalvaUtils.getDefaultOperationContext();
            isGridView = false;
        }
        this.rootView = rootViewIn;
        this.privatePref = privatePreferences;
        this.fragment = fragmentIn;

    }

    /***
     * Initialize the adapter and display the generated view
     ***/
    @Override
    protected void onPreExecute() {

        // Get swipe refresh layout and set to loading animated
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_browser_listview);
        // The spinner keeps turning until onPostExecute stops it, whether the load succeeds or
        // fails.
        swipeRefreshLayout.setRefreshing(true);

        // Clearing before binding makes the previous folder's entries disappear while the new one
        // loads.
        cmisObjects.clear();
        if (isGridView) {
            adapter = new CalvaTileViewAdapter(context, cmisObjects, thumbnailMap);
            gridView.setAdapter(adapter);
        } else {
            adapter = new CalvaBrowserArrayAdapter(context, cmisObjects, session);
            listView.setAdapter(adapter);
        }

        // The fragment gets the empty adapter now, and it receives the filled one again in
        // onPostExecute.
        fragment.setAdapter(adapter);
    }

    /****
     * Gets the remote documents and folders of the given path
     ****/
    @Override
    protected String doInBackground(String... params) {
        // The first parameter is the remote path and may be null, which selects the personal home
        // folder below.
        String remotePath = params[0];
        String errorMsg = "";

        // Without a connection the server is never contacted. The "offline" marker makes
        // onPostExecute only toggle the GUI, skipping the toasts and the account check.
        if (!CalvaUtils.isOnline(context)) {
            errorMsg = "offline";

        } else {
            try {
                if (session == null) {
                    try {
                        session = CalvaUtils.getCurrentSession(context, fragment.getActivity());
                    } catch (Exception e) {
                        Log.e(TAG, "Can not get session", e);
                    }
                }
                // If no session can be obtained, nothing is loaded and errorMsg stays empty, so
                // onPostExecute treats the run as a success with no items.
                if (session != null) {
                    String path = remotePath;
                    /* initial folder is personal root folder */
                    if (remotePath == null || "/home".equals(path)) {
                        // For example, a null path or "/home" becomes "/home/" followed by the
                        // current account's name.
                        path = "/home/" + AccountUtils.getCurrentAccount(context).name;
                    }

                    // The path must name a folder. Anything else fails the cast with a
                    // ClassCastException, which the CMIS catches below do not cover.
                    curFolder = (Folder) session.getObjectByPath(path, operationContext);
                    ItemIterable<CmisObject> children = curFolder.getChildren(operationContext);
                    // The server's path, not the requested one, becomes the base for item clicks,
                    // refresh and new folders.
                    curPath = curFolder.getPath();
                    // These fragment setters run on the background thread, before the children are
                    // shown.
                    if (fragment != null) {
                        fragment.setCurFolder(curFolder);
                        fragment.setCurPath(curPath);

                    }

                    // Tile view also builds thumbnails while iterating, so the whole listing is
                    // read here in the background.
                    if (isGridView) {
                        addToGridViewObjectList(children);

                    } else {
                        addToObjectList(children);
                    }

                    // The adapter is rebuilt here because onPreExecute bound one to the list while
                    // it was still empty. It is filled and sorted in onPostExecute, so the display
                    // order is independent of the order the server returned. A folder with no
                    // children yields "empty" rather than an error message.
                    if (children.getTotalNumItems() > 0) {
                        if (isGridView) {
                            adapter = new CalvaTileViewAdapter(context, cmisObjects, thumbnailMap);
                        } else {
                            adapter = new CalvaBrowserArrayAdapter(context, cmisObjects, session);
                        }
                    } else {
                        // A total count that is not above zero gives "empty", which onPostExecute
                        // forwards to the GUI toggle instead of showing a toast.
                        errorMsg = "empty";
                    }

                }

            } catch (CmisConnectionException connectionException) {
                // The specific CMIS exceptions are mapped to distinct user messages. errorMsg
                // keeps the message of whichever catch ran.
                errorMsg = context.getResources().getString(R.string.server_offline);
                Log.e(TAG, connectionException.getMessage(), connectionException);
            } catch (CmisPermissionDeniedException permissionDeniedException) {
                // Perhaps the user changed his password or the Account was deleted/blocked reset the Application now
                SettingsActivity.resetCalvaDrive(context, fragment.getActivity(), false);
                // The reset is started from the background thread before the message is set, and
                // the toast appears later in onPostExecute.
                errorMsg = context.getResources().getString(R.string.password_changed);
                Log.e(TAG, permissionDeniedException.getMessage(), permissionDeniedException);
            } catch (CmisRuntimeException runtimeException) {
                // Nearly same as permission denied, so we'll not reset the app here but tell the user the exception
                errorMsg = context.getResources().getString(R.string.invalid_username_password);
                Log.e(TAG, runtimeException.getMessage(), runtimeException);
            } catch (CmisBaseException baseException) {
                // This is the catch-all for other CMIS exceptions. It must stay after the more
                // specific subclasses above, otherwise those catches would be unreachable and the
                // code would not compile.
                errorMsg = context.getResources().getString(R.string.common_exception);
                Log.e(TAG, baseException.getMessage(), baseException);
            }
        }
        return errorMsg;
    }

    /**
     * Appends only to the private buffer. The shown list is left untouched until onPostExecute
     * copies the buffer on the UI thread.
     */
    private void addToObjectList(ItemIterable<CmisObject> children) {
        for (CmisObject child : children) {
            fetched.add(child);
        }
    }

    /**
     * Thumbnails are generated only for documents, in server order, until the map holds 25
     * entries. For example, a folder with 3 subfolders and 30 documents puts all 33 into fetched,
     * but only the first 25 documents get a thumbnail.
     */
    private void addToGridViewObjectList(ItemIterable<CmisObject> children) {
        // Clear before adding to allow removed items
        thumbnailMap.clear();

        for (CmisObject child : children) {
            fetched.add(child);
            if (child instanceof Document) {
                // Cache 25 Thumbnails at max
                if (thumbnailMap.size() < 25) {
                    Drawable thumbnail = ThumbnailUtils.generateDrawable(child, context);
                    thumbnailMap.put(child.getId(), thumbnail);
                }
            }
        }
    }

    /****
     * If an error occurred, display it within a  {@link Toast}
     * If this task is used for setting up all components that where not displayed in  { @link #onPreExecute()},
     * we will display the view with the last request to the remote cloud.
     * Sets a  {@link AdapterView.OnItemClickListener} for the browser view
     * and a  {@link View.OnClickListener} for the  {@link ImageButton} cloudButton
     ****/
    @Override
    protected void onPostExecute(String errorMsg) {

        // Offline skips the error toast, the account check and setting the title. The list is
        // still filled and the listeners attached below.
        if ("offline".equals(errorMsg)) {
            CalvaUtils.toggleCalvaBrowserGUI(fragment.getActivity().getWindow().getDecorView(), false, false, false, privatePref);

        } else {

            boolean emptyFolder = false;
            // The empty flag is handed to the GUI toggle further down, instead of showing the
            // marker as a toast.
            if ("empty".equals(errorMsg)) {
                emptyFolder = true;

            } else if (!errorMsg.isEmpty()) {
                // Any other non-empty status is a localized message from doInBackground and is
                // shown as is.
                Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();

            }
            // With no account left, for example after the permission-denied reset, the start
            // screen is opened and this activity is finished. The steps after this block still
            // run.
            if (AccountUtils.getCurrentAccount(context) == null) {
                // If no account can be retrieved, switch back to Starting Activity to create a cloud connection
                Intent intent = new Intent(context, MainActivity.class);
                // getActivity returns null once the fragment is detached, so every activity access
                // below is guarded.
                if (fragment.getActivity() != null) {
                    fragment.getActivity().startActivity(intent);
                    fragment.getActivity().finish();
                }

            } else {
                // Set title only if a folder was loaded (folder null if error occurred)
                if (fragment.getActivity() != null && curFolder != null) {
                    fragment.setActionBarTitle();

                }
            }
            if (fragment.getActivity() != null) {
                // Switches the browser GUI back to its loaded state, with emptyFolder selecting
                // the empty-folder display.
                CalvaUtils.toggleCalvaBrowserGUI(fragment.getActivity().getWindow().getDecorView(), false, true, emptyFolder, privatePref);
            }
        }

        // Fill the list, resort the items, cause file might be not last(name) anymore, and
        // re-attach adapter
        cmisObjects.addAll(fetched);
        // The adapter is either the one from onPreExecute or the one rebuilt in doInBackground,
        // and both read cmisObjects. ArrayAdapter.sort reorders that list with the fragment's
        // comparator and notifies the view.
        adapter.sort(fragment.getSortComparator());
        // The fragment and the view are given the same adapter, so later changes made through the
        // fragment show up on screen.
        fragment.setAdapter(adapter);

        if (isGridView) {
            gridView.setAdapter(adapter);
        } else {
            listView.setAdapter(adapter);

        }
        if (fragment.getActivity() != null) {
            // Refresh context menu as linked with listview
            if (isGridView) {
                // The context menu is registered on the view that is currently in use, and the
                // fragment is told which view that is.
                fragment.getActivity().registerForContextMenu(gridView);
                fragment.setContextMenuView(gridView);
            } else {
                fragment.getActivity().registerForContextMenu(listView);
                fragment.setContextMenuView(listView);

            }

        }
        //Upload fileButton added to activity
        Drawable image = Customizer.loadCustomizedIcon(context, R.drawable.ic_new_cloud);
        ImageButton cloudButton = (ImageButton) rootView.findViewById(R.id.uploadButton);
        cloudButton.setImageDrawable(image);

        // Whether the upload button can be used is decided from the folder that was just loaded.
        CalvaUtils.setUploadButtonVisibiltity(curFolder, cloudButton);

        if (isGridView) {
            // The listeners are attached fresh on every run, so their inner classes read this
            // task's curPath, curFolder and session.
            gridView.setOnItemClickListener(new InitViewTask.ListItemOnClickListener());
        } else {
            listView.setOnItemClickListener(new InitViewTask.ListItemOnClickListener());
        }

        cloudButton.setOnClickListener(new InitViewTask.UploadButtonOnClickListener());

        // Swipe refresh layout add listener and disable loading animation
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_browser_listview);
        swipeRefreshLayout.setRefreshing(false);
        // Pull-to-refresh reloads the same folder through a new task, because this one cannot run
        // again.
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        if (curPath != null) {
                            new InitViewTask(fragment, context, cmisObjects, curFolder, adapter, browserView, rootView, privatePref)
                                    .execute(curPath);
                        } else {
                            Toast.makeText(context, context.getResources().getString(R.string.initlistviewtask_path_not_found), Toast.LENGTH_SHORT).show();
                            Log.e(TAG, "During init of Listview, Path could not be found");
                        }
                    }
                }
        );
    }


    /**
     * Reads the outer task's fields at click time, so it uses the folder and path this task
     * loaded.
     */
    private class ListItemOnClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, final View view,
                                int position, long id) {

            // The name is taken from the shown list by position, and the object is then fetched
            // again by path instead of reusing the listed instance.
            String cmisObjectName = cmisObjects.get(position).getName();

            if (CalvaUtils.isOnline(context)) {

                CmisObject cmisObject = null;
                try {
                    // For example, curPath "/home/x" and name "Reports" give "/home/x/Reports". No
                    // operation context is passed, so the session's default is used.
                    cmisObject = session.getObjectByPath(curPath + "/" + cmisObjectName);
                } catch (CmisObjectNotFoundException objectNotFoundException) {
                    Log.e(TAG, "Can't get CMIS Object.", objectNotFoundException);
                    // Object not found, so refresh list and toast the cause
                    new InitViewTask(fragment, context, cmisObjects, curFolder, adapter, browserView, rootView, privatePref)
                            .execute(curPath);
                    // A reload of the current folder has already been started, and the toast
                    // explains why the item vanished.
                    Toast.makeText(context, fragment.getActivity().getResources().getString(R.string.file_notfound), Toast.LENGTH_SHORT).show();

                } catch (CmisPermissionDeniedException permissionDeniedException) {
                    Log.e(TAG, "Can't get CMIS Object.", permissionDeniedException);
                    // Delete old credentials and restart creation of account
                    SettingsActivity.resetCalvaDrive(context, fragment.getActivity(), false);
                    // The reset is run before this toast, using the same helper doInBackground
                    // uses when permission is denied.
                    Toast.makeText(context, fragment.getActivity().getResources().getString(R.string.password_changed), Toast.LENGTH_SHORT).show();

                } catch (CmisConnectionException connectionException) {
                    Log.e(TAG, "Can't get CMIS Object.", connectionException);
                    // Server errors toast to try again
                    Toast.makeText(context, fragment.getActivity().getResources().getString(R.string.connection_exception), Toast.LENGTH_SHORT).show();

                }

                // This is null after any of the caught exceptions, so nothing is opened in that
                // case.
                if (cmisObject != null) {
                    // The type is read from the listed object. Plain folders and linking folders
                    // are both entered, and everything else is opened as a file.
                    String TypeId = cmisObjects.get(position).getType().getId();
                    // If the next Element is a folder or if the next element is a LinkingFolder enter new folder
                    if ("cmis:folder".equals(TypeId) || "ds:linkingFolder".equals(TypeId)) {

                        // Puts the browser into its loading state before the child folder's task
                        // runs.
                        CalvaUtils.toggleCalvaBrowserGUI(fragment.getActivity().getWindow().getDecorView(), true, true, false, privatePref);

                        // Check if you are not allowed to create new content and deacivate the button if not
                        ImageButton cloudButton = (ImageButton) rootView.findViewById(R.id.uploadButton);
                        // Visibility is decided from the folder being entered, not from the
                        // current one.
                        CalvaUtils.setUploadButtonVisibiltity(cmisObject, cloudButton);

                        // Remember the path to reactivate the app on its last path
                        privatePref.edit().putString("pref_current_path", curPath + "/" + cmisObjectName).apply();
                        // The fragment is given the parent folder and path for now. The new task
                        // replaces them once the child has loaded.
                        fragment.setCurFolder(curFolder);
                        fragment.setCurPath(curPath);

                        // in case that we are currently in the Linking Folder, remember it as parent
                        if ("ds:linkingFolder".equals(curFolder.getType().getId())) {
                            // Leaving a linking folder records it as the parent, so the child
                            // keeps a reference back to it.
                            CalvaUtils.setParentLinkingFolder(curFolder);
                        }
                        boolean enteringLinkingFolder = "ds:linkingFolder".equals(TypeId);
                        // The fragment is told whether the folder being entered is itself a
                        // linking folder.
                        fragment.checkCloud(enteringLinkingFolder);

                        new InitViewTask(fragment, context, cmisObjects, curFolder, adapter, browserView, rootView, privatePref).execute(curPath + "/" + cmisObjectName);


                    } else {
                        // Open a File
                        String path = curPath + "/" + cmisObjectName;

                        // Opening a file needs storage write permission. Without it only the
                        // request is made, and the user must tap the item again after granting.
                        boolean permissionGranted = PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (!permissionGranted) {
                            ActivityCompat.requestPermissions(fragment.getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, SettingsActivity.REQUEST_WRITE_STORAGE);
                        } else {
                            // Check if Calva Drive directory already exits (on the external storage)
                            CalvaUtils.checkCalvaFileSystem();
                            // The working directory is ensured first, and then the full remote
                            // path and the file name are handed to OpenFileTask.
                            new OpenFileTask(fragment.getActivity()).execute(path, cmisObjectName);
                        }


                    }
                }

            } else {
                // Offline clicks do nothing but show this toast.
                Toast.makeText(fragment.getActivity(), fragment.getActivity().getResources().getString(R.string.no_internetconnection), Toast.LENGTH_SHORT).show();

            }
        }
    }


    /**
     * Builds the upload menu, which offers a local file, a new folder or a camera photo.
     */
    private class UploadButtonOnClickListener implements ImageButton.OnClickListener {
        private AlertDialog uploadDialog;


        public void onClick(View button) {

            // The camera request code is local to this handler, while the storage code is shared
            // with SettingsActivity.
            final int CAMERA_REQUEST_PERMISSION = 2;
            final int STORAGE_REQUEST_PERMISSION = SettingsActivity.REQUEST_WRITE_STORAGE;
            // Positive picks a file, negative creates a folder, and neutral takes a photo.
            uploadDialog = new AlertDialog.Builder(fragment.getActivity())
                    .setTitle(R.string.submenu_title)
                    .setCancelable(true)
                    .setPositiveButton(R.string.submenu_new_file, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // The chooser is started for a result with request code 1, and
                            // EXTRA_LOCAL_ONLY limits it to content stored on the device.
                            Intent target = FileUtils.createGetContentIntent();
                            // Always show the chooser dialog
                            Intent intent = Intent.createChooser(target, context.getResources().getString(R.string.initlistviewtask_choose_file));
                            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

                            fragment.getActivity().startActivityFromFragment(fragment, intent, 1);

                        }
                    })
                    .setNegativeButton(R.string.submenu_new_folder, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            if (CalvaUtils.isOnline(context)) {

                                // Try to make a connection if no session is established
                                if (session == null) {
                                    // This is one more attempt to get a session before the name
                                    // prompt. A failure is only logged.
                                    try {
                                        session = CalvaUtils.getCurrentSession(context, fragment.getActivity());
                                    } catch (Exception e) {
                                        Log.e(TAG, "Can't getCurrentSession", e);
                                    }
                                }

                                AlertDialog.Builder newFolderDialog = new AlertDialog.Builder(fragment.getActivity());
                                // Despite its name, this field holds the name the user types for
                                // the new folder.
                                final EditText existingFolders = new EditText(fragment.getActivity());
                                existingFolders.setSingleLine();
                                existingFolders.setHint(context.getResources().getString(R.string.initlistviewtask_foldername));

                                LinearLayout dialogLayout = new LinearLayout(context);
                                dialogLayout.setOrientation(LinearLayout.VERTICAL);
                                // These padding values are raw pixels, not density-independent
                                // units.
                                dialogLayout.setPadding(20, 20, 20, 20);
                                dialogLayout.addView(existingFolders);

                                // The Alert Dialog asking for the name of the new folder
                                newFolderDialog.setTitle(context.getResources().getString(R.string.initlistviewtask_new_folder));
                                newFolderDialog.setView(dialogLayout);
                                newFolderDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        String foldername = existingFolders.getText().toString();
                                        // The name must start with at least one letter, digit,
                                        // umlaut, ß, whitespace or one of !@$#_, and anything may
                                        // follow. For example, "Q3 Notes" passes while ".draft"
                                        // fails on its first character.
                                        boolean matches = Pattern.matches("[a-zA-Z0-9\u00e4\u00f6\u00fc\u00c4\u00d6\u00dc\u00df!@$#_\\s]{1,}.*", foldername);

                                        // The length check comes first so an empty name gets its
                                        // own message, even though the pattern would also reject
                                        // it.
                                        if (foldername.length() < 1) {
                                            Toast.makeText(context, context.getResources().getString(R.string.initlistviewtask_name_too_short), Toast.LENGTH_SHORT).show();
                                        } else if (!matches) {
                                            Toast.makeText(context, context.getResources().getString(R.string.initlistviewtask_no_valid_foldername), Toast.LENGTH_SHORT).show();
                                        } else {
                                            // The reload task is built here but not executed. It
                                            // is handed to CreateFolderTask together with the new
                                            // name.
                                            InitViewTask initViewTask = new InitViewTask(fragment, context, cmisObjects, curFolder, adapter, browserView, rootView, privatePref);
                                            // Make the new folder
                                            CreateFolderTask task = new CreateFolderTask((AppCompatActivity) fragment.getActivity(), curFolder, initViewTask, foldername);
                                            // The parent path is read from the fragment's current
                                            // folder, while the folder object passed in is this
                                            // task's curFolder.
                                            task.execute(foldername, fragment.getCurrentFolder().getPath());
                                            // The remembered path is written as soon as creation
                                            // starts, before its outcome is known.
                                            privatePref.edit().putString("pref_current_path", curPath + "/" + foldername).apply();
                                        }
                                    }
                                });
                                newFolderDialog.setNegativeButton(context.getResources().getString(R.string.alert_button_cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Cancelled.
                                    }
                                });
                                newFolderDialog.show();
                            } else {
                                // Offline, the GUI switches to its offline state and the name
                                // prompt never opens.
                                CalvaUtils.toggleCalvaBrowserGUI(fragment.getActivity().getWindow().getDecorView(), false, false, false, privatePref);
                                Toast.makeText(context, context.getResources().getString(R.string.no_internetconnection), Toast.LENGTH_SHORT).show();

                            }
                        }
                    }).setNeutralButton(R.string.submenu_new_camera, new DialogInterface.OnClickListener() {

                        // Activity.requestPermissions exists only from API 23, hence the target
                        // annotation.
                        @TargetApi(23)
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Storage access granted?
                            boolean storagePermission = PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            // Camera access granted?
                            boolean cameraPermission = PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission.CAMERA);

                            Log.i("Permission:", "camera state: " + cameraPermission);
                            Log.i("Permission:", "storage (writable) state: " + storagePermission);

                            // Only one permission is requested per tap, storage first and then
                            // camera. Once both are granted, the next tap takes the photo.
                            if (!storagePermission) {
                                fragment.getActivity().requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_REQUEST_PERMISSION);

                            } else if (!cameraPermission) {
                                fragment.getActivity().requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST_PERMISSION);

                            } else {
                                SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_browser_listview);

                                // The helper's return value is stored in the fragment as the
                                // current photo path.
                                fragment.setmCurrentPhotoPath(CalvaUtils.dispatchTakePictureIntent(swipeRefreshLayout, fragment.getActivity(), fragment));

                            }
                        }
                    }
            )
                    .create();


            // An AlertDialog's buttons exist only once it is shown, so their icons are set in this
            // listener.
            uploadDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // The working directory is checked each time the menu appears.
                    CalvaUtils.checkCalvaFileSystem();

                    Button btn = uploadDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    Drawable imagePositive = Customizer.loadCustomizedIcon(context, R.drawable.ic_folder_out);
                    // setCompoundDrawables draws a drawable within its own bounds, so they are set
                    // to the intrinsic size first.
                    imagePositive.setBounds(0, 0, imagePositive.getIntrinsicWidth(), imagePositive.getIntrinsicHeight());
                    btn.setCompoundDrawables(null, imagePositive, null, null);
                    btn.setPaddingRelative(10, 10, 10, 10);

                    Button btnNegative = uploadDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    Drawable imageNegative = Customizer.loadCustomizedIcon(context, R.drawable.folder_add);
                    imageNegative.setBounds(0, 0, imageNegative.getIntrinsicWidth(), imageNegative.getIntrinsicHeight());
                    btnNegative.setCompoundDrawables(null, imageNegative, null, null);
                    btnNegative.setPaddingRelative(10, 10, 10, 10);

                    Button btnNeutral = uploadDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                    Drawable imageNeutral = Customizer.loadCustomizedIcon(context, R.drawable.ic_shutter);
                    imageNeutral.setBounds(0, 0, imageNeutral.getIntrinsicWidth(), imageNeutral.getIntrinsicHeight());
                    btnNeutral.setCompoundDrawables(null, imageNeutral, null, null);
                    btnNeutral.setPaddingRelative(10, 10, 10, 10);


                }
            });

            int dialogHeightPx, dialogWidthPx;
            int r_Height = fragment.getActivity().getResources().getDisplayMetrics().heightPixels;
            int r_Width = fragment.getActivity().getResources().getDisplayMetrics().widthPixels;
            Log.i("Phone resolution", "height: " + r_Height + " width: " + r_Width);

            // The dialog takes half the screen height and 60% of its width. For example, 1920 by
            // 1080 pixels gives 960 high and 648 wide.
            dialogHeightPx = (int) (r_Height * 0.5f);
            dialogWidthPx = (int) (r_Width * 0.6f);
            Log.i("UploadDialog", "height: " + dialogHeightPx + " width: " + dialogWidthPx);
            uploadDialog.setCancelable(true);
            uploadDialog.setCanceledOnTouchOutside(true);
            // The size and animation style are applied to the window before show.
            uploadDialog.getWindow().setLayout(dialogWidthPx, dialogHeightPx);
            uploadDialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;
            uploadDialog.show();
        }

    }


    /**
     * Handles only the storage request code, and any other code falls through the switch with no
     * effect.
     */
    private class PermissionOnClickListener implements ActivityCompat.OnRequestPermissionsResultCallback {
        @Override
        public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

            // A switch case label needs a compile-time constant, so REQUEST_WRITE_STORAGE must
            // itself be a constant for this to compile.
            final int STORAGE_REQUEST_PERMISSION = SettingsActivity.REQUEST_WRITE_STORAGE;
            switch (requestCode) {
                case STORAGE_REQUEST_PERMISSION: {
                    // grantResults can be empty when the request is interrupted, so the length is
                    // checked before the first element is read.
                    if ((grantResults.length > 0) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // permission was granted!
                        CalvaUtils.checkCalvaFileSystem();

                        Log.i("Permission", "storage permission has been granted");
                    } else {
                        Toast.makeText(fragment.getActivity(), fragment.getActivity().getResources().getText(R.string.no_permission_storage), Toast.LENGTH_LONG).show();
                        Log.i("Permission", "storage permission has been denied");
                    }
                }
            }
        }
    }
}
