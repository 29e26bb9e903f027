/*
 * Uploads a local file into a given CMIS folder from a background thread while a non-cancelable
 * progress dialog is shown. doInBackground takes the source path and the target name and reads the
 * whole file into memory. It wraps the bytes as a content stream with document properties, picks a
 * versioning state from the session's document type, and calls createDocument on the folder passed
 * to the constructor. The returned string is either an uploaded message naming the new document or
 * a failure message, and onPostExecute shows it as a toast.
 */
package de.gartevan.calvadrive.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import de.gartevan.calvadrive.R;
import de.gartevan.calvadrive.authentication.AccountUtils;
import de.gartevan.calvadrive.utils.CalvaDriveConstant;
import de.gartevan.calvadrive.utils.CalvaUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.LoginException;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.DocumentType;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.exceptions.CmisBaseException;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ContentStreamImpl;

public class UploadFileTask extends AsyncTask<String, String, String>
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
     * Target folder for createDocument; a null folder makes every upload report failure.
     */
    private Folder               curFolder;
    private Activity             activity;
    
    /**
     * Constructor creates a {@link ProgressDialog}, sets it not cancelable and a message which should be shown.
     * 
     * @param activity
     *            calling {@link Activity}
     */
    public UploadFileTask(final Activity activity, final Folder curFolder)
    {
        this.context = activity.getApplicationContext();
        this.curFolder = curFolder;
        this.activity = activity;
        this.progressDialog = new ProgressDialog(activity);
        this.progressDialog.setCancelable(false);
        
        final String message = this.context.getResources().getString(R.string.uploadfiletask_file_being_uploaded);
        this.progressDialog.setMessage(message);
        this.progressDialog.setCanceledOnTouchOutside(false);
        
        
    }
    
    @Override
    protected void onPreExecute()
    {
        // Shown on the UI thread before doInBackground starts, so it stays up for the whole read
        // and upload.
        this.progressDialog.show();
    }
    
    @Override
    protected String doInBackground(final String... params)
    {
        
        // params[0] is the local path, possibly prefixed with "/file:", and params[1] becomes both
        // the cmis:name and the content stream's file name.
        final String sourcePath = params[0];
        final String fileNameWithExt = params[1];
        final Folder folder = this.curFolder;
        final Map<String, Object> properties = new HashMap<String, Object>();
        properties.put(PropertyIds.OBJECT_TYPE_ID, "cmis:document");
        properties.put(PropertyIds.NAME, fileNameWithExt);
        properties.put(PropertyIds.DESCRIPTION, this.context.getResources().getString(R.string.created_by_app));
        // The description is a localized string, and the creator is the name of the account that
        // AccountUtils reports as current.
        properties.put(PropertyIds.CREATED_BY, AccountUtils.getCurrentAccount(this.context).name);
        
        ByteArrayInputStream in = null;
        File sourceFile = null;
        String createdFile = "";
        ContentStreamImpl contentStream;
        
        String sourcePathWithoutScheme = null;
        // Strip the file scheme prefix
        if (sourcePath.contains("/file:"))
        {
            // Drops the first six characters, the length of "/file:": "/file:/sdcard/a.pdf"
            // becomes "/sdcard/a.pdf".
            sourcePathWithoutScheme = sourcePath.substring(6);
        }
        else
        {
            sourcePathWithoutScheme = sourcePath;
        }
        
        sourceFile = new File(sourcePathWithoutScheme);
        // The whole file is held in memory, and its byte count becomes the declared stream length:
        // a 2048-byte file gives a length of 2048.
        final byte[] buffer = CalvaUtils.readContentIntoByteArray(sourceFile);
        in = new ByteArrayInputStream(buffer);
        // The MIME type is derived from the stripped path, so the "/file:" prefix plays no part in
        // it.
        contentStream = new ContentStreamImpl(fileNameWithExt, BigInteger.valueOf(buffer.length), CalvaUtils.getMimeType(sourcePathWithoutScheme), in);
        
        Session session;
        // Defaults to NONE and becomes MAJOR only when the repository reports its base document
        // type as versionable; a null isVersionable counts as not versionable.
        VersioningState versioningState = VersioningState.NONE;
        
        try
        {
            session = CalvaUtils.getCurrentSession(this.context, this.activity);
            final DocumentType rootDoc = (DocumentType) session.getTypeDefinition(BaseTypeId.CMIS_DOCUMENT.value());
            final Boolean isVersionable = rootDoc.isVersionable();
            if (Boolean.TRUE.equals(isVersionable))
            {
                versioningState = VersioningState.MAJOR;
            }
            
        }
        catch (final LoginException e)
        {
            // A login failure, null pointer or server error here is only logged. The upload goes
            // ahead with NONE versioning, because createDocument is called on the folder, not on
            // this session.
            Log.e(this.getClass().getSimpleName(), e.getMessage());
        }
        catch (final NullPointerException s)
        {
            Log.e(this.getClass().getSimpleName(), s.getMessage());
        }
        catch (final CmisBaseException e)
        {
            Log.e(this.getClass().getSimpleName(), e.getMessage());
        }
        
        // A null folder or a source that can't be read skips the server call and reports the
        // upload as failed, as does a server that refuses the document (a taken name, a lost
        // connection).
        if (folder != null && sourceFile.canRead())
        {
            try
            {
                // Create file
                final Document createdDoc = folder.createDocument(properties, contentStream, versioningState);
                if (createdDoc != null)
                {
                    // The success message embeds the created document's name as the server returns
                    // it.
                    createdFile = this.context.getResources().getString(R.string.uploadfiletask_file_uploaded, createdDoc.getName());
                }
                else
                {
                    createdFile = this.context.getResources().getString(R.string.upload_failed);
                }
            }
            catch (final CmisBaseException e)
            {
                Log.e(this.getClass().getSimpleName(), e.getMessage());
                createdFile = this.context.getResources().getString(R.string.upload_failed);
            }
        }
        else
        {
            createdFile = this.context.getResources().getString(R.string.upload_failed);
        }
        
        // A source whose path contains the CalvaDriveConstant.CALVA_DATA_TMP string is deleted
        // after the attempt, whether the upload succeeded or failed.
        if (sourcePathWithoutScheme.contains(CalvaDriveConstant.CALVA_DATA_TMP))
        {
            sourceFile.delete();
        }
        
        return createdFile;
        
    }
    
    @Override
    protected void onPostExecute(final String result)
    {
        // The result is never empty here, since every path through doInBackground sets a message,
        // so a toast always follows the dismissal.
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
