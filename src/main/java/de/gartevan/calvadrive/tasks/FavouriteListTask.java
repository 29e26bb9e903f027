/*
 * Loads the user's favourites by listing the children of the server folder at /favouriteQuery,
 * drops any carrying the dssec:deleted secondary type, and shows them as grid tiles or as a list,
 * as a stored preference chooses. onPreExecute turns on the refresh spinner, clears the shared
 * cmisObjects list and attaches a fresh adapter. doInBackground fills the private fetched list
 * and, in grid mode, the thumbnail map. onPostExecute moves fetched into cmisObjects, sorts with
 * the fragment's comparator, wires up clicks and the context menu, and stops the spinner. A pull
 * to refresh runs a new task with the same arguments, and tapping a document opens it through
 * OpenFileTask.
 */
package de.gartevan.calvadrive.tasks;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Toast;

import de.gartevan.calvadrive.R;
import de.gartevan.calvadrive.SettingsActivity;
import de.gartevan.calvadrive.adapter.CalvaBrowserArrayAdapter;
import de.gartevan.calvadrive.adapter.CalvaTileViewAdapter;
import de.gartevan.calvadrive.fragment.FavouriteFragment;
import de.gartevan.calvadrive.utils.CalvaUtils;
import de.gartevan.calvadrive.utils.ThumbnailUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.ItemIterable;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.api.SecondaryType;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;

/**
 * @category Task
 */
public class FavouriteListTask extends AsyncTask<String, String, String> {

    private static final String TAG = FavouriteListTask.class.getName();
    /**
     * Server path of the folder whose children are the favourites.
     */
    private static final String FAVOURITE_QUERY = "/favouriteQuery";

    /**
     * Shared with the caller and backing the shown adapter; it is cleared and refilled only on the
     * UI thread, in onPreExecute and onPostExecute.
     */
    private List<CmisObject> cmisObjects;
    private Context context;
    private Session session;
    private View rootView;
    private FavouriteFragment fragment;
    /**
     * Replaced in onPreExecute and again in doInBackground; onPostExecute sorts and attaches the
     * second one.
     */
    private ArrayAdapter adapter;
    private OperationContext operationContext;
    private boolean isGridView;
    private ListView listView;
    private GridView gridView;
    private SharedPreferences privatePref;
    /**
     * Thumbnails keyed by object id, filled in grid mode and handed to each tile adapter.
     */
    private Map<String, Drawable> thumbnailMap;
    private final View emptyTxtView;
    /**
     * The favourites read in the background; the shown list takes them on the UI thread.
     */
    private final List<CmisObject> fetched = new ArrayList<>();

    public FavouriteListTask(FavouriteFragment fragment, Context context, List<CmisObject> cmisObjects, ArrayAdapter adapter,
                       View listItemView, View rootView, SharedPreferences privatePref) {
        this.thumbnailMap = new HashMap<>();
        this.fragment = fragment;
        this.context = context;
        this.cmisObjects = cmisObjects;
        this.adapter = adapter;
        try {
            session = CalvaUtils.getCurrentSession(context, this.fragment.getActivity());
        } catch (Exception e) {
            Log.e(TAG, "Can not get session", e);
        }
        // The tile preference, which defaults to a boolean resource, decides which view type
        // listItemView is cast to and which operation context the children are fetched with. A
        // view of the other type throws ClassCastException.
        if (privatePref.getBoolean("pref_key_tile_view", fragment.getActivity().getResources().getBoolean(R.bool.thumbnail_view_default))) {
            gridView = (GridView) listItemView;
            this.operationContext = CalvaUtils.getTileViewOperationContext();
            isGridView = true;
        } else {
            listView = (ListView) listItemView;
            this.operationContext = CalvaUtils.getDefaultOperationContext();
            isGridView = false;
        }
        this.rootView = rootView;
        this.privatePref = privatePref;
        emptyTxtView = rootView.findViewById(R.id.empty_favorite_folder);
    }

