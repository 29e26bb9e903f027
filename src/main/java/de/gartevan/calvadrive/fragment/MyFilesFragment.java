package de.gartevan.calvadrive.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import de.gartevan.calvadrive.CalvaActivity;
import de.gartevan.calvadrive.R;
import de.gartevan.calvadrive.SettingsActivity;
import de.gartevan.calvadrive.adapter.CalvaBrowserArrayAdapter;
import de.gartevan.calvadrive.adapter.CalvaTileViewAdapter;
import de.gartevan.calvadrive.authentication.AccountUtils;
import de.gartevan.calvadrive.tasks.InitViewTask;
import de.gartevan.calvadrive.tasks.UploadFileTask;
import de.gartevan.calvadrive.utils.CalvaUtils;
import de.gartevan.calvadrive.utils.ThumbnailUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.login.LoginException;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.ItemIterable;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.commons.lang3.StringUtils;

/**
 * Browses the user's CMIS folders and uploads files shared from other apps into the current
 * folder.
 */
public class MyFilesFragment extends FileFragment {

    private void receiveImageFromApps(final Intent intent) {
        if (intent != null) {
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            File img = new File(getRealPathFromURI(uri));
            // A shared path inside this app's private data directory is never uploaded.
            if (isInAppDataDir(img)) {
                Log.w(MyFilesFragment.class.getSimpleName(), "Shared file is not uploaded: " + img.getName());
                return;
            }
            new UploadFileTask(this.getActivity(), curFolder).execute(img.getAbsolutePath(), img.getName());
        }
    }

    /**
     * Checks whether a file lies inside the private data directory of this app.
     *
     * @param file the file to check
     * @return true if the file is inside the app data directory or cannot be resolved
     */
    private boolean isInAppDataDir(final File file) {
        try {
            // Canonical paths resolve symlinks and "..", so "<dataDir>/files/../shared_prefs/x" is
            // still caught.
            String dataDir = new File(getActivity().getApplicationInfo().dataDir).getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // Appending the separator stops prefix matches on sibling folders: dataDir
            // "/data/user/0/app" matches "/data/user/0/app/files/x" but not "/data/user/0/app2/x".
            return filePath.equals(dataDir) || filePath.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as inside, so it is not uploaded.
            return true;
        }
    }

    private void receiveImagesFromApps(final Intent intent) {
        if (intent != null) {
            ArrayList<Uri> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

            for (int i = 0; i < list.size(); i++) {
                File img = new File(getRealPathFromURI(list.get(i)));
                if (isInAppDataDir(img)) {
                    Log.w(MyFilesFragment.class.getSimpleName(), "Shared file is not uploaded: " + img.getName());
                    continue;
                }
                // One upload task per shared file, all into the same current folder.
                new UploadFileTask(this.getActivity(), curFolder).execute(img.getAbsolutePath(), img.getName());
            }
        }
    }


