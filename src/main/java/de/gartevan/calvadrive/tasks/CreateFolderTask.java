/*
 * Creates a folder under the current CMIS folder after checking that the name is free at the given
 * path, behind a progress dialog that the user can't dismiss. The constructor resolves the session
 * and builds the dialog. doInBackground checks the name, creates the folder and returns the
 * message to show. onPostExecute dismisses the dialog, runs the passed InitViewTask and toasts
 * that message. Permission and connection failures during the check become messages, and a
 * permission failure also resets the app through SettingsActivity.
 */
package de.gartevan.calvadrive.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import de.gartevan.calvadrive.R;
import de.gartevan.calvadrive.SettingsActivity;
import de.gartevan.calvadrive.utils.CalvaUtils;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.LoginException;

import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.exceptions.CmisConnectionException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisPermissionDeniedException;

/**
 * This task creates a new folder.
 *
 */
public class CreateFolderTask extends AsyncTask<String, String, String> {
    private static final String TAG = CreateFolderTask.class.getName();
    private final ProgressDialog progressDialog;
    /**
     * Executed from onPostExecute with the current folder's path plus the constructor's name;
     * since an AsyncTask runs at most once, each CreateFolderTask needs its own.
     */
    private InitViewTask init;
    private Context context;
    private Folder curFolder;
    private Session session;
    /**
     * Read only in onPostExecute, to build the path given to init; the folder that is actually
     * checked and created is named by params[0].
     */
    private String name;
    private AppCompatActivity activity;

    /**
     * Resolves the session once, on the thread that creates the task. A LoginException is only
     * logged, and the task is still built; it then creates nothing.
     */
    public CreateFolderTask(AppCompatActivity activity, Folder curFolder, InitViewTask init, String name) {
        super();
        this.activity = activity;
        this.context = this.activity.getApplicationContext();
        this.curFolder = curFolder;
        this.init = init;
        this.name = name;
        try {
            session = CalvaUtils.getCurrentSession(this.context, this.activity);
        } catch (LoginException e) {
            Log.e(TAG, "Can not get session", e);
        }
        // Neither back nor an outside touch cancels the dialog, so it stays until onPostExecute
        // dismisses it.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(this.context.getResources().getString(R.string.createfoldertask_folder_being_created));
        progressDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog.show();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected String doInBackground(String... params) {

        // params[0] is the new name and params[1] the parent path; fewer than two entries throws
        // ArrayIndexOutOfBoundsException before any server call.
        String name = params[0];
        boolean folderNameExists = false;
        String resultmsg = "";
        String path = params[1];
        if (session == null) {
            // The login failed when the task was built.
            return context.getResources().getString(R.string.invalid_username_password);
        }

        try {
            // With path "/home/u" and name "Docs" this looks up "/home/u/Docs". A found object
            // marks the name as taken, while CmisObjectNotFoundException leaves resultmsg empty so
            // creation goes ahead.
            if (session.getObjectByPath(path + "/" + name) != null) {
                folderNameExists = true;
                resultmsg = context.getResources().getString(R.string.name_exists_already);
            }
        } catch (CmisObjectNotFoundException e) {
            Log.i(TAG, "Name does not exist already.");
        } catch (CmisPermissionDeniedException e) {
            // A permission refusal is read as a changed password: the app is reset through
            // SettingsActivity and the message says so.
            SettingsActivity.resetCalvaDrive(this.context, this.activity, false);
            resultmsg = context.getResources().getString(R.string.password_changed);
        } catch (CmisConnectionException e) {
            resultmsg = context.getResources().getString(R.string.connection_exception);
        }
        // After a failed check nothing is created, and its message is shown.
        if (!folderNameExists && resultmsg.isEmpty()) {
            // create a map of (typically server specific) properties
            Map<String, Object> properties = new HashMap<String, Object>();
            // The object type and base type ids make the server create a plain CMIS folder named
            // by params[0].
            properties.put(PropertyIds.OBJECT_TYPE_ID, "cmis:folder");
            properties.put(PropertyIds.BASE_TYPE_ID, BaseTypeId.CMIS_FOLDER);
            properties.put(PropertyIds.DESCRIPTION, context.getResources().getString(R.string.created_by_app));
            properties.put(PropertyIds.NAME, name);

            // create the folder
            this.curFolder.createFolder(properties);

            // After a creation the success text is what is shown.
            resultmsg = context.getResources().getString(R.string.folder) + " " + name +
                    context.getResources().getString(R.string.createfoldertask_has_been_created);

        }
        return resultmsg;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (null != progressDialog) {
            progressDialog.dismiss();
        }
        // A non-empty result, whether success or failure text, both starts init on the current
        // folder's path plus the field name and is shown as a toast.
        if (!result.isEmpty()) {
            init.execute(curFolder.getPath() + "/" + name);
            Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
        }
    }
}
