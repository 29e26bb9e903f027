/*
 * Downloads one CMIS document from a source path to a local path, first checking its size against
 * the free external storage read when the task was built. A progress dialog that can't be
 * cancelled shows while the task runs. Its neutral button posts an ongoing, indeterminate
 * notification, tagged with the file name, that reopens CalvaActivity. doInBackground returns the
 * file name on success and an empty string on any failure. onPostExecute turns that result,
 * together with the enoughstorage flag, into a completed notification and a toast, or into a
 * failure toast.
 */
package de.gartevan.calvadrive.tasks;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import de.gartevan.calvadrive.CalvaActivity;
import de.gartevan.calvadrive.R;
import de.gartevan.calvadrive.authentication.AccountUtils;
import de.gartevan.calvadrive.utils.CalvaUtils;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.util.FileUtils;

/**
 * This task downloads a file and reports the result in a notification or a toast.
 *
 */
public class DownloadFileTask extends AsyncTask<String, String, String> {

    private Activity activity;
    private Context context;
    private String listItemName;
    private String destinationPath;
    private final ProgressDialog progressDialog;
    /**
     * Both are set only by the send-to-background button; onPostExecute updates a notification
     * only when both are non-null.
     */
    private NotificationManager mNotifyMgr;
    private NotificationCompat.Builder mBuilder;
    /**
     * Reset to true at the start of doInBackground and cleared only when the document is larger
     * than the free space, so only then is an empty result reported as a storage problem.
     */
    private boolean enoughstorage;
    /**
     * Free external storage in MiB, taken once in the constructor; space used between construction
     * and the download is not seen.
     */
    private double storage;

    public DownloadFileTask(Activity activity, String listItemName) {
        super();
        this.activity = activity;
        this.context = this.activity.getApplicationContext();
        this.listItemName = listItemName;
        this.storage = getFreeStorage();
        progressDialog = new ProgressDialog(this.activity);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(this.listItemName + " " + this.context.getResources().
                getString(R.string.downloadfiletask_is_being_downloaded));
        progressDialog.setCanceledOnTouchOutside(false);
        // Pressing this button also closes the dialog, as AlertDialog buttons do, so the download
        // goes on with only the notification below in view.
        progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, this.context.getResources().getString(R.string.downloadfiletask_send_to_background),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // Sets an icon on the left side of the notification
                        mBuilder = new NotificationCompat.Builder(DownloadFileTask.this.activity);
                        mBuilder.setSmallIcon(R.drawable.ic_download);

                        // Sets the initial title for the notification
                        mBuilder.setContentTitle(context.getResources().getString(R.string.downloadfiletask_downloading));

                        // Sets an initial text for the notification
                        mBuilder.setContentText(DownloadFileTask.this.listItemName + " " + context.getResources().
                                getString(R.string.downloadfiletask_is_being_downloaded));

                        // Ongoing stops the user from swiping the notification away while the
                        // download runs; onPostExecute cancels it.
                        mBuilder.setOngoing(true);

                        // Add Intent to show the progress of the download.
                        Intent notificationIntent = new Intent(DownloadFileTask.this.activity,
                                CalvaActivity.class);
                        notificationIntent.putExtra("DOWNLOAD_NOTIF", true);
                        notificationIntent.putExtra("cmis_myfilespath", "/home/" + AccountUtils.getCurrentAccount(context).name);
                        notificationIntent.putExtra("cmis_sharedfilespath", "/workspace");
                        notificationIntent.setAction(Intent.ACTION_MAIN);
                        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_NO_HISTORY);

                        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending
                        // intent for CalvaActivity, so the newest extras are the ones delivered.
                        PendingIntent contentIntent = PendingIntent.getActivity(DownloadFileTask.this.activity,
                                0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                        mBuilder.setContentIntent(contentIntent);

                        mBuilder.setProgress(0, 0, true);
                        mBuilder.setAutoCancel(true);
                        mNotifyMgr =
                                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        // Builds the notification and issues it.
                        mNotifyMgr.notify(listItemName, 0, mBuilder.build());
                    }
                });
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog.show();
    }

    @Override
    protected String doInBackground(String... params) {
        String name = "";
        String sourcePath = params[0];
        destinationPath = params[1];
        enoughstorage = true;
        try {
            name = listItemName;
            // Sizes compare in MiB. With 3906 MiB free, a 5.0 MiB document is downloaded, while a
            // 4000 MiB one clears enoughstorage and returns empty. The session is resolved once
            // for the size check and again for the download.
            if (sizeOfStreamDocument(sourcePath, CalvaUtils.getCurrentSession(context, activity)) <= storage) {
                FileUtils.download(sourcePath, destinationPath, CalvaUtils.getCurrentSession(context, activity));
            } else {
                enoughstorage = false;
                name = "";
            }
        } catch (Exception e) {
            Log.e("space problem", e.getMessage(), e.getCause());
            name = "";
        }
        return name;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (null != progressDialog) {
            progressDialog.dismiss();
        }
        if (null != mBuilder && null != mNotifyMgr) {
            // Removes the notification
            mNotifyMgr.cancel(listItemName, 0);
            // Replaces the notification content with the completed status, if the download
            // succeeded
            if (!result.isEmpty()) {
                // result equals listItemName here, so the new notification reuses the tag just
                // cancelled. It is no longer ongoing, and the auto-cancel set by the button makes
                // a tap remove it.
                mBuilder.setContentTitle(context.getResources().getString(R.string.downloadfiletask_download_completed));
                mBuilder.setContentText(result + " " +
                        context.getResources().getString(R.string.downloadfiletask_downloaded));
                mBuilder.setProgress(0,0,false);
                mBuilder.setOngoing(false);
                mNotifyMgr.notify(result, 0, mBuilder.build());
            }
        }
        if (!result.isEmpty()) {
            Toast.makeText(context,
                    result + " " + context.getResources().getString(R.string.downloadfiletask_downloaded),
                    Toast.LENGTH_SHORT).show();
        } else {
            // An empty result means either too little space or another failure; enoughstorage
            // tells the two apart.
            if (!enoughstorage) {
                Toast.makeText(context,
                        context.getResources().getString(R.string.downloadfiletask_not_enough_diskspace), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context,
                        context.getResources().getString(R.string.downloadfiletask_download_failed, listItemName), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    /**
     * Returns the document's content length in MiB; for example, 5,242,880 bytes gives 5.0. If the
     * object can't be fetched, isn't a Document, or has an unreadable length, the result stays 0.
     * That passes the storage check, so the download is still tried.
     */
    double sizeOfStreamDocument(String sourcePath, Session session) {
        double fsize = 0;
        Document test = null;
        try {
            test = (Document) FileUtils.getObject(sourcePath, session);
        } catch (final Exception e) {
            Log.e("TAG", "Cannot get session", e);
        }
        if (test != null) {
            try {
                fsize = (double) test.getContentStreamLength() / 1024 / 1024;
            } catch (final Exception e) {
                Log.e("TAG", "Cannot read file", e);
            }
        }
        Log.i("storage", "size of downloaded file: " + fsize);
        Log.i("storage", "free storage: "+storage);
        return fsize;
    }

    private double getFreeStorage() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Both factors are widened to long before multiplying, so large volumes don't overflow
        // int. The two integer divisions truncate to whole MiB: 1,000,000 blocks of 4096 bytes
        // give 3906.
        long bytesAvailable = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize() / 1024 / 1024;
        return bytesAvailable;
    }
}
