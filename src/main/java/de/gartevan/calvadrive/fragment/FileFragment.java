/*
 * Abstract base fragment that lists the objects of a CMIS folder in a list or grid and runs the
 * actions offered on a long-pressed entry. onCreateView picks the layout from a preference and
 * opens the CMIS session once. onCreateContextMenu then builds the menu from the object's
 * allowable actions, and onContextItemSelected re-checks the object and dispatches on the chosen
 * item's title to the properties, rename, delete, share, download, permission and favourite
 * handlers. These steps share curObjectId, listItemName, the cmisObjects list (indexed by adapter
 * position) and the static curFolder, so the context menu must run before any handler that reads
 * them. Subclasses supply doRefresh and setActionBarTitle and set the adapter and path through the
 * setters.
 */
package de.gartevan.calvadrive.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.ipaulpro.afilechooser.utils.FileUtils;

import de.gartevan.calvadrive.CalvaActivity;
import de.gartevan.calvadrive.R;
import de.gartevan.calvadrive.SettingsActivity;
import de.gartevan.calvadrive.api.model.NotificationMail;
import de.gartevan.calvadrive.api.model.SessionResponse;
import de.gartevan.calvadrive.api.task.CalvaApiNotificationTask;
import de.gartevan.calvadrive.authentication.AccountUtils;
import de.gartevan.calvadrive.tasks.DownloadFileTask;
import de.gartevan.calvadrive.tasks.InitViewTask;
import de.gartevan.calvadrive.tasks.PermitUserTask;
import de.gartevan.calvadrive.tasks.UploadFileTask;
import de.gartevan.calvadrive.utils.CMISObjectComparator;
import de.gartevan.calvadrive.utils.CalvaDriveConstant;
import de.gartevan.calvadrive.utils.CalvaUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.security.auth.login.LoginException;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.enums.Action;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.enums.UnfileObject;
import org.apache.chemistry.opencmis.commons.enums.Updatability;
import org.apache.chemistry.opencmis.commons.exceptions.CmisBaseException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisConnectionException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisPermissionDeniedException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisStorageException;
import org.json.JSONException;
import org.json.JSONObject;

/**
*
* The FileFragment type is the super class which displays all files and holds the file's metadata.
*
*/
abstract public class FileFragment extends Fragment {
    private static final String TAG = FileFragment.class.getName();
    /**
     * Holds a fragment reference for subclasses; nothing in this class assigns it.
     */
    protected FileFragment fragment;
    protected Context context;
    protected SharedPreferences privatePref;
    protected OperationContext operationContext;
    /**
     * Folder path of the listing; InitViewTask reloads it when a chosen object is found to be
     * gone.
     */
    protected String curPath = null;
    /**
     * Id of the entry last long-pressed, set in onCreateContextMenu; downloadFile does nothing
     * while it is null.
     */
    protected String curObjectId = null;
    /**
     * Opened at most once, in onCreateView, and reused for object lookups, refreshes and
     * permission tasks.
     */
    protected Session session = null;
    /**
     * Rows shown by the adapter, in the same order, so a context-menu position indexes straight
     * into this list.
     */
    protected List<CmisObject> cmisObjects = new ArrayList<>();
    /**
     * Static, so every FileFragment instance shares the same current folder; uploads from
     * onActivityResult go into it.
     */
    static protected Folder curFolder;

    protected Bundle b;
    protected Map<String, Drawable> thumbnailMap = new HashMap<>();
    protected View rootView;
    protected ArrayAdapter adapter = null;

    /**
     * Name of the object chosen from the context menu; executeRename cuts the extension off it, so
     * after a rename dialog it holds only the base name.
     */
    protected String listItemName;
    /**
     * Extension, dot included, that executeRename cuts off the name and rename appends again, e.g.
     * ".pdf".
     */
    protected String suffix = "";
    /**
     * Starts false, so the unsorted list counts as descending: the first "sort descending" only
     * shows a toast, while "sort ascending" sorts.
     */
    private boolean isAscSorted = false;
    /**
     * The list or grid widget; setListView and setContextMenuView replace it.
     */
    protected View view;
    /**
     * Local path of the camera photo; request code 2 in onActivityResult uploads it only when it
     * is non-null.
     */
    protected String mCurrentPhotoPath;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Permission value sent by PermitUserTask; buildPermissionDialog resets it to the download
     * permission, and the radio group changes it.
     */
    protected String calvaAcl;
    /**
     * Username field of the most recently built permission dialog, read when one of its buttons is
     * clicked.
     */
    private EditText usertext;
    protected Activity activity;
    protected boolean isGridView;

    /**
     * Static, so the change is seen by every FileFragment, not only the caller.
     */
    public static void setCurFolder(Folder curFolder) {
        FileFragment.curFolder = curFolder;
    }

    public Folder getCurrentFolder() {
        return curFolder;
    }

