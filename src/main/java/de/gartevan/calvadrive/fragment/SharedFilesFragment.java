/*
 * Browses the shared "workspace" area of the repository. Each onResume checks whether the root
 * folder has a child named "workspace". Offline, only the browser GUI is toggled off. With a
 * workspace, InitViewTask loads the last shared path. Without one, a no-projects message replaces
 * the listing and the upload button is hidden. goBack climbs to the parent folder and remembers it
 * in pref_current_path_share, or hands control back to the activity at /workspace. doRefresh
 * re-lists curFolder's children through the inherited refill. The inherited onCreateView is
 * expected to set rootView, privatePref and the other shared fields first.
 */
package de.gartevan.calvadrive.fragment;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import de.gartevan.calvadrive.CalvaActivity;
import de.gartevan.calvadrive.R;
import de.gartevan.calvadrive.SettingsActivity;
import de.gartevan.calvadrive.adapter.CalvaBrowserArrayAdapter;
import de.gartevan.calvadrive.adapter.CalvaTileViewAdapter;
import de.gartevan.calvadrive.tasks.InitViewTask;
import de.gartevan.calvadrive.utils.CalvaUtils;
import de.gartevan.calvadrive.utils.ThumbnailUtils;

import java.util.ArrayList;
import java.util.List;

import javax.security.auth.login.LoginException;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.ItemIterable;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.api.Session;

public class SharedFilesFragment extends FileFragment {

