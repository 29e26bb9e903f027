/*
 * Fills the info screen with a two-line text made of the app name and the formatted version, then
 * wires the licence button to open LicenseActivity.
 */
package de.gartevan.calvadrive;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.gartevan.calvadrive.custom.Customizer;

/**
 * Shows the app's name and version and opens the licence screen.
 */
public class InfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        TextView version = (TextView) findViewById(R.id.info_version);
        // info_version is a format string that receives BuildConfig.VERSION_NAME, and it goes on
        // the line below the app name.
        version.setText(getString(R.string.app_name) + "\n" + getString(R.string.info_version, BuildConfig.VERSION_NAME));
        // The listener is set on the button Customizer returns, so any styling it applies stays on
        // the button that handles clicks.
        Button license = Customizer.loadCustomziedButton(getApplicationContext(), (Button) findViewById(R.id.info_license));
        license.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), LicenseActivity.class));
            }
        });
    }
}
