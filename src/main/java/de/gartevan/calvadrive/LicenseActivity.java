/*
 * Shows the Apache license: the asset apache_license.html is read into a string and rendered as
 * HTML in a TextView, with an Up button in the action bar. It joins the PIN timeout like
 * CalvaActivity. Pause and destroy note the background time, and resume sends the user to
 * CheckPinActivity when the allowed time is exceeded.
 */
package de.gartevan.calvadrive;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.widget.TextView;

import de.gartevan.calvadrive.utils.CalvaUtils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class LicenseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        setContentView(R.layout.activity_license);
        // init Connection Permissions
        CalvaUtils.initConnectionPermission();
        TextView textView = (TextView) findViewById(R.id.text_license);
        InputStream inputStream = null;
        // If the asset cannot be read, the error is logged and the text view keeps its layout
        // text. The stream is closed in finally whether or not reading succeeded.
        try {
            inputStream = this.getAssets().open("apache_license.html");
            textView.setText(Html.fromHtml(IOUtils.toString(inputStream)));
        } catch (IOException e) {
            Log.e(LicenseActivity.class.getSimpleName(), "Error while reading the apache license.", e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e("Error", "Can't close apache_license.htm", e);
                }
            }
        }
    }

    /**
     * Set up the {@link ActionBar}.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar, so the Up button is
        // set only if one exists.
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onDestroy() {
        CalvaUtils.cleanUpTmp(null);
        // The time is noted on destroy as well as on pause, so leaving this screen also feeds the
        // background timer.
        CalvaUtils.noteBackgroundTimeForPIN();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        CalvaUtils.noteBackgroundTimeForPIN();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Same check as in CalvaActivity.onResume: the time away must be strictly greater than the
        // allowed time to force the PIN screen.
        if (CalvaUtils.isPinActivated(getApplicationContext())
                && CalvaUtils.getSecondsInBackground() > CalvaUtils.getAllowedTimeInBackground(getApplicationContext())) {
            Intent checkPinIntent = new Intent(getApplicationContext(), CheckPinActivity.class);
            startActivity(checkPinIntent);
            finish();
        }
        super.onResume();
    }

}