	private static final String TAG = SharedFilesFragment.class.getName();
	/**
	 * Set on each onResume or through setWorkspace; while it is false, doRefresh leaves everything
	 * unchanged.
	 */
	private boolean isWorkspace;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The base class inflates the view and fills rootView; this class only adds the options
		// menu.
		super.onCreateView(inflater, container, savedInstanceState);
		setHasOptionsMenu(true);
		return rootView;
	}

	@Override
	public void onResume() {
		// Temporary files are cleaned on every resume, before any listing is loaded.
		CalvaUtils.cleanUpTmp(null);
		// Resumes at the last shared path the user browsed, falling back to "cmis_sharedfilespath"
		// from the activity's extras.
		String pathShare = privatePref.getString("pref_current_path_share", b.getString("cmis_sharedfilespath"));
		// This walks the root folder's children on the server on every resume.
		this.isWorkspace = doesFolderInRootExist(session, "workspace");
		if (!CalvaUtils.isOnline(context)) {
			CalvaUtils.toggleCalvaBrowserGUIShared(getActivity().getWindow().getDecorView(), false, false, false);
		} else if (isWorkspace) {
			CalvaUtils.toggleCalvaBrowserGUIShared(getActivity().getWindow().getDecorView(), true, true, false);
			// InitViewTask gets the shared list, folder, adapter and views so that it can fill
			// them for the resumed path.
			new InitViewTask(this, context, cmisObjects, curFolder, adapter, view, rootView, privatePref).execute(pathShare);
		} else {
			TextView emptyView = (TextView) rootView.findViewById(R.id.emptyFolder);
			emptyView.setText(R.string.noProjects);
			emptyView.setVisibility(View.VISIBLE);
			ImageButton btnUpload = (ImageButton) rootView.findViewById(R.id.uploadButton);
			btnUpload.setVisibility(View.GONE);
			final SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_browser_listview);
			// A refresh re-runs all of onResume, so a workspace created later is picked up without
			// leaving the screen.
			swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					onResume();
					swipeLayout.setRefreshing(false);
				}
			});
		}
		// The superclass onResume runs only after this fragment's own setup.
		super.onResume();
	}

	@SuppressWarnings("unchecked")
	public void goBack() {
		// The session is fetched again if it is missing; a login failure is only logged.
		if (session == null) {
			try {
				session = CalvaUtils.getCurrentSession(context, activity);
			} catch (LoginException e) {
				Log.e(TAG, "Can not get session", e);
			}
		}
		if (curFolder != null) {
			// A CMIS folder has a single parent, so get(0) is the folder one level up.
			List<Folder> parent = curFolder.getParents();
			// /workspace is the top of this view, so going back from it leaves the fragment
			// through the activity.
			if ("/workspace".equals(curFolder.getPath())) {
				((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_project);
				((CalvaActivity) getActivity()).goBack(context);
			} else {
				CalvaUtils.toggleCalvaBrowserGUIShared(getActivity().getWindow().getDecorView(), true, true, false);
				// The parent path is stored before loading, so a later onResume reopens at the
				// same level.
				privatePref.edit().putString("pref_current_path_share", parent.get(0).getPath()).apply();
				new InitViewTask(this, context, cmisObjects, curFolder, adapter, view, rootView, privatePref).execute(parent.get(0).getPath());
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		} else {
			// With no current folder, only the GUI state is toggled.
			CalvaUtils.toggleCalvaBrowserGUIShared(getActivity().getWindow().getDecorView(), false, true, true);
		}
	}

	@Override
	public ArrayAdapter doRefresh(Session session) {
		this.session = session;
		if (isWorkspace) {
			if (curFolder != null) {
				// The tile view uses its own operation context and the list view uses the default
				// one.
				OperationContext operationContext = isGridView ? CalvaUtils.getTileViewOperationContext() : CalvaUtils.getDefaultOperationContext();
				ItemIterable<CmisObject> children = curFolder.getChildren(operationContext);
				// Children are gathered into a separate list and handed to refill, rather than
				// written into cmisObjects directly.
				final List<CmisObject> fetched = new ArrayList<>();
				if (isGridView) {
					addToGridViewObjectList(children, fetched);
				} else {
					addToObjectList(children, fetched);
				}
				refill(fetched);
				// The adapter is created only once; later refreshes reuse it.
				if (adapter == null) {
					if (isGridView) {
						adapter = new CalvaTileViewAdapter(context, cmisObjects, thumbnailMap);
					} else {
						adapter = new CalvaBrowserArrayAdapter(context, cmisObjects, this.session);
					}
				}
				if (cmisObjects.size() == 0) {
				}
			}
		}
		return adapter;
	}

	private void addToObjectList(ItemIterable<CmisObject> children, List<CmisObject> list) {
		for (CmisObject object : children) {
			list.add(object);
		}
	}

	private void addToGridViewObjectList(ItemIterable<CmisObject> children, List<CmisObject> list) {
		thumbnailMap.clear();
		for (CmisObject object : children) {
			list.add(object);
			if (object instanceof Document && thumbnailMap.size() < 25) {
				Drawable thumnail = ThumbnailUtils.generateDrawable(object, context);
				thumbnailMap.put(object.getId(), thumnail);
			}
		}
	}

	/**
	 * Matches the exact, case-sensitive name among the root folder's direct children, and gives
	 * false when there is no session.
	 */
	public boolean doesFolderInRootExist(Session session, String folderName) {
		if (session == null) {
			return false;
		}
		Folder rootFolder = session.getRootFolder();
		ItemIterable<CmisObject> children = rootFolder.getChildren();
		for (CmisObject ite : children) {
			if (folderName.equals(ite.getName())) {
				return true;
			}
		}
		return false;
	}

	public void setWorkspace(boolean isWorkspace) {
		this.isWorkspace = isWorkspace;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == SettingsActivity.REQUEST_WRITE_STORAGE) {
			// An empty grantResults array, as on a cancelled dialog, is treated as a denial.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// downloadFile runs only after the user grants the write-storage request.
				downloadFile();
				Log.i(TAG, "write into storage permission has been granted by user");
			} else {
				Toast.makeText(getActivity(), getActivity().getResources().getText(R.string.no_permission_storage),
						Toast.LENGTH_LONG).show();
				Log.i(TAG, "write into storage permission has been denied by user");
			}
		}
	}

	/**
	 * Set Title of Actionbar
	 */
	@Override
	public void setActionBarTitle() {
		// Below /workspace the title is the current folder's name, and at /workspace it is the
		// project title.
		if (!curFolder.getPath().equals("/workspace")) {
			((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(curFolder.getName());
		} else {
			((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_project);
		}
	}

}
