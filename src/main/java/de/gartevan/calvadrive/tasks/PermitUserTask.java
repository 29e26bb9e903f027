/*
 * Grants a user an access entry on a repository object in the background and reports the outcome
 * in a toast. The constructor stores the object, user id, permission string and session.
 * doInBackground passes them to CalvaUtils.addAcl only when the device is online, and
 * onPostExecute shows a success or a failure message.
 */
package de.gartevan.calvadrive.tasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import de.gartevan.calvadrive.R;
import de.gartevan.calvadrive.utils.CalvaUtils;

import javax.security.auth.login.LoginException;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Session;

public class PermitUserTask extends AsyncTask<Void, Void, Boolean>
{
    /**
     * This value implies the success of granting the permission.
     */
    private boolean   success;
    /**
     * Application context.
     */
    private Context   context;
    /**
     * Calling activity.
     */
    private Activity  activity;
    private String    userid;
    
    private CmisObject tabbedObject;
    
    private String acl;
    
    private Session session;
    
    public PermitUserTask(final Activity activity, final String userid, final CmisObject tabbedObject, final String acl, final Session session)
    {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.userid = userid;
        this.tabbedObject = tabbedObject;
        this.acl = acl;
        this.session = session;
        
    }
    
    @Override
    protected Boolean doInBackground(final Void... params)
    {
        
        if (CalvaUtils.isOnline(this.context))
        {
            // Success is preset to true once online, so a null user id returns true without
            // calling addAcl; offline, the field keeps its default false.
            this.success = true;
            if (this.userid != null)
            {
                try
                {
                    CalvaUtils.addAcl(this.tabbedObject, this.userid, this.acl, this.session, this.activity);
                }
                catch (final LoginException e)
                {
                    // Login failures and any unchecked exception from addAcl are logged and turn
                    // the result into false instead of ending the background thread.
                    Log.e(this.getClass().getSimpleName(), e.getMessage(), e);
                    this.success = false;
                }
                catch (final RuntimeException r)
                {
                    Log.e(this.getClass().getSimpleName(), r.getMessage(), r);
                    this.success = false;
                }
            }
        }
        
        return this.success;
        
    }
    
    @Override
    protected void onPostExecute(final Boolean success)
    {
        // doInBackground returns a boxed primitive, so this unboxing never meets null.
        if (success)
        {
            Toast.makeText(this.context, this.context.getResources().getString(R.string.permitusertask_user_permitted), Toast.LENGTH_SHORT).show();
        }
        else
        {
            Toast.makeText(this.context, this.context.getResources().getString(R.string.permitusertask_user_not_permitted), Toast.LENGTH_SHORT).show();
            Log.e(PermitUserTask.class.getSimpleName(), "permission could not be given");
        }
    }
}
