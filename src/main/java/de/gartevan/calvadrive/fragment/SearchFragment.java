/*
 * Runs a name search against the CMIS repository and shows the hits. Folders and documents whose
 * cmis:name contains the activity's current search string are queried separately. Objects with the
 * "dssec:deleted" secondary type are dropped, and the rest go into the inherited cmisObjects list,
 * which is bound to either a tile grid or a list. Which one depends on the preference read in
 * onCreateView. Tapping a folder stores its path and switches to the my-files view; tapping a
 * document opens it with OpenFileTask once write-storage permission is granted. The list is
 * rebuilt on creation, on doRefresh and on swipe refresh.
 */
package de.gartevan.calvadrive.fragment;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.gartevan.calvadrive.CalvaActivity;
import de.gartevan.calvadrive.R;
import de.gartevan.calvadrive.SettingsActivity;
import de.gartevan.calvadrive.adapter.CalvaBrowserArrayAdapter;
import de.gartevan.calvadrive.adapter.CalvaTileViewAdapter;
import de.gartevan.calvadrive.tasks.OpenFileTask;
import de.gartevan.calvadrive.utils.CalvaUtils;
import de.gartevan.calvadrive.utils.ThumbnailUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.security.auth.login.LoginException;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.ItemIterable;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.api.SecondaryType;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;

public class SearchFragment extends FileFragment {

	private final static String TAG = SearchFragment.class.getName();

	/**
	 * Shown when there is no session or the filtered search returns nothing.
	 */
	TextView emptyTxtView;
	private ListView listView;
	private GridView gridView;
	/**
	 * Holds the CMIS WHERE clause built for the most recent search.
	 */
	private String searchWhereClause;

	public SearchFragment() {
		// The inherited fragment field is what the click listener uses to reach the activity for
		// permission checks and OpenFileTask.
		fragment = this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = getActivity();
		context = activity.getApplicationContext();
		privatePref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		// The choice made here leaves one of gridView and listView null, so createSearchResultList
		// must branch on the same isGridView flag.
		if (privatePref.getBoolean("pref_key_tile_view", getResources().getBoolean(R.bool.thumbnail_view_default))) {
			isGridView = true;
			rootView = inflater.inflate(R.layout.fragment_search_tileview, container, false);
			gridView = (GridView) rootView.findViewById(R.id.browser_gridview);
		} else {
			isGridView = false;
			rootView = inflater.inflate(R.layout.fragment_search, container, false);
			listView = (ListView) rootView.findViewById(R.id.browser_listview);
		}
		// A login failure is only logged; without a session the search finds nothing.
		try {
			session = CalvaUtils.getCurrentSession(context, activity);
		} catch (LoginException e) {
			Log.e(TAG, "Can not get session", e);
		}
		emptyTxtView = (TextView) rootView.findViewById(R.id.empty_search_folder);
		setHasOptionsMenu(true);
		createSearchResultList();
		return rootView;
	}

	private void createSearchResultList() {
		// Hidden first and shown again below if the session is missing or nothing survives
		// filtering.
		emptyTxtView.setVisibility((View.INVISIBLE));
		if (session == null) {
			emptyTxtView.setVisibility((View.VISIBLE));
			return;
		}
		// %% gives a literal %, so the search text "it's" becomes cmis:name LIKE '%it\'s%', which
		// is a substring match.
		searchWhereClause = String.format("cmis:name LIKE '%%%s%%'", escapeQueryString(((CalvaActivity) getActivity()).getCurrentSearchString()));
		OperationContext operationContext = CalvaUtils.getSearchOperationContext();
		// Asks the server to send cmis:thumbnail renditions with each result for the tile view.
		operationContext.setRenditionFilterString("cmis:thumbnail");
		// Folders and documents are queried separately with the same clause and searchAllVersions
		// false. Adding folders first lists them ahead of documents.
		ItemIterable<CmisObject> allFolders = session.queryObjects(BaseTypeId.CMIS_FOLDER.value(), searchWhereClause, false, operationContext);
		ItemIterable<CmisObject> allDocuments = session.queryObjects(BaseTypeId.CMIS_DOCUMENT.value(), searchWhereClause, false, operationContext);
		List<CmisObject> searchResultList = new ArrayList<CmisObject>();
		searchResultList.addAll(convertIterableToCollection(allFolders));
		searchResultList.addAll(convertIterableToCollection(allDocuments));
		List<CmisObject> filteredList = removeDeletedObjectsFromList(searchResultList);
		// cmisObjects is shared with the adapter, so it is cleared before refilling to keep
		// repeated refreshes from duplicating rows.
		cmisObjects.clear();
		if (isGridView) {
			addToGridViewObjectList(filteredList);
			adapter = new CalvaTileViewAdapter(activity.getApplicationContext(), cmisObjects, thumbnailMap);
			gridView.setAdapter(adapter);
			registerForContextMenu(gridView);
			gridView.setOnItemClickListener(new ListItemClickListener());
		} else {
			addToObjectList(filteredList);
			adapter = new CalvaBrowserArrayAdapter(activity.getApplicationContext(), cmisObjects, session);
			listView.setAdapter(adapter);
			registerForContextMenu(listView);
			listView.setOnItemClickListener(new ListItemClickListener());
		}
		// This checks the filtered list, so a search whose hits are all deleted still shows the
		// empty text.
		if (filteredList.isEmpty()) {
			emptyTxtView.setVisibility((View.VISIBLE));
		}
	}

