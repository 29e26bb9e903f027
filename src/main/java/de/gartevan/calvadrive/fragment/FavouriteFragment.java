/*
 * Shows the user's favourite repository objects as a tile grid or a list, chosen from the
 * 'pref_key_tile_view' preference when the view is created. onCreateView sets the inherited
 * FileFragment state: root view, grid or list view, operation context, grid flag and session.
 * onResume and doRefresh pass that state to a new FavouriteListTask that loads the favourites.
 * handleResponse follows an add with a toast and an optional download, and follows a removal with
 * a toast and a reload.
 */
package de.gartevan.calvadrive.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import de.gartevan.calvadrive.R;
import de.gartevan.calvadrive.tasks.FavouriteListTask;
import de.gartevan.calvadrive.utils.CalvaUtils;

import javax.security.auth.login.LoginException;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Session;

public class FavouriteFragment extends FileFragment {

    private static final String TAG = FavouriteFragment.class.getName();

    private TextView emptyTxtView;

    private SwipeRefreshLayout swipeLayout;

    public FavouriteFragment() {
        // Stores this instance in the inherited fragment field from construction on.
        fragment = this;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        activity = this.getActivity();
        context = activity.getApplicationContext();
        privatePref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // With no stored preference, the default comes from the thumbnail_view_default resource.
        boolean show_thumbnails = privatePref.getBoolean("pref_key_tile_view",
                getResources().getBoolean(R.bool.thumbnail_view_default));

        if (show_thumbnails) {
            //use tile view
            // Create the view out of the layout file 'fragment_favorites_tileview.xml'
            rootView = inflater.inflate(R.layout.fragment_favorites_tileview, container, false);
            view = rootView.findViewById(R.id.browser_gridview);

            // Creates special cmis property operations context for favourites
            operationContext = CalvaUtils.getTileViewOperationContext();
            // Records which of the two views the inherited view field holds.
            isGridView = true;
        } else {
            //use list view
            // Create the view out of the layout file 'fragment_favorites.xml'
            rootView = inflater.inflate(R.layout.fragment_favorites, container, false);
            view = rootView.findViewById(R.id.browser_listview);

            // Default value returns with filterNotSet property
            operationContext = CalvaUtils.getDefaultOperationContext();
            isGridView = false;
        }
        emptyTxtView = rootView.findViewById(R.id.empty_favorite_folder);

        swipeLayout = rootView.findViewById(R.id.swipe_refresh_browser_listview);
        // On failure the error is only logged and session keeps its previous value.
        try {
            session = CalvaUtils.getCurrentSession(context, activity);
        } catch (LoginException e) {
            Log.e(TAG, "Can not get session", e);
        }

        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onResume() {
        // initial loading animation
        SwipeRefreshLayout swipe = rootView.findViewById(R.id.swipe_refresh_browser_listview);
        swipe.setColorSchemeResources(R.color.accent);
        if (swipe != null) {
            // The spinner starts before the task is launched, so the loading animation is visible
            // while favourites are fetched.
            swipe.setRefreshing(true);
        }
        new FavouriteListTask(this, this.context, cmisObjects, adapter, view, rootView, privatePref).execute();
        super.onResume();
    }

    @Override
    public ArrayAdapter doRefresh(final Session session) {

        // The new session is stored before the task starts; the returned adapter is the field as
        // it is at that moment.
        this.session = session;
        new FavouriteListTask(this, this.context, cmisObjects, adapter, view, rootView,
                privatePref).execute();
        return adapter;
    }

    @Override
    protected void handleResponse(boolean result, CmisObject cmisObject) {
        // True means the object was added to favourites and false means it was removed. An added
        // object is also downloaded when the auto_download_favourite flag is set.
        if (result) {
            Toast.makeText(this.context, this.getString(R.string.added_to_fav_success),
                    Toast.LENGTH_LONG).show();

            if (getResources().getBoolean(R.bool.auto_download_favourite)) {
                executeDownload(cmisObject);
            }
        } else {
            Toast.makeText(this.context, this.getString(R.string.removed_from_fav_success),
                    Toast.LENGTH_LONG).show();

            // only reload the list after a removal
            new FavouriteListTask(this, this.context, cmisObjects, adapter, view, rootView,
                    privatePref).execute();
        }
        cmisObject.refresh();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setActionBarTitle() {
        final AppCompatActivity activity = (AppCompatActivity) this.getActivity();
        // Requires the host activity to be an AppCompatActivity with a support action bar.
        activity.getSupportActionBar().setTitle(R.string.title_favorites);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // hide search menu for favourite fragment
        MenuItem menu_search = menu.findItem(R.id.action_search);
        // Only search is hidden; the menu must already contain action_search, since findItem
        // returns null otherwise.
        menu_search.setVisible(false);
    }
}