    @Override
    public void onResume() {
        // delete all temp photo files except one (used for camera take photo feature)
        CalvaUtils.cleanUpTmp("foto_");

        // initial loading animation
        SwipeRefreshLayout swipe = rootView.findViewById(R.id.swipe_refresh_browser_listview);
        if (swipe != null) {
            swipe.setRefreshing(true);
        }

        privatePref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // Resumes at the last visited path; the configured my-files path is used when none is
        // stored.
        String startPath = privatePref.getString("pref_current_path", b.getString("cmis_myfilespath"));

        if (!CalvaUtils.isOnline(context)) {
            // Offline, the browser controls are switched off and nothing is loaded.
            CalvaUtils.toggleCalvaBrowserGUI(getActivity().getWindow().getDecorView(), false, false, false, privatePref);
        } else {

            //handle intent of external apps
            Intent intent = this.getActivity().getIntent();
            String action = intent.getAction();
            String type = intent.getType();
            // The "used" extra marks a share intent as handled, so later resumes with the same
            // intent do not upload the files again.
            if (!(intent.getExtras().getBoolean("used"))) {

                if (Intent.ACTION_SEND.equals(action) && type != null) {
                    // Shared uploads always start browsing from /home instead of the stored path.
                    startPath = "/home";
                    // A start with no current folder shares into the user's home.
                    if (curFolder == null) {
                        setCurFolder((Folder) session.getObjectByPath(b.getString("cmis_myfilespath")));
                    }
                    receiveImageFromApps(intent); // Handle single image being sent
                    intent.putExtra("used", true);
                }
                if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
                    startPath = "/home";
                    if (curFolder == null) {
                        setCurFolder((Folder) session.getObjectByPath(b.getString("cmis_myfilespath")));
                    }
                    receiveImagesFromApps(intent); // Handle multiple images being sent
                    intent.putExtra("used", true);
                }
            }
            CalvaUtils.toggleCalvaBrowserGUI(getActivity().getWindow().getDecorView(), true, true, false, privatePref);

            new InitViewTask(this, this.context, cmisObjects, curFolder, adapter, view, rootView, privatePref).execute(startPath);

        }
        super.onResume();
    }

    /**
     * Get real path of an image.
     *
     * @param contentUri The source of the image.
     * @return path of the image
     */
    private String getRealPathFromURI(Uri contentUri) {
        String path = null;
        Cursor cursor = getActivity().getContentResolver().query(contentUri, null, null, null, null);
        // Without a cursor, its data column or a row, the URI's own path is used as the file path.
        if (cursor == null) {
            path = contentUri.getPath();
        } else {
            try {
                int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                path = cursor.moveToFirst() && index >= 0 ? cursor.getString(index) : contentUri.getPath();
            } finally {
                cursor.close();
            }
        }
        return path;
    }

    // change to parent fragment
    public void goBack() {

        //if current folder is null, try to get the session and start from root
        if (curFolder == null && session == null) {
            try {
                session = CalvaUtils.getCurrentSession(context, activity);
            } catch (LoginException e) {
                Log.e(MyFilesFragment.class.getSimpleName(), "Can not get session", e);
            }
        }
        // if current folder isn't null, create or switch fragment
        if (curFolder != null) {
            Folder parent = curFolder.getParents().get(0);
            String parentPath = parent.getPath();
            int numberMatchesOf = StringUtils.countMatches(parentPath, "/");
            // /home is the top level; the activity decides whether to leave the app.
            if (parentPath.equalsIgnoreCase("/home")) {
                // last possible fragment, close app otherwise
                ((CalvaActivity) getActivity()).goBack(context);
            } else if (parentPath.startsWith("/home/" + session.getSessionParameters().get("org.apache.chemistry.opencmis.user"))) {
                // Inside the user's own home tree, the plain parent folder is shown.
                changeToParentView(parent, parentPath);
            } else {
                // switch to mapped repo
                if (numberMatchesOf == 3) {
                    Folder parentLinkingFolder = CalvaUtils.getParentLinkingFolder();
                    changeToParentView(parentLinkingFolder, parentLinkingFolder.getPath());
                } else {
                    //change to parent view
                    changeToParentView(parent, parentPath);
                }
            }
        } else {
            // exit app if current path is the root (= last possible fragment)
            System.exit(1);
        }
    }

    /**
     * Change to parent view of the current view.
     *
     * @param parent     new parent object
     * @param parentPath parent path
     */
    private void changeToParentView(final Folder parent, final String parentPath) {
        // The path is stored before loading, so the reload and later resumes start from the
        // parent.
        CalvaUtils.toggleCalvaBrowserGUI(getActivity().getWindow().getDecorView(), true, true, false, privatePref);
        // update path
        privatePref.edit().putString("pref_current_path", parentPath).apply();
        // fill the pref's with the right values
        checkCloud("ds:linkingFolder".equals(parent.getType().getId()));

        // load view with new pref's
        new InitViewTask(this, this.context, cmisObjects, curFolder, adapter, view, rootView,
                privatePref).execute(parentPath);

        // notify attached adapter, because new data has been loaded from cmis server
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /*
     * Refreshes the list in oder to show new files
     */
    @Override
    public ArrayAdapter doRefresh(final Session session) {
        this.session = session;
        // Without a current folder, the view is rebuilt from the stored path, or from the
        // configured path when none is stored.
        if (this.curFolder == null) {
            // reset current folder to actual
            String currentPath = privatePref.getString("pref_current_path", "");
            if (currentPath.isEmpty()) {
                currentPath = b.getString("cmis_myfilespath");
            }
            // reinit with new startup pref's
            new InitViewTask(this, this.context, cmisObjects, curFolder, adapter, view, rootView,
                    privatePref).execute(currentPath, "");
        } else {
            OperationContext oc;
            // The tile view needs its own operation context, separate from the list view's.
            if (isGridView) {
                oc = CalvaUtils.getTileViewOperationContext();
            } else {
                oc = CalvaUtils.getDefaultOperationContext();
            }

            ItemIterable<CmisObject> children = this.curFolder.getChildren(oc);

            final List<CmisObject> fetched = new ArrayList<>();
            if (isGridView) {
                addToGridViewObjectList(children, fetched);
            } else {
                addToObjectList(children, fetched);
            }
            refill(fetched);

            // An existing adapter is reused; it already wraps cmisObjects, which was refilled in
            // place above.
            if (adapter == null) {
                if (isGridView) {
                    adapter = new CalvaTileViewAdapter(this.context, cmisObjects, thumbnailMap);
                } else {
                    adapter = new CalvaBrowserArrayAdapter(this.context, cmisObjects, this.session);
                }
            }
        }
        return adapter;
    }

    private void addToObjectList(ItemIterable<CmisObject> children, List<CmisObject> list) {
        for (CmisObject cmisObject : children) {
            list.add(cmisObject);
        }
    }

    private void addToGridViewObjectList(ItemIterable<CmisObject> children, List<CmisObject> list) {
        // Thumbnails are rebuilt on each refresh, so entries for removed objects do not linger.
        thumbnailMap.clear();
        for (CmisObject cmisObject : children) {
            list.add(cmisObject);
            if (cmisObject instanceof Document) {
                // Only the first 25 documents get a thumbnail: with 30 documents, 25 drawables are
                // made and the last 5 get none. Folders do not count.
                if (thumbnailMap.size() < 25) {
                    Drawable drawable = ThumbnailUtils.generateDrawable(cmisObject, context);
                    thumbnailMap.put(cmisObject.getId(), drawable);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(
            final int requestCode,
            @NonNull final String[] permissions,
            @NonNull final int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Code 2 is the camera permission request; the photo path is kept for when the camera
            // returns.
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, yay!
                    mCurrentPhotoPath = CalvaUtils.dispatchTakePictureIntent(
                            (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_browser_listview),
                            this.getActivity()
                            , this);
                    Log.i("Permission", "camera permission has been granted");
                } else {
                    // permission denied, boo! Disable the
                    // functionality that depends on this permission.
                    Toast.makeText(this.getActivity(), this.getActivity().getResources().getText(R.string.no_permission_camera),
                            Toast.LENGTH_LONG).show();
                    Log.i("Permission", "camera permission has been denied");
                }
                break;
            }
            // Code 112 is the storage permission request; the pending download runs only after it
            // is granted.
            case SettingsActivity.REQUEST_WRITE_STORAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, yay!
                    this.downloadFile();
                    Log.i("Permission", "storage permission has been granted");
                } else {
                    // permission denied, boo! Disable the
                    // functionality that depends on this permission.
                    Toast.makeText(this.getActivity(), this.getActivity().getResources().getText(R.string.no_permission_storage),
                            Toast.LENGTH_LONG).show();
                    Log.i("Permission", "storage permission has been denied");
                }
                break;
            }
        }
    }

    @Override
    public void setActionBarTitle() {
        final AppCompatActivity activity = (AppCompatActivity) this.getActivity();
        String userName = AccountUtils.getCurrentAccount(context).name;
        // The home title is shown only at "/home/<account name>"; any other folder shows its own
        // name.
        if (!curFolder.getPath().equals("/home/" + userName))
            activity.getSupportActionBar().setTitle(curFolder.getName());
        else
            activity.getSupportActionBar().setTitle(R.string.title_home);
    }
}
