/*
 * Gate screen shown after the PIN timeout. When the pref_key_pin_active preference is off it just
 * forwards to MainActivity; otherwise it waits for a PIN. A correct entry notes the time for the
 * background timer and opens MainActivity. Temporary files are removed whenever this screen is
 * destroyed.
 */
package de.gartevan.calvadrive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import de.gartevan.calvadrive.utils.CalvaUtils;

public class CheckPinActivity extends Activity {

    private Button btnCheckPin;
    private EditText txtPin;
    private Context context;
    private SharedPreferences privatePref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_pin);
        context = getApplicationContext();
        privatePref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // Reads the same private preferences file as CalvaActivity; without an active PIN this
        // screen only forwards.
        if (privatePref.getBoolean("pref_key_pin_active", false)) {
            btnCheckPin = (Button) findViewById(R.id.btnCheckPin);
            btnCheckPin.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    InputMethodManager inputManager = (InputMethodManager) context
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    // hide keyboard
                    inputManager.hideSoftInputFromWindow(v
                            .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    txtPin = (EditText) findViewById(R.id.pinInput);
                    String pin = txtPin.getText().toString();
                    // The stored pref_key_pin value goes through CalvaUtils.decryptString and is
                    // compared as plain text with what was typed.
                    if (CalvaUtils.decryptString(privatePref.getString("pref_key_pin", "")).equals(pin)) {
                        // The time is noted before leaving, as the onPause methods do, and only
                        // then does MainActivity start.
                        CalvaUtils.noteBackgroundTimeForPIN();
                        Intent i = new Intent(context, MainActivity.class);
                        startActivity(i);
                        finish();
                    } else {
                        // A wrong PIN clears the field and shows a toast, leaving the screen open
                        // for another try.
                        txtPin.setText("");
                        Toast.makeText(context, getString(R.string.checkpinactivity_invalid_pin),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
            finish();
        }
    }

    @Override
    public void onDestroy() {
        // Runs however the screen ends, whether after a correct PIN or when the user leaves.
        CalvaUtils.cleanUpTmp(null);
        super.onDestroy();
    }

}