    /**
     * Returns a comparator for the current order.
     */
    public CMISObjectComparator getSortComparator() {
        // With isAscSorted true this yields an ASCENDING comparator, otherwise DESCENDING;
        // executeDelete uses it to re-sort after a delete.
        if (isAscSorted ) {
            return new CMISObjectComparator(CMISObjectComparator.SortOrder.ASCENDING);
        } else {
            return new CMISObjectComparator(CMISObjectComparator.SortOrder.DESCENDING);
        }
    }

    public void setAscSorted(boolean isAscSorted) {
        this.isAscSorted = isAscSorted;
    }

    public String getmCurrentPhotoPath() {
        return mCurrentPhotoPath;
    }

    public void setmCurrentPhotoPath(String mCurrentPhotoPath) {
        this.mCurrentPhotoPath = mCurrentPhotoPath;
    }

    public void setListView(ListView view) {
        this.view = view;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The application context serves preferences and toasts, while the activity is kept for
        // dialogs and runOnUiThread.
        this.context = getActivity().getApplicationContext();
        this.activity = getActivity();
        privatePref = this.context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        // The tile preference selects the grid layout; when it was never set, the boolean resource
        // gives the default.
        if(privatePref.getBoolean("pref_key_tile_view", getResources().getBoolean(R.bool.thumbnail_view_default))) {
            isGridView = true;
            rootView = inflater.inflate(R.layout.fragment_files_tileview, container, false);
            view = rootView.findViewById(R.id.browser_gridview);
        } else {
            isGridView = false;
            rootView = inflater.inflate(R.layout.fragment_files, container, false);
            view = rootView.findViewById(R.id.browser_listview);
        }

        // Both layouts must contain this id, or the next call throws a NullPointerException.
        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_browser_listview);
        swipeLayout.setColorSchemeResources(R.color.accent);
        // The spinner is drawn from offset 0 down to 100 pixels, without scaling.
        swipeLayout.setProgressViewOffset(false, 0, 100);

        // Extras of the host activity's intent; null when it was started without extras.
        b = getActivity().getIntent().getExtras();

        // A session already held is kept, so a recreated view reuses it; offline, no options menu
        // is enabled.
        if (CalvaUtils.isOnline(context) && session == null) {
            // Stays empty for a LoginException, so that case is only logged and shows no toast.
            String errorMessage = "";
            try {
                session = CalvaUtils.getCurrentSession(context, activity);

            } catch (LoginException e) {
                Log.e(TAG, "Can not get session", e);
            } catch (CmisConnectionException e) {
                errorMessage = context.getResources().getString(R.string.server_offline);
                Log.e(TAG, e.getMessage());
            } catch (CmisPermissionDeniedException e) {
                errorMessage = context.getResources().getString(R.string.invalid_username_password);
                Log.e(TAG, e.getMessage());
            } catch (CmisRuntimeException e) {
                errorMessage = context.getResources().getString(R.string.invalid_username_password);
                Log.e(TAG, e.getMessage());
            } catch (CmisBaseException e) {
                errorMessage = context.getResources().getString(R.string.common_exception);
                Log.e(TAG, e.getMessage());
            }
            if (!errorMessage.isEmpty()) {
                Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
            }
            setHasOptionsMenu(true);
        }