	/**
	 * Escapes backslashes and single quotes so the search text stays inside the CMIS string literal.
	 */
	private static String escapeQueryString(String searchString) {
		if (searchString == null) {
			return null;
		}
		// Backslashes are doubled before quotes are escaped; in the other order the backslash
		// added before each quote would be doubled too. Example: O'Neil\ becomes O'Neil\\ and then
		// O\'Neil\\.
		return searchString.replace("\\", "\\\\").replace("'", "\\'");
	}

	private List<CmisObject> removeDeletedObjectsFromList(List<CmisObject> searchResultList) {
		// The work is done on a copy, so the loop can remove items without changing the list it
		// iterates; remove takes out the first equal element.
		List<CmisObject> newList = new ArrayList<CmisObject>();
		newList.addAll(searchResultList);
		for (CmisObject object : searchResultList) {
			List<SecondaryType> types = object.getSecondaryTypes();
			if (types != null) {
				for (SecondaryType type : types) {
					if (type.getId().equals("dssec:deleted")) {
						newList.remove(object);
						break;
					}
				}
			}
		}
		return newList;
	}

	private void addToObjectList(List<CmisObject> filteredList) {
		for (CmisObject object : filteredList) {
			cmisObjects.add(object);
		}
	}

	private void addToGridViewObjectList(List<CmisObject> filteredList) {
		// Thumbnails are rebuilt on every search. Only the first 25 documents get one, and folders
		// never do.
		thumbnailMap.clear();
		for (CmisObject object : filteredList) {
			cmisObjects.add(object);
			if (object instanceof Document && thumbnailMap.size() < 25) {
				Drawable thumnail = ThumbnailUtils.generateDrawable(object, context);
				thumbnailMap.put(object.getId(), thumnail);
			}
		}
	}

	private Collection<CmisObject> convertIterableToCollection(ItemIterable<CmisObject> itemIterable) {
		Collection<CmisObject> collection = new ArrayList<CmisObject>();
		// Iterating the ItemIterable walks every page of the query result into memory.
		for (CmisObject object : itemIterable) {
			collection.add(object);
		}
		return collection;
	}

	@Override
	public ArrayAdapter doRefresh(Session session) {
		// Adopts the caller's session, rebuilds the results and returns the newly created adapter.
		this.session = session;
		createSearchResultList();
		return adapter;
	}

	/**
	 * Set Title of Actionbar
	 */
	@Override
	public void setActionBarTitle() {
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_search);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		final SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_browser_listview);
		swipeLayout.setColorSchemeResources(R.color.accent);
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The search is rebuilt synchronously, so the spinner is stopped right after it
				// returns.
				createSearchResultList();
				swipeLayout.setRefreshing(false);
			}
		});
	}

	private class ListItemClickListener implements android.widget.AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parentAdapter, View view, int position, long id) {
			// The position indexes cmisObjects, the same list the adapter displays.
			CmisObject cmisObject = cmisObjects.get(position);
			if (cmisObject instanceof Folder) {
				Folder folder = (Folder) cmisObject;
				curPath = folder.getPath();
				// Saves the folder path under pref_current_path, then switches to the my-files
				// view titled with the folder name.
				privatePref.edit().putString("pref_current_path", curPath).apply();
				((CalvaActivity) getActivity()).displayView(CalvaActivity.FRAGMENT_NUMBER_MYFILES, cmisObject.getName());
			} else {
				Document document = (Document) cmisObject;
				String name = document.getName();
				String tmpFile;
				try {
					// The document's first path is what OpenFileTask receives.
					tmpFile = document.getPaths().get(0);
				} catch (CmisObjectNotFoundException e) {
					// Deleted on the server since the search
					Toast.makeText(context, getString(R.string.file_notfound), Toast.LENGTH_SHORT).show();
					return;
				}
				boolean permission = (ContextCompat.checkSelfPermission(fragment.getActivity(),
						android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
				// When permission is missing, this tap only asks for it and the file is not
				// opened.
				if (!permission) {
					ActivityCompat.requestPermissions(fragment.getActivity(), new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
							SettingsActivity.REQUEST_WRITE_STORAGE);
				} else {
					// Called before the open task starts.
					CalvaUtils.checkCalvaFileSystem();
					new OpenFileTask(fragment.getActivity()).execute(tmpFile, name);
				}
			}
		}

	}

}