    // display spinner while sync browsing
    @Override
    protected void onPreExecute() {
        final SwipeRefreshLayout browserSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_browser_listview);
        // Show spinner while updating
        browserSwipeRefreshLayout.setRefreshing(true);
        emptyTxtView.setVisibility(View.GONE);
        // The list is emptied and a fresh adapter attached before fetching, so the old favourites
        // disappear while the spinner shows.
        cmisObjects.clear();
        if (isGridView) {
            adapter = new CalvaTileViewAdapter(context, cmisObjects, thumbnailMap);
            gridView.setAdapter(adapter);
        } else {
            adapter = new CalvaBrowserArrayAdapter(context, cmisObjects, session);
            listView.setAdapter(adapter);
        }
        fragment.setAdapter(adapter);
    }

    @Override
    protected String doInBackground(String... params) {
        List<CmisObject> tmpList;
        FragmentActivity callerActivity = fragment.getActivity();
        if (callerActivity == null) {
            Log.d("DEBUG:", "Activity was null when loading the favourite fragment!");
            // Without an activity nothing is fetched; onPostExecute still runs, with fetched empty
            // and the adapter from onPreExecute.
            return null;
        }

        Folder folder = null;
        try {
            // A null session makes this call throw a NullPointerException, which this catch also
            // takes. folder then stays null, and neither items nor the empty-text view are shown.
            folder = (Folder) session.getObjectByPath(FAVOURITE_QUERY);
        } catch (Exception e) {
            Log.e("Error: ", e.getMessage(), e);
        }
        if (folder != null) {
            ItemIterable<CmisObject> children = folder.getChildren(operationContext);
            tmpList = removeDeletedObjects(children);
            if (isGridView) {
                addToGridViewObjectList(tmpList);
            } else {
                addToObjectList(tmpList);
            }
            // The empty text appears only when the favourites folder exists but has no undeleted
            // children. It must be posted to the UI thread because this code runs in the
            // background.
            if (fetched.isEmpty()) {
                callerActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        emptyTxtView.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
        // The adapter is rebuilt over the list here. It is filled, sorted and attached to the view
        // only in onPostExecute.
        if (isGridView) {
            adapter = new CalvaTileViewAdapter(callerActivity.getApplicationContext(), cmisObjects, thumbnailMap);
        } else {
            adapter = new CalvaBrowserArrayAdapter(callerActivity.getApplicationContext(), cmisObjects, session);
        }
        return null;
    }

    @NonNull
    private List<CmisObject> removeDeletedObjects(ItemIterable<CmisObject> list) {
        List<CmisObject> temp = new ArrayList<>();
        boolean isDeleted;
        for (CmisObject cmisObject : list) {
            // Children whose secondary types include the id dssec:deleted are left out, and the
            // rest keep their order.
            List<SecondaryType> secondaryTypeList = cmisObject.getSecondaryTypes();
            // An object without secondary types is not deleted.
            isDeleted = false;
            if (secondaryTypeList != null) {
                for (SecondaryType stype : secondaryTypeList) {
                    if (stype.getId().equals("dssec:deleted")) {
                        isDeleted = true;
                        break;
                    }
                }
            }
            if (!isDeleted) {

                temp.add(cmisObject);
            }
        }
        return temp;
    }

    @Override
    protected void onPostExecute(String result) {
        // fetched is moved into cmisObjects here, on the UI thread, and the adapter is sorted with
        // the fragment's comparator before it is attached.
        cmisObjects.addAll(fetched);
        adapter.sort(fragment.getSortComparator());
        fragment.setAdapter(adapter);
        if (isGridView) {
            gridView.setAdapter(adapter);
            // Registering the view gives long presses the fragment's context menu.
            fragment.registerForContextMenu(gridView);
            gridView.setOnItemClickListener(new FavouriteListTask.ListItemClickListener());
        } else {
            listView.setAdapter(adapter);
            fragment.registerForContextMenu(listView);
            listView.setOnItemClickListener(new FavouriteListTask.ListItemClickListener());
        }
        final SwipeRefreshLayout browserSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_browser_listview);
        //remove spinner
        browserSwipeRefreshLayout.setRefreshing(false);
        // Each pull to refresh starts a new task with the same list, adapter, view and
        // preferences, because an AsyncTask runs at most once. That task clears the list again in
        // its onPreExecute.
        browserSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (isGridView)
                    new FavouriteListTask(fragment, context, cmisObjects, adapter, gridView, rootView, privatePref).execute();
                else
                    new FavouriteListTask(fragment, context, cmisObjects, adapter, listView, rootView, privatePref).execute();
            }
        });
    }

    /**
     * Adds to fetched only; cmisObjects backs the adapter on screen and is left for onPostExecute
     * to change.
     */
    private void addToObjectList(List<CmisObject> tmpList) {
        for (CmisObject cmisObject : tmpList) {
            fetched.add(cmisObject);
        }
    }

    private void addToGridViewObjectList(List<CmisObject> tmpList) {
        // Every child goes into fetched, but only documents get a thumbnail, and only while the
        // map holds fewer than 25 entries. With 30 documents, the first 25 in the order returned
        // are drawn and the other 5 get none; folders don't count toward the limit.
        thumbnailMap.clear();
        Drawable thmbnlDrawable;
        for (CmisObject cmisObject : tmpList) {
            fetched.add(cmisObject);
            if (cmisObject instanceof Document) {
                if (thumbnailMap.size() < 25) {
                    thmbnlDrawable = ThumbnailUtils.generateDrawable(cmisObject, context);
                    thumbnailMap.put(cmisObject.getId(), thmbnlDrawable);
                }
            }
        }
    }

    private class ListItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
            // Casts the clicked row to Document and opens it by its first path. A folder among the
            // favourites is not opened.
            if (!(cmisObjects.get(position) instanceof Document)) {
                return;
            }
            Document fileObject = (Document) cmisObjects.get(position);
            String listItemName = fileObject.getName();
            String fileObjectPath;
            try {
                fileObjectPath = fileObject.getPaths().get(0);
            } catch (CmisObjectNotFoundException e) {
                // Deleted on the server since the list was loaded
                Toast.makeText(context, context.getString(R.string.file_notfound), Toast.LENGTH_SHORT).show();
                return;
            }
            boolean permissionGranted = ContextCompat.checkSelfPermission(
                    fragment.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            // Without write permission the system request is shown and this tap opens nothing.
            if (!permissionGranted) {
                ActivityCompat.requestPermissions(
                        fragment.getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        SettingsActivity.REQUEST_WRITE_STORAGE);
            } else {
                CalvaUtils.checkCalvaFileSystem();
                // OpenFileTask receives the server path first and the document name second.
                new OpenFileTask(fragment.getActivity()).execute(new String[]{fileObjectPath, listItemName});
            }
        }
    }
}