        return rootView;
    }
    public boolean patternMatches(String filename){
        // Allows one or more digits, ASCII letters, hyphen, underscore, period, comma, German
        // umlauts and ß, exclamation mark and whitespace. "Report 2.pdf" matches, "a/b" does not,
        // and an empty string fails because of the plus.
        String regex = "^[0-9a-zA-Z\\d\\-_.,äüößÄÜÖ!\\s]+$";
        return Pattern.matches(regex, filename);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater ){

        // The menu must already contain the search item, inflated by the host; a missing item
        // makes this throw.
        MenuItem searchItem = menu.findItem(R.id.action_search);
        // The host must be a CalvaActivity; the action bar's themed context gives the search field
        // the toolbar's styling.
        android.support.v7.widget.SearchView searchView = new android.support.v7.widget.SearchView(((CalvaActivity) getActivity()).getSupportActionBar().getThemedContext());

        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchItem.setActionView(searchView);
        searchView.setOnQueryTextListener(new android.support.v7.widget.SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                ((CalvaActivity) getActivity()).setCurrentSearchString(query);
               ((CalvaActivity) getActivity()).displayView(CalvaActivity.FRAGMENT_NUMBER_SEARCH, null);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing is ignored; true marks the change as handled.
                return true;
            }
        });
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu){

        // The listeners are attached again each time the menu is prepared, replacing the earlier
        // ones.
        final MenuItem menuItemAsc = menu.findItem(R.id.action_sort_asc);
        final MenuItem menuItemDsc = menu.findItem(R.id.action_sort_dsc);
        // Fetched again because the view may have been recreated since onCreateView.
        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_browser_listview);

        menuItemAsc.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // The sort runs synchronously on the UI thread, so the spinner is switched on and
                // off within this click.
                swipeLayout.setRefreshing(true);
                // Sorts only when the list is not already ascending, then flips the flag; a
                // repeated click only shows a toast.
                if (!isAscSorted) {
                    adapter.sort(new CMISObjectComparator(CMISObjectComparator.SortOrder.ASCENDING));
                    adapter.notifyDataSetChanged();
                    isAscSorted = !isAscSorted;
                } else {
                    Toast.makeText(getActivity(), getString(R.string.list_sorted_ascending), Toast.LENGTH_SHORT).show();
                }
                swipeLayout.setRefreshing(false);
                return true;
            }
        });
        menuItemDsc.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                swipeLayout.setRefreshing(true);
                if (isAscSorted) {
                    // With no adapter nothing is sorted and the flag stays ascending.
                    if (adapter != null) {
                        adapter.sort(new CMISObjectComparator(CMISObjectComparator.SortOrder.DESCENDING));
                        adapter.notifyDataSetChanged();
                        isAscSorted = !isAscSorted;
                    }
                } else {
                    Toast.makeText(getActivity(), getString(R.string.list_sorted_descending), Toast.LENGTH_SHORT).show();
                }
                swipeLayout.setRefreshing(false);
                return true;
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // Only the browser list or grid gets a menu; long presses on other registered views are
        // ignored.
        if (v.getId() == R.id.browser_listview || v.getId() == R.id.browser_gridview) {


            // The menu position indexes cmisObjects directly, which requires the adapter to show
            // the list in the same order.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            menu.setHeaderTitle(cmisObjects.get(info.position).getName());
            CmisObject object = cmisObjects.get(info.position);
            // Remembered for downloadFile, which runs later after the menu is closed.
            curObjectId = object.getId();
            List<String> menuItems = getMenuItemCreateContextMenu(object);
            for (String entry : menuItems) {
                // Items carry only their titles; onContextItemSelected recognises them by
                // comparing titles with the same strings.
                menu.add(entry);
            }
        }
    }

    /**
     * Documents are recognised by type id, so a document subtype with another id gets no download
     * or favourite item. A plain document with content and delete rights, favourites off, yields
     * Download, Share, Delete, Properties; Properties always comes last.
     */
    private List<String> getMenuItemCreateContextMenu(CmisObject object) {
        boolean isSymbolicLink = "ds:linkingFolder".equals(object.getType().getId());
        boolean isDocument = ("cmis:document".equals(object.getType().getId()) || "cmis:unversioned-document".equals(object.getType().getId()));

        boolean favouritePluginActivated = CalvaUtils.isFavouritePluginActivated();

        // Add context items for objects
        Set<Action> allowableActions = object.getAllowableActions().getAllowableActions();

        List<String> menuItems = new ArrayList<String>();

        if (isDocument && allowableActions.contains(Action.CAN_GET_CONTENT_STREAM)) {
            menuItems.add(getResources().getString(R.string.menuitem_download));
        }

        // Permissions are offered only for non-link, non-document objects that allow ACL changes.
        if (!isSymbolicLink && !isDocument && allowableActions.contains(Action.CAN_APPLY_ACL)) {
            menuItems.add(getResources().getString(R.string.menuitem_permissions));
        }
        if(!isSymbolicLink){
            menuItems.add(getResources().getString(R.string.menuitem_share));
        }
        if (allowableActions.contains(Action.CAN_DELETE_OBJECT)) {
            menuItems.add(getResources().getString(R.string.menuitem_delete));
        }
        if (allowableActions.contains(Action.CAN_UPDATE_PROPERTIES) && checkPropertyUpdatability(object)) {
            menuItems.add(getResources().getString(R.string.menuitem_rename));
        }
        if (isDocument && favouritePluginActivated) {
            if (CalvaUtils.isMarkedFavourite(object)) {
                menuItems.add(getResources().getString(R.string.menuitem_favourite_remove));
            } else {
                menuItems.add(getResources().getString(R.string.menuitem_favourite_add));
            }
        }

        menuItems.add(getResources().getString(R.string.menuitem_properties));
        return menuItems;
    }

    /**
     * Checks if the Updatability of the property ist Readonly. Returns false if Updatability is
     * Readonly, else true.
     *
     * @param object
     *            The cmis Object which is selected in ContextMenu
     * @return boolean
     */
    private boolean checkPropertyUpdatability(CmisObject object) {
        boolean isUpdatable = false;

        if (object != null) {
            TypeDefinition type = object.getType();

            if (type != null) {
                Map<String, PropertyDefinition<?>> map = type.getPropertyDefinitions();
                // Rename depends on the cmis:name property; a type without its definition counts
                // as not updatable.
                PropertyDefinition<?> property = map.get("cmis:name");

                if (property == null) {
                    return false;
                }

                Updatability updatability = property.getUpdatability();

                // Any value other than READONLY, such as READWRITE or ONCREATE, counts as
                // updatable.
                isUpdatable = !Updatability.READONLY.equals(updatability);
            }
        }

        return isUpdatable;
    }

    protected void downloadFile() {

        String source = curPath + "/" + listItemName;
        // The local target joins the download folder and the remembered item name.
        String target = CalvaDriveConstant.CALVA_DATA_DOWNLOAD + "/" + listItemName;

        File file = new File(target);
        File folder = new File(CalvaDriveConstant.CALVA_DATA_DOWNLOAD);

        // Rejects names that leave the download folder once resolved, e.g. "../x", so nothing is
        // created or fetched for them.
        boolean success = isInsideFolder(folder, file);
        if (success && !folder.exists()) {
            // The folder is created only after the target check passes; a false from mkdirs stops
            // the download.
            success = folder.mkdirs();
        }

        // No long-pressed entry (storage granted after a tap or for the camera): nothing pending.
        if (success && curObjectId != null) {
            CmisObject object = session.getObject(curObjectId);
            // The id must name a document, otherwise this cast throws a ClassCastException.
            Document doc = (Document) object;
            // The task gets the document's first repository path as source and the local path as
            // target.
            new DownloadFileTask(getActivity(), listItemName).execute(doc.getPaths().get(0), target);
        }
    }

    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            // The trailing separator stops a sibling like "/data/dl2/x" from matching the folder
            // "/data/dl" by prefix.
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside the folder.
            Log.e(TAG, "Can not resolve download target.", e);
            return false;
        }
    }

    public void setCurPath(String path) {
        this.curPath = path;
    }

    public void setAdapter(ArrayAdapter adapter) {
        this.adapter = adapter;
    }

    public void setOperationContext(OperationContext operationContext) {
        this.operationContext = operationContext;
    }

    public void setContextMenuView(View view)
    {
        this.view = view;
        // Registration makes a long press on this view call onCreateContextMenu.
        this.registerForContextMenu(this.view);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Offline, no lookup is made and the browser GUI is switched to its offline state instead.
        if (CalvaUtils.isOnline(context)) {
            CmisObject object = cmisObjects.get(info.position);
            // Set here for the handlers below, which show and rename by this name rather than
            // asking the object again.
            listItemName = object.getName();
            try {
                // The result is discarded; the call only checks that the object still exists and
                // the credentials still work. After a caught failure the chosen action below is
                // not run.
                session.getObject(object.getId());
            } catch (CmisObjectNotFoundException e) {
                Log.e(TAG, "Can't get CMIS Object.", e);
                object = null;
                // A vanished object triggers a reload of the current path so the list drops it.
                new InitViewTask(this, context, cmisObjects, curFolder, adapter, view, rootView, privatePref).execute(curPath);
                Toast.makeText(context, getString(R.string.file_notfound), Toast.LENGTH_SHORT).show();
            } catch (CmisPermissionDeniedException e) {
                Log.e(TAG, "Can't get CMIS Object.", e);
                object = null;
                // Denied access is treated as changed credentials, and the account setup is reset.
                SettingsActivity.resetCalvaDrive(context,getActivity(),false);
                Toast.makeText(context, getResources().getString(R.string.password_changed), Toast.LENGTH_SHORT).show();
            } catch (CmisConnectionException e) {
                Log.e(TAG, "Can't get CMIS Object.", e);
                object = null;
                Toast.makeText(context, getResources().getString(R.string.connection_exception), Toast.LENGTH_SHORT).show();
            }
            // Dispatch is by item title; a title matching no string does nothing.
            if (object != null) {
                String optionItemName = item.getTitle().toString();

                if (getString(R.string.menuitem_properties).equals(optionItemName)) {
                    executeProperties(object);
                } else if (getString(R.string.menuitem_rename).equals(optionItemName)) {
                    executeRename(object);
                } else if (getString(R.string.menuitem_delete).equals(optionItemName)) {
                    executeDelete(object);
                } else if (getString(R.string.menuitem_share).equals(optionItemName)) {
                    executeShare(object);
                } else if (getString(R.string.menuitem_download).equals(optionItemName)) {
                    executeDownload(object);
                } else if (getString(R.string.menuitem_permissions).equals(optionItemName)) {
                    buildPermissionDialog(object, true);
                } else if (getString(R.string.menuitem_favourite_add).equals(optionItemName)) {
                    executeSetFavourite(true, object);
                } else if (getString(R.string.menuitem_favourite_remove).equals(optionItemName)) {
                    executeSetFavourite(false, object);
                }
            }

            // The spinner is stopped after every online outcome, including failed lookups.
            SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_browser_listview);
            refreshLayout.setRefreshing(false);

        } else {
            CalvaUtils.toggleCalvaBrowserGUI(rootView, false, false, false,privatePref);
        }

        // Returning true consumes the selection in both the online and offline cases.
        return true;
    }

    protected void executeProperties(CmisObject object) {
        Dialog dialog = new Dialog(getActivity());
        // Window features must be requested before setContentView, or the dialog throws.
        dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_info);
        dialog.setContentView(R.layout.properties);
        dialog.setTitle(getString(R.string.menuitem_properties));

        TextView infoText = (TextView) dialog.findViewById(R.id.info_text);

        String cratedBy = object.getCreatedBy();
        String editDate = CalvaUtils.convertDateToString(object.getLastModificationDate());

        // A missing description is shown as an empty comment.
        String comment = object.getDescription() != null ? object.getDescription() : "";

        infoText.setText(getString(R.string.name) + ":\n" + listItemName + "\n\n" + getString(R.string.file_creator)
                + ":\n" + cratedBy + "\n\n" + getString(R.string.file_modificationdate) + ":\n" + editDate + "\n\n"
                + getString(R.string.file_comment) + ":\n" + comment );
        dialog.show();
    }

    protected void executeRename(final CmisObject tabbedObject) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        // Cleared first so a folder rename never reuses the extension of an earlier file.
        this.suffix = "";

        if (tabbedObject.getBaseTypeId().equals(BaseTypeId.CMIS_DOCUMENT)) {
            dialogBuilder.setTitle(getString(R.string.title_rename_file));
            int found = 0;
            // The loop keeps the last dot: for "report.v2.pdf" found is 9, the suffix is ".pdf"
            // and the name becomes "report.v2".
            for (int i = 0; i < listItemName.length(); i++) {
                if (listItemName.charAt(i) == '.') {
                    found = i;
                }
            }

            // A dot at index 0, as in ".hidden", or no dot at all, leaves the whole name and an
            // empty suffix.
            if (found > 0) {
                this.suffix = listItemName.substring(found, listItemName.length());
                this.listItemName = listItemName.substring(0, found);
            }

        } else {
            dialogBuilder.setTitle(getString(R.string.title_rename_folder));
        }
        final EditText input = new EditText(getActivity());

        // The field shows only the base name; rename adds the suffix back.
        input.setText(listItemName);
        input.setSingleLine();

        LinearLayout alertLayout = new LinearLayout(context);
        alertLayout.setOrientation(LinearLayout.VERTICAL);
        alertLayout.setPadding(20, 20, 20, 20);
        alertLayout.addView(input);
        dialogBuilder.setView(alertLayout);

        // The positive button reads the field only when pressed, so the text at that moment is
        // used.
        dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                rename(tabbedObject, input);
            }
        });

        dialogBuilder.setNegativeButton(getString(R.string.alert_button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                //do nothing
            }
        });

        dialogBuilder.show();

    }

    private void rename(final CmisObject tabbedObject, final EditText input) {
        Editable value = input.getText();
        try {
            // Rejects an empty entry and an entry equal to the suffix, e.g. ".pdf" when renaming
            // "a.pdf".
            if (value.toString().contentEquals(suffix) || value.toString().length() < 1) {
                Toast.makeText(context, getString(R.string.filename_too_short), Toast.LENGTH_SHORT).show();
            } else {
                // Only the typed base name is checked against the pattern; the suffix is appended
                // afterwards unchecked.
                if(patternMatches(value.toString())) {
                    // append changes the field's own Editable, so the text box also ends up
                    // holding the full name.
                    tabbedObject.rename(value.append(suffix).toString());
                }else{
                    Toast.makeText(context, getString(R.string.filename_invalid), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (CmisObjectNotFoundException e) {
            Toast.makeText(context, context.getResources().getString(R.string.file_notfound), Toast.LENGTH_SHORT).show();
        } catch (CmisStorageException e) {
            Toast.makeText(context, context.getResources().getString(R.string.name_exists_already), Toast.LENGTH_SHORT).show();
        } catch (CmisPermissionDeniedException e) {
            SettingsActivity.resetCalvaDrive(context,getActivity(),false);
            Toast.makeText(context, getResources().getString(R.string.password_changed), Toast.LENGTH_SHORT).show();
        } catch (CmisConnectionException e) {
            Log.e(TAG,"No connection.",e);
            Toast.makeText(context, getResources().getString(R.string.connection_exception), Toast.LENGTH_SHORT).show();
        }
    }

    protected void executeDelete(final CmisObject tabbedObject) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        if (tabbedObject.getBaseTypeId().equals(BaseTypeId.CMIS_DOCUMENT)) {
            dialogBuilder.setTitle(R.string.alert_delete_file);
        } else {
            dialogBuilder.setTitle(R.string.alert_delete_folder);
        }


        dialogBuilder.setPositiveButton(getString(R.string.alert_button_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Documents are deleted alone; folders are deleted with all versions and contents,
                // continuing past failures.
                if (BaseTypeId.CMIS_DOCUMENT.equals(tabbedObject.getBaseTypeId())) {
                    tabbedObject.delete();
                } else {
                    Folder folder = (Folder) tabbedObject;
                    folder.deleteTree(true, UnfileObject.DELETE, true);
                }
                // The refresh runs inside the click handler and its returned adapter is not used
                // here.
                doRefresh(session);

                adapter.notifyDataSetChanged();
                // Re-sorted after the refresh so the list keeps the chosen order.
                adapter.sort(getSortComparator());

                Toast.makeText(getActivity(), "'" + listItemName + " " + getString(R.string.object_deleted),
                        Toast.LENGTH_SHORT).show();
            }
        });

        dialogBuilder.setNegativeButton(getString(R.string.alert_button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                //do nothing
            }
        });

        dialogBuilder.show();
    }

    /**
     * Subclasses reload the current listing with the given session and return the adapter that
     * shows it.
     */
    public abstract ArrayAdapter doRefresh(Session session);

    /**
     * The list view reads cmisObjects on the UI thread, so a refresh refills it there, cleared
     * first so it does not append duplicates to the existing list.
     */
    protected void refill(final List<CmisObject> fetched) {
        // Posted to the UI thread, so the list changes only after this method has returned.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cmisObjects.clear();
                cmisObjects.addAll(fetched);
            }
        });
    }

    protected void executeShare(CmisObject tabbedObject) {
        // The link is the stored server URL plus "/rest/share/" and the object id; with no stored
        // URL it starts with "/rest".
        String serverUrl = privatePref.getString("pref_key_url","");
        String serverUrlWithDeepLink = serverUrl + "/rest/share/" + tabbedObject.getId();

        // Folders first get an explanatory dialog whose button then shares the link; other objects
        // share it at once.
        if(BaseTypeId.CMIS_FOLDER == tabbedObject.getBaseTypeId()){
            sendFolderDialog(tabbedObject,serverUrlWithDeepLink);
        }
        else{
            shareIt(serverUrlWithDeepLink);
        }
    }

    protected void executeDownload(CmisObject tabbedObject) {
        // Only documents can be downloaded; other types are ignored.
        if (BaseTypeId.CMIS_DOCUMENT == tabbedObject.getBaseTypeId()) {
            boolean hasPermission = (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
            if (!hasPermission) {
                // Without the storage permission only the request is made, with code
                // REQUEST_WRITE_STORAGE; this call itself downloads nothing.
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        SettingsActivity.REQUEST_WRITE_STORAGE);
            } else {
                // The app's folders are checked before the download target is used.
                CalvaUtils.checkCalvaFileSystem();
                downloadFile();
            }
        }
    }

    protected void executeSetFavourite(boolean markAsFavourite, CmisObject cmisObject) {

        final String objectId = cmisObject.getId();
        String restURL = CalvaUtils.getUrl();
        // The object id is appended to the favourite path under the stored REST base URL.
        String urlString = restURL + "/rest/v1.0/favourite/" + objectId;
        final String sessionId = CalvaUtils.getSessionId();
        // A new queue is created for each call and stopped once its answer has come.
        final RequestQueue queue = Volley.newRequestQueue(getContext());
        JSONObject jsonObject = new JSONObject();
        try {
            // The body is {"markAsFavourite": true} or false; if building it fails the request
            // still goes out with an empty body.
            jsonObject.put("markAsFavourite", markAsFavourite);
        } catch (JSONException e) {
            Log.e(TAG, "Could not create json object", e);
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.PUT, urlString, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Stopping here ends this per-call queue's worker threads.
                queue.stop();
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        queue.stop();
                        Log.e(TAG, "Failed executing favourite rest request!" + error.getMessage());
                        error.printStackTrace();
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Accept", "application/json");
                // The REST session id travels in the CALVASESSIONID header on each request.
                params.put("CALVASESSIONID", sessionId);
                return params;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                String jsonString = null;
                try {
                    jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            handleResponse(markAsFavourite, cmisObject);
                        }
                    });
                    // An empty object is returned because the follow-up does not use the body; its
                    // decoded text is not read.
                    return Response.success(new JSONObject(),
                            HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    return Response.error(new ParseError(e));
                }
            }
        };
        queue.add(request);
    }

    protected void handleResponse(boolean markAsFavourite, CmisObject cmisObject) {
        // Adding shows a toast and, when the auto_download_favourite resource is true, starts a
        // download, which may only request the storage permission.
        if (markAsFavourite) {
            Toast.makeText(this.context, getString(R.string.added_to_fav_success), Toast.LENGTH_LONG).show();

            // auto download favourites:
            if (this.getResources().getBoolean(R.bool.auto_download_favourite)) {
                executeDownload(cmisObject);
            }
        } else {
            Toast.makeText(this.context, getString(R.string.removed_from_fav_success), Toast.LENGTH_LONG).show();
        }
        // The object is reloaded from the repository before the list redraws, so the next menu
        // sees its new state.
        cmisObject.refresh();
        adapter.notifyDataSetChanged();
    }
    private void sendFolderDialog(CmisObject tabbedObject,String serverUrlWithDeepLink){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated without a parent because the dialog supplies its own window.
        final View beforeDialog = inflater.inflate(R.layout.before_dialog_permission, null);
        dialogBuilder.setView(beforeDialog);

        final AlertDialog permissionDialog = dialogBuilder.create();

        Button permission = (Button) beforeDialog.findViewById(R.id.btnshare);

        permissionDialog.setCancelable(true);
        permissionDialog.setCanceledOnTouchOutside(true);
        // The window is a fixed 900 by 600 pixels whatever the screen size.
        permissionDialog.getWindow().setLayout(900, 600);
        permissionDialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;

        permissionDialog.show();

        permission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closed first, then the share chooser opens with the folder link.
                permissionDialog.dismiss();
                shareIt(serverUrlWithDeepLink);
            }
        });
    }

    /**
     * Builds the dialog for entering a user who gets the chosen permission on the given object.
     * Depending on the pressed button the object is shared afterwards or a notification mail is sent.
     */
    protected void buildPermissionDialog(final CmisObject tabbedObject, boolean commingFormContextMenu) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_permission, null);
        dialogBuilder.setView(dialogView);

        // Overwritten each time, so the click listeners read the field of the dialog shown last.
        usertext = (EditText) dialogView.findViewById(R.id.username);
        TextView currentFolder = (TextView) dialogView.findViewById(R.id.currFolder);
        Button confirm = (Button) dialogView.findViewById(R.id.ok);
        Button calvamail = (Button) dialogView.findViewById(R.id.mail);
        Button cancel = (Button) dialogView.findViewById(R.id.cancel);

        // Starts at the download permission until a radio button changes it.
        calvaAcl = getString(R.string.download_permission);

        // Opened from elsewhere than the context menu, the dialog is relabelled for sending a
        // link.
        if(!commingFormContextMenu){

            TextView title = (TextView) dialogView.findViewById(R.id.headtitle);

            title.setText(getString(R.string.permission_dialog_send_link));
            confirm.setText(getString(R.string.permissions_dialog_share));
            calvamail.setText(getString(R.string.permissions_dialog_calvamail));
        }

        RadioGroup radiogroup = (RadioGroup) dialogView.findViewById(R.id.permissiongroup);
        radiogroup.setOnCheckedChangeListener(new SwitchOnChangeListener());

        SpannableString ss = new SpannableString(tabbedObject.getName());
        ss.setSpan(new StyleSpan(Typeface.BOLD), 0, ss.length(), 0);

        currentFolder.setText(getString(R.string.folder)+": "+ss);
        final String serverUrl = privatePref.getString("pref_key_url","");

        final AlertDialog permissionDialog = dialogBuilder.create();

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        permissionDialog.setCancelable(true);
        permissionDialog.setCanceledOnTouchOutside(true);
        // The window is 30% of screen width and 40% of height; a 1080 by 1920 screen gives 324 by
        // 768 pixels.
        permissionDialog.getWindow().setLayout((int) (width * 0.3f), (int) (height * 0.4f));
        permissionDialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;

        permissionDialog.show();

        // One REST session lookup serves both buttons' listeners.
        SessionResponse response = CalvaUtils.getRestSession(serverUrl,context);
        String serverUrlWithDeepLink = serverUrl + "/rest/share/" + tabbedObject.getId();

        // Confirm passes mail false and the mail button mail true; both get the context-menu flag
        // as straightPermission.
        confirm.setOnClickListener(new PermissionDialogOnClickListener(serverUrl,response,serverUrlWithDeepLink,tabbedObject,permissionDialog,false,commingFormContextMenu));
        calvamail.setOnClickListener(new PermissionDialogOnClickListener(serverUrl,response,serverUrlWithDeepLink,tabbedObject,permissionDialog,true,commingFormContextMenu));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                permissionDialog.dismiss();
            }
        });
    }

    /**
     * Give all necessary Informations to share it via an external service.
     * @param serverUrlWithDeepLink
     *            The link that is shared
     */
    private void shareIt(String serverUrlWithDeepLink) {

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        // The subject names the current account so the recipient sees who shared the link.
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_link_from) + " " + AccountUtils.getCurrentAccount(context).name);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, serverUrlWithDeepLink);
        // An extra that receiving apps may read to close after sending.
        sharingIntent.putExtra("exit_on_sent",true);
        // The chooser lets the user pick the app that sends the link.
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_link_via)));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Code 1 is the result of picking a file to upload.
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();
                    String fileSource = null;
                    boolean gdrive_problem = false;

                    try {
                        // Resolves the returned Uri to a file path; a SecurityException or any
                        // other failure sets the flag for the permission message.
                        fileSource = FileUtils.getPath(context, uri);
                    } catch (SecurityException sec) {
                        Log.e(MyFilesFragment.class.getSimpleName(), sec.getMessage());
                        gdrive_problem = true;
                    }catch (Exception e) {
                        Log.e(MyFilesFragment.class.getSimpleName(), e.getMessage());
                        gdrive_problem = true;
                    }

                    // Only a non-empty local path is uploaded, by absolute path and file name,
                    // into the shared current folder.
                    if(fileSource != null && !fileSource.isEmpty() && FileUtils.isLocal(fileSource)) {
                        File file = new File(fileSource);
                        new UploadFileTask(getActivity(), curFolder).execute(file.getAbsolutePath(), file.getName());
                        FileFragment.setCurFolder(curFolder);
                    } else if (gdrive_problem) {
                        Toast.makeText(context, getResources().getString(R.string.external_app_no_permission), Toast.LENGTH_LONG).show();
                    } else {
                        // The chosen file could not be resolved to a local path
                        Toast.makeText(context, getResources().getString(R.string.googledrive_problem), Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Code 2 is the camera result; the photo path must have been set before the camera was
            // started.
            case 2:
                if (resultCode == Activity.RESULT_OK && mCurrentPhotoPath != null) {
                    File file = new File(mCurrentPhotoPath);
                    new UploadFileTask(getActivity(), curFolder).execute(file.getAbsolutePath(), file.getName());
                    FileFragment.setCurFolder(curFolder);
                }
                break;
        }
    }

    // disables and hides the upload button if check is true, otherwise enables and shows it
    public void checkCloud(boolean check){
        if (check) {
            ImageButton button = (ImageButton) rootView.findViewById(R.id.uploadButton);
            button.setEnabled(false);
            // Alpha 0 makes the image invisible, but the disabled button still takes its place in
            // the layout.
            button.setImageAlpha(0);
        } else {
            ImageButton button = (ImageButton) rootView.findViewById(R.id.uploadButton);
            button.setEnabled(true);
            button.setImageAlpha(255);
        }
    }

    /**
     * Subclasses set the action bar text for their listing.
     */
    public abstract void setActionBarTitle();

    /**
     * Inner class to add user to folder and share the folder afterwards.
     */
    private class PermissionDialogOnClickListener implements View.OnClickListener {
        /**
         * Server URL used for the user lookup and for the notification task.
         */
        private String url;
        private SessionResponse response;
        private CmisObject tabbedObject;
        private AlertDialog permissionDialog;
        private String deeplink;
        private boolean mail;
        /**
         * True when opened from the context menu; then no link is shared after permitting.
         */
        private boolean straightPermission;

        public PermissionDialogOnClickListener(String serverUrl, SessionResponse response, String deeplink, CmisObject tabbedObject, AlertDialog permissionDialog,boolean mail,boolean straightPermission)  {
            this.url = serverUrl;
            this.response = response;
            this.tabbedObject = tabbedObject;
            this.permissionDialog = permissionDialog;
            this.deeplink  = deeplink;
            this.mail = mail;
            this.straightPermission = straightPermission;
        }

        @Override
        public void onClick(View v) {
            // The typed text is read when the button is clicked, not when the dialog was built.
            String userText = usertext.getText().toString();
            // A null result does nothing apart from closing the dialog.
            String[] userId = CalvaUtils.getUserList(url,response,userText);

            if(userId != null){
                // Exactly one match proceeds; none, or two and more, is reported as a user that
                // does not exist.
                if(userId.length > 0 && userId.length < 2) {
                    String[] contacts = new String[userId.length];
                    int[] customerIds = new int[userId.length];
                    String[] mailText = new String[userId.length];
                    // The current user gets no permission task and only sees the "already
                    // permitted" toast.
                    if (!userId[0].equals(response.getUserID())) {
                        // Grants the permission selected in the radio group to the matched user on
                        // this object.
                        new PermitUserTask(activity, userId[0], tabbedObject, calvaAcl, session).execute();
                        // Only the confirm button in link mode shares the link afterwards.
                        if(!straightPermission && !mail) {
                            shareIt(deeplink);
                        }
                        // For mail, each one-element array holds the object id and the user's
                        // numeric id; sendMail receives null as mail text and an empty subject.
                        if (mail) {
                            for (int i = 0; i < userId.length; i++) {
                                contacts[i] = tabbedObject.getId();
                                customerIds[i] = extractId(userId[0]);
                                mailText = null;
                            }
                            sendMail(contacts, customerIds, mailText, "");
                        }
                    } else {
                        Toast.makeText(context, getString(R.string.user_already_permitted), Toast.LENGTH_SHORT).show();
                        if (!straightPermission && !mail) {
                            shareIt(deeplink);
                        }
                    }
                } else {
                    Toast.makeText(context, getString(R.string.user_not_existing), Toast.LENGTH_SHORT).show();
                    if(!straightPermission && !mail) {
                        shareIt(deeplink);
                    }
                }
            }
            // The dialog closes in every case, including when no user was found.
            permissionDialog.dismiss();
        }

        /**
         * Returns the numeric part of the given user id, which follows its first four characters.
         */
        public int extractId(String id){
            // "ABCD123" yields 123; an id shorter than four characters throws
            // StringIndexOutOfBoundsException, and a non-numeric rest throws
            // NumberFormatException.
            return Integer.valueOf(id.substring(4, id.length()));
        }

        /**
         * Sends the notification mail.
         */
        public void sendMail(String[] contacts,int[] customerIds,String[] mailText,String mailSubject){
            // The mail is sent by an asynchronous task against the stored server URL.
            NotificationMail mail = new NotificationMail(contacts,customerIds,mailText,mailSubject);
            new CalvaApiNotificationTask(url,context).execute(mail);
        }
    }
    /**
     * Keeps calvaAcl in step with the radio button chosen in the permission dialog.
     */
    private class SwitchOnChangeListener implements RadioGroup.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {

            switch (checkedId) {

                case R.id.radio_download:
                    calvaAcl = getString(R.string.download_permission);
                    Log.i("calvaAcl", calvaAcl);
                    break;

                case R.id.radio_permission:
                    calvaAcl = getString(R.string.customize_permission);
                    Log.i("calvaAcl", calvaAcl);
                    break;

                // Any other id empties the permission value, which is then passed to
                // PermitUserTask as it is.
                default:
                    calvaAcl = "";
                    break;

            }
        }
    }
}
