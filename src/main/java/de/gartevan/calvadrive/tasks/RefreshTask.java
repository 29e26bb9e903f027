/*
 * Reloads the file list of the current drawer section from the CMIS server and updates the screen
 * around it. onPreExecute locks the drawer. doInBackground fetches a session if none is held and
 * asks the matching FileFragment for a refreshed adapter. onPostExecute sorts that adapter,
 * switches the browser GUI state, shows any error as a toast, then unlocks the drawer and the
 * window. The adapter and comparator fields carry data from the background step to the UI step,
 * and the returned string is either empty or an error message.
 */
package de.gartevan.calvadrive.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import de.gartevan.calvadrive.CalvaActivity;
import de.gartevan.calvadrive.R;
import de.gartevan.calvadrive.SettingsActivity;
import de.gartevan.calvadrive.fragment.FileFragment;
import de.gartevan.calvadrive.utils.CMISObjectComparator;
import de.gartevan.calvadrive.utils.CalvaUtils;

import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.exceptions.CmisBaseException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisConnectionException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisPermissionDeniedException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

/**
 * Class to get the data (files and folder) from the CMIS server and refresh the GUI (Listviews).
 */
public class RefreshTask extends AsyncTask<String, Void, String>
{
    /**
     * log tag.
     */
    private static final String  TAG = "RefreshTask";
    /**
     * CalvaDrive {@link Session} which should be used.
     */
    private Session              session;
    /**
     * Drawer layout from the main activity.
     */
    private DrawerLayout         mDrawerLayout;
    /**
     * Value to declare if the DrawerLayout is locked or not.
     */
    private boolean              isDrawerLocked;
    /**
     * Current drawer position.
     */
    private int                  currentPos;
    private Context              context;
    /**
     * Stays null until doInBackground fills it from a fragment, together with the comparator;
     * onPostExecute checks it for null before sorting.
     */
    private ArrayAdapter         adapter;
    private CMISObjectComparator sortComparator;
    private AppCompatActivity    activity;
    private SwipeRefreshLayout   swipeLayout;
    private SharedPreferences    privatePref;
    
    public RefreshTask(final Context context, final int currentPos, final AppCompatActivity activity, final SwipeRefreshLayout swipeLayout,
            final DrawerLayout mDrawerLayout, final boolean isDrawerLocked, final SharedPreferences privatePref)
    {
        this.currentPos = currentPos;
        this.activity = activity;
        this.context = context;
        this.swipeLayout = swipeLayout;
        this.mDrawerLayout = mDrawerLayout;
        this.isDrawerLocked = isDrawerLocked;
        this.privatePref = privatePref;
    }
    
    @Override
    protected void onPreExecute()
    {
        // While loading, the drawer is pinned: closed when it was not locked, open when it was
        // locked.
        if (!this.isDrawerLocked)
        {
            this.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            
        }
        else
        {
            this.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
        }
        
    }
    
    @Override
    protected String doInBackground(final String... params)
    {
        String error = "";
        
        try
        {
            // Only positions below 2 are refreshed; any other position skips the fetch, leaving
            // the adapter null and the error empty.
            if (this.currentPos < 2)
            {
                
                // The constructor never sets session, so it is fetched here; a failure is logged
                // and session stays null, which is still passed to doRefresh.
                if (this.session == null)
                {
                    try
                    {
                        this.session = CalvaUtils.getCurrentSession(this.context, this.activity);
                    }
                    catch (final Exception e)
                    {
                        Log.e("TAG", "Can't getCurrentSession", e);
                    }
                    
                }
                
                // The position picks which fragment, found by tag, supplies both the comparator
                // and the refreshed adapter; a position below 2 matching neither constant leaves
                // both null.
                switch (this.currentPos)
                {
                    case CalvaActivity.FRAGMENT_NUMBER_MYFILES:
                        final FileFragment myFilesFragment = (FileFragment) this.activity.getSupportFragmentManager().findFragmentByTag("fragment_myfiles");
                        this.sortComparator = myFilesFragment.getSortComparator();
                        this.adapter = myFilesFragment.doRefresh(this.session);
                        break;
                    case CalvaActivity.FRAGMENT_NUMBER_SHAREDFILES:
                        final FileFragment sharedFilesFragment = (FileFragment) this.activity.getSupportFragmentManager().findFragmentByTag(
                                "fragment_sharedfiles");
                        this.sortComparator = sharedFilesFragment.getSortComparator();
                        this.adapter = sharedFilesFragment.doRefresh(this.session);
                        break;
                    default:
                        break;
                }
            }
        }
        catch (final CmisConnectionException e)
        {
            // Each CMIS failure maps to its own localized message, and the three subclasses are
            // caught before CmisBaseException because Java rejects a subclass catch placed after
            // its superclass.
            error = this.context.getResources().getString(R.string.server_offline);
            Log.e(TAG, e.getMessage());
        }
        catch (final CmisPermissionDeniedException e)
        {
            // A denied permission is read as a changed password: SettingsActivity.resetCalvaDrive
            // runs with false as its third argument, then the password-changed message is
            // returned.
            SettingsActivity.resetCalvaDrive(this.context, this.activity, false);
            error = this.context.getResources().getString(R.string.password_changed);
            Log.e(TAG, e.getMessage());
        }
        catch (final CmisRuntimeException e)
        {
            error = this.context.getResources().getString(R.string.invalid_username_password);
            Log.e(TAG, e.getMessage());
        }
        catch (final CmisBaseException e)
        {
            error = this.context.getResources().getString(R.string.common_exception);
            Log.e(TAG, e.getMessage());
        }
        
        return error;
    }
    
    @Override
    protected void onPostExecute(final String error)
    {
        boolean listIsEmpty = false;
        
        if (this.adapter != null)
        {
            this.adapter.sort(this.sortComparator);
            this.adapter.notifyDataSetChanged();
            // An adapter with 0 items gives listIsEmpty true; with no adapter the flag stays
            // false.
            listIsEmpty = this.adapter.getCount() < 1 ? true : false;
        }
        
        // The three GUI calls differ only in the third and fourth arguments: a "nosession" error
        // passes true and false, any other error passes false and the empty flag and adds a toast,
        // and success passes true and the empty flag.
        if (error.equalsIgnoreCase("nosession"))
        {
            CalvaUtils.toggleCalvaBrowserGUI(this.activity.getWindow().getDecorView(), false, true, false, this.privatePref);
        }
        else if (!error.isEmpty())
        {
            CalvaUtils.toggleCalvaBrowserGUI(this.activity.getWindow().getDecorView(), false, false, listIsEmpty, this.privatePref);
            Toast.makeText(this.context, error, Toast.LENGTH_SHORT).show();
            
        }
        else
        {
            CalvaUtils.toggleCalvaBrowserGUI(this.activity.getWindow().getDecorView(), false, true, listIsEmpty, this.privatePref);
        }
        
        // Undoes the lock set in onPreExecute on every path, including errors.
        this.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        
        // Clears FLAG_NOT_TOUCHABLE so the window accepts touches again, and stops the swipe
        // refresh spinner.
        this.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        this.swipeLayout.setRefreshing(false);
        
    }
    
}
