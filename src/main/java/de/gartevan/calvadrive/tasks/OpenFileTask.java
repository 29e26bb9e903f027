/*
 * Opens a repository document in another app from a background thread while a progress dialog
 * covers the screen. The constructor builds the dialog and onPreExecute shows it. doInBackground
 * looks the object up by the path given as the first parameter and hands its content stream to
 * CalvaUtils.openFile. onPostExecute dismisses the dialog. doInBackground returns either an empty
 * string or a localized message, and only a non-empty message is shown as a toast.
 */
package de.gartevan.calvadrive.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import de.gartevan.calvadrive.R;
import de.gartevan.calvadrive.utils.CalvaUtils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;

public class OpenFileTask extends AsyncTask<String, String, String>
{

    /**
     * {@link ProgressDialog} for long running task.
     */
    private final ProgressDialog progressDialog;
    /**
     * Context of the application.
     */
    private Context              context;
    /**
     * {@link Activity} which called {@link OpenFileTask}.
     */
    private Activity             activity;

    /**
     * Constructor creates a {@link ProgressDialog}, sets it not cancelable and a message which should be shown.
     * 
     * @param activity
     *            calling {@link Activity}
     */
    public OpenFileTask(final Activity activity)
    {
        this.activity = activity;
        // Resources and toasts use the application context, while the dialog below is built on the
        // activity itself so it can be shown as a window.
        this.context = activity.getApplicationContext();
        this.progressDialog = new ProgressDialog(activity);
        // Neither the back key nor a touch outside closes the dialog, so it stays up until
        // onPostExecute dismisses it.
        this.progressDialog.setCancelable(false);
        final String message = this.context.getResources().getString(R.string.openfiletask_opening_file);
        this.progressDialog.setMessage(message);
        this.progressDialog.setCanceledOnTouchOutside(false);
        
    }
    
    @Override
    protected void onPreExecute()
    {
        this.progressDialog.show();
    }
    
    @Override
    protected String doInBackground(final String... params)
    {
        // Only the first parameter is read, and it goes to getObjectByPath, so callers pass a
        // repository path rather than an object id.
        final String fileID = params[0];
        // Stays empty on success and when no session can be obtained, so neither case produces a
        // toast.
        String returnStatement = "";
        
        Session session = null;
        try
        {
            // Any failure here is only logged and leaves session null, which the branch below
            // turns into a silent empty return.
            session = CalvaUtils.getCurrentSession(this.context, this.activity);
        }
        catch (final Exception e)
        {
            Log.e("TAG", "Can not get session", e);
        }
        try
        {
            if (session != null)
            {
                final CmisObject object = session.getObjectByPath(fileID);
                // Send the document to another app
                if ("cmis:document".equals(object.getType().getId()) || "cmis:unversioned-document".equals(object.getType().getId()))
                {
                    final Document doc = (Document) object;
                    final InputStream is = doc.getContentStream().getStream();
                    // The available() value is only logged, and this call can throw the
                    // IOException handled below.
                    Log.i(OpenFileTask.class.getSimpleName(), String.valueOf(is.available()));
                    
                    // A false result from openFile is reported as no application being available
                    // to open the file.
                    final boolean success = CalvaUtils.openFile(is, this.activity, doc);
                    
                    if (!success)
                    {
                        returnStatement = this.context.getResources().getString(R.string.no_application);
                    }
                }
                else
                {
                    returnStatement = this.context.getResources().getString(R.string.item_can_not_be_opened);
                }
                
            }
            else
            {
                Log.i(OpenFileTask.class.getSimpleName(), "Current Session is null");
            }
        }
        catch (final CmisObjectNotFoundException e)
        {
            // Raised when no object exists at the given path on the server.
            returnStatement = this.context.getResources().getString(R.string.file_notfound);
        }
        catch (final IOException e)
        {
            Log.e(OpenFileTask.class.getSimpleName(), e.getMessage());
            returnStatement = this.context.getResources().getString(R.string.item_can_not_be_opened);
        }
        
        return returnStatement;
    }
    
    @Override
    protected void onPostExecute(final String result)
    {
        if (this.progressDialog != null)
        {
            this.progressDialog.dismiss();
        }
        
        if (!result.isEmpty())
        {
            Toast.makeText(this.context, result, Toast.LENGTH_SHORT).show();
        }
        
    }
    
    @Override
    protected void onCancelled()
    {
        
    }
}
