/*
 * Downloads the server's background image on a worker thread and stores it as a JPEG in the folder
 * given to the constructor. The execute argument is the server base URL, and the image path is
 * appended to it. The stream is decoded to a Bitmap and re-encoded at quality 90 under a fixed
 * file name that Customizer later reads back for the profile background.
 */
package de.gartevan.calvadrive.api.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import de.gartevan.calvadrive.custom.Customizer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class CalvaApiBackgroundImageTask extends AsyncTask<String, String, Void> {

    /**
     * Must stay equal to the name Customizer uses in setUserProfile, since that is how the stored
     * image is found again.
     */
    private static final String KEYVISUAL = "keyvisual.jpg.nomedia";
    private static final String TAG = Customizer.class.getSimpleName();

    private File customFolder;

    public CalvaApiBackgroundImageTask(File customFolder) {
        this.customFolder = customFolder;
    }

    @Override
    protected Void doInBackground(String... params) {
        FileOutputStream fileOutputStream = null;
        try {
            URL url = new URL(params[0] + "/rest/backgroundimage");
            URLConnection conn = url.openConnection();
            InputStream in = conn.getInputStream();
            Bitmap bmp = BitmapFactory.decodeStream(in);
            in.close();

            File keyvisualFile = new File(customFolder.getAbsoluteFile(), KEYVISUAL);
            // The output file is opened and truncated before the null check, so a body that cannot
            // be decoded leaves an empty file behind, and Customizer skips files of length zero.
            fileOutputStream = new FileOutputStream(keyvisualFile);
            if (bmp != null) {
                bmp.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
                fileOutputStream.flush();
            }
        } catch (Exception e) {
            Log.e(TAG, "Can't get image", e);
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "Can't close stream", e);
                }
            }
        }

        return null;
    }

}
