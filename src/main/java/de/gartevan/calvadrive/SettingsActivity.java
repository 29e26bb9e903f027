/*
 * Shows the app's settings screen and keeps its PIN lock, PIN timeout, tile-view switch and full
 * reset in a private SharedPreferences store named after the package, apart from the default store
 * that the preference XML itself writes to. onCreate loads the preference XML and then wires each
 * preference to listeners that write straight to that private store under the keys "pref_key_pin",
 * "pref_key_pin_active", "pref_key_pin_time" and "pref_key_tile_view". The reset clears both
 * stores, deletes app folders when storage permission is held, removes the app's accounts and
 * restarts into MainActivity. When permission must first be asked for, the reset's arguments wait
 * in static fields until onRequestPermissionsResult calls the reset again. Lifecycle hooks record
 * background time and send the user to CheckPinActivity when a PIN is active and the allowed time
 * has passed.
 */
package de.gartevan.calvadrive;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import de.gartevan.calvadrive.custom.Customizer;
import de.gartevan.calvadrive.utils.CalvaDriveConstant;
import de.gartevan.calvadrive.utils.CalvaUtils;

import java.io.File;

public class SettingsActivity extends AppCompatPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Request code for the storage permission asked for by resetCalvaDrive;
     * onRequestPermissionsResult matches on it to resume the reset with the saved arguments.
     */
    public static final int REQUEST_WRITE_STORAGE = 112;

    /**
     * Application context, set in onCreate and used for toasts, the private store and the account
     * manager; onResume and onBackPressed read it, so onCreate must have run first.
     */
    private Context               context;
    /**
     * Private store opened by package name; every PIN and tile-view value this screen writes lives
     * here, not in the default store behind the preference XML.
     */
    private SharedPreferences     privatePref;
    /**
     * Timeout list, assigned in setPrefPinTime and looked up again by the activation code; the
     * activation dialog's buttons call it, and onCreate assigns it before any of them can fire.
     */
    private ListPreference        prefPinTime;
    /**
     * The switch that last fired the activation listener; the dialog callbacks use it after the
     * listener has already returned.
     */
    private SwitchPreference      pinActivatePref;
    /**
     * Arguments of a reset that is waiting for the storage permission answer; they are static so
     * onRequestPermissionsResult can replay resetCalvaDrive with them, and each call to
     * resetCalvaDrive overwrites all three.
     */
    private static Context        tempContext;
    private static Activity       tempActivity;
    private static boolean        tempDeleteFiles;
    /**
     * Saved state from onCreate, kept so the account permission branch of
     * onRequestPermissionsResult can run onCreate again with the same bundle.
     */
    private Bundle                saved;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setupActionBar();
        saved = savedInstanceState;
        // The preference XML must be loaded before the setup calls below, since each of them looks
        // up its preference by key and casts or uses the result at once.
        addPreferencesFromResource(R.xml.pref_general);

        context = getApplicationContext();
        privatePref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        // setPrefPinTime runs first so prefPinTime is assigned before setPrefPinActivate's
        // listener and dialogs can touch it.
        setPrefPinTime();
        setPrefPin();
        setPrefPinActivate();
        setPrefTileView();

        // This activity is passed as the one that the reset will ask for permission from, finish
        // and restart from.
        setBtnResetAll(this);

    }

    /**
     * Shows the stored tile-view flag, falling back to the thumbnail_view_default resource, and
     * flips the stored value through setPref on each toggle.
     */
    private void setPrefTileView()
    {
        final SwitchPreference pref = (SwitchPreference) findPreference("pref_key_tile_view");
        pref.setChecked(privatePref.getBoolean("pref_key_tile_view", getResources().getBoolean(R.bool.thumbnail_view_default)));
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue)
            {
                // setPref ignores newValue and writes the negation of the stored flag, so the
                // store follows the switch as long as both start equal, which the setChecked call
                // above arranges.
                setPref();
                return true;
            }
        });

    }

    /**
     * Example: a stored true, or an absent key with a true default, becomes false; a stored false
     * becomes true. apply writes to disk later but updates the in-memory value at once, so an
     * immediate read sees the new flag.
     */
    private void setPref()
    {
        final boolean b = privatePref.getBoolean("pref_key_tile_view", getResources().getBoolean(R.bool.thumbnail_view_default));
        privatePref.edit().putBoolean("pref_key_tile_view", !b).apply();

    }

    /**
     * Opens a two-field dialog to change the PIN; a new PIN is saved only when both fields match,
     * it has at least four characters, and its encoded form differs from the stored one.
     */
    private void setPrefPin()
    {
        final Preference pref = findPreference("pref_key_pin");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(final Preference preference)
            {
                // Numeric input with the password variation hides the digits as they are typed;
                // the text and hint colours are set explicitly.
                final EditText pin1 = new EditText(SettingsActivity.this);
                pin1.setSingleLine();
                pin1.setHint(getString(R.string.settingsactivity_new_pin));
                pin1.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                pin1.setTextColor(Color.BLACK);
                pin1.setHintTextColor(Color.GRAY);

                final EditText pin2 = new EditText(SettingsActivity.this);
                pin2.setSingleLine();
                pin2.setHint(getString(R.string.settingsactivity_repeat_new_pin));
                pin2.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                pin2.setTextColor(Color.BLACK);
                pin2.setHintTextColor(Color.GRAY);

                // The dialog is created but not shown, so its title, view and buttons can be
                // attached before show() below.
                final AlertDialog pinBox = new AlertDialog.Builder(SettingsActivity.this).create();
                final LinearLayout layout = new LinearLayout(context);
                layout.setMinimumHeight(30);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setPadding(20, 0, 20, 40);

                layout.addView(pin1);
                layout.addView(pin2);

                pinBox.setTitle(getString(R.string.change_pin));
                pinBox.setMessage(getString(R.string.settingsactivity_enter_new_pin));
                pinBox.setView(layout);
                // Touching outside does not close it, so it ends only through a button or the back
                // key.
                pinBox.setCanceledOnTouchOutside(false);

                pinBox.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.alert_button_cancel), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        // Cancel only reports; the stored PIN and active flag are left as they
                        // were.
                        Toast.makeText(context, getString(R.string.pin_was_not_changed), Toast.LENGTH_SHORT).show();
                    }
                });

                pinBox.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alert_button_activate), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        // The checks run in order and the first failure shows its toast and stops;
                        // for example "1234" and "1243" fail the match, "123" typed twice fails
                        // the length check, and the current PIN typed twice fails the comparison
                        // with the stored encoded value.
                        if (pin1.getText().toString().equals(pin2.getText().toString()) == false)
                        {
                            Toast.makeText(context, getString(R.string.pinactivity_pins_do_not_match), Toast.LENGTH_SHORT).show();
                        }
                        else if (pin1.getText().toString().length() < 4)
                        {
                            Toast.makeText(context, getString(R.string.pin_min_chars, 4), Toast.LENGTH_SHORT).show();
                        }
                        else if (privatePref.getString("pref_key_pin", "").equals(CalvaUtils.encryptString(pin1.getText().toString())))
                        {
                            Toast.makeText(context, getString(R.string.new_pin_cant_be_same), Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            // The old PIN and its timeout are removed, so readers in this class
                            // fall back to 60 for the timeout; the active flag is set to true even
                            // if it was off, so changing the PIN also switches the lock on.
                            privatePref.edit().remove("pref_key_pin").apply();
                            privatePref.edit().remove("pref_key_pin_time").apply();
                            privatePref.edit().putBoolean("pref_key_pin_active", true).apply();
                            // Only the value CalvaUtils.encryptString returns is stored, and the
                            // same-PIN check above compares against that same encoding.
                            privatePref.edit().putString("pref_key_pin", CalvaUtils.encryptString(pin1.getText().toString())).apply();
                            Toast.makeText(context, getString(R.string.pin_was_changed), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                pinBox.setOnKeyListener(new DialogInterface.OnKeyListener()
                {
                    @Override
                    public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event)
                    {
                        // Back closes the dialog without the cancel toast; returning false lets
                        // the dialog's own key handling run as well.
                        if (keyCode == KeyEvent.KEYCODE_BACK)
                        {
                            dialog.dismiss();
                        }
                        return false;
                    }
                });
                pinBox.show();
                // Returning false reports the click as not consumed, so the preference's default
                // click handling still runs.
                return false;
            }
        });

    }

    /**
     * Sets the activation switch and its title from the stored active flag, then handles toggles:
     * turning off clears PIN, timeout and flag at once, while turning on asks for a new PIN in a
     * dialog where every exit except a valid PIN puts the lock back off.
     */
    private void setPrefPinActivate()
    {
        final SwitchPreference pref = (SwitchPreference) findPreference("pref_key_pin_active");

        if (privatePref.getBoolean("pref_key_pin_active", false) == true)
        {
            pref.setChecked(true);
            pref.setTitle(getResources().getString(R.string.deactivate_pin));
            // The timeout summary shows the chosen entry only while a PIN is active; otherwise the
            // summary from the XML stays.
            prefPinTime = (ListPreference) findPreference("pref_key_pin_time");
            prefPinTime.setSummary(prefPinTime.getEntry());
        }
        else
        {
            pref.setChecked(false);
            pref.setTitle(getResources().getString(R.string.activate_pin));
        }

        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue)
            {
                // The field is cleared and reassigned on each change so that the dialog callbacks
                // below act on the switch that fired.
                pinActivatePref = null;
                if (preference instanceof SwitchPreference)
                {
                    pinActivatePref = (SwitchPreference) preference;
                }
                // Acts only when newValue differs from the current check state; otherwise the else
                // branch forces the switch off.
                if (((SwitchPreference) preference).isChecked() != (boolean) newValue)
                {
                    // The branch is chosen by the stored flag, not by newValue: a stored true
                    // means this toggle turns the lock off.
                    if (privatePref.getBoolean("pref_key_pin_active", false) == true)
                    {
                        // PIN, timeout and flag are cleared together so no old PIN is left behind
                        // once the lock is off.
                        privatePref.edit().remove("pref_key_pin").apply();
                        privatePref.edit().remove("pref_key_pin_time").apply();
                        privatePref.edit().putBoolean("pref_key_pin_active", false).apply();
                        preference.setTitle(getResources().getString(R.string.activate_pin));
                        pinActivatePref.setChecked(false);
                        prefPinTime = (ListPreference) findPreference("pref_key_pin_time");
                        prefPinTime.setSummary(R.string.pref_pin_time_summary);
                        Toast.makeText(context, getString(R.string.deactivate_pin),
                                Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        // Turning on: the stored flag becomes true only after the positive button
                        // accepts a valid PIN, not here.
                        final EditText pin1 = new EditText(SettingsActivity.this);
                        pin1.setSingleLine();
                        pin1.setHint(getString(R.string.settingsactivity_new_pin));
                        pin1.setInputType(InputType.TYPE_CLASS_NUMBER
                                | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                        pin1.setTextColor(Color.BLACK);
                        pin1.setHintTextColor(Color.GRAY);

                        final EditText pin2 = new EditText(SettingsActivity.this);
                        pin2.setSingleLine();
                        pin2.setHint(getString(R.string.settingsactivity_repeat_new_pin));
                        pin2.setInputType(InputType.TYPE_CLASS_NUMBER
                                | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                        pin2.setTextColor(Color.BLACK);
                        pin2.setHintTextColor(Color.GRAY);

                        final AlertDialog pinBox = new AlertDialog.Builder(SettingsActivity.this)
                                .create();
                        final LinearLayout layout = new LinearLayout(context);
                        layout.setMinimumHeight(30);
                        layout.setOrientation(LinearLayout.VERTICAL);
                        layout.setPadding(20, 0, 20, 40);

                        layout.addView(pin1);
                        layout.addView(pin2);

                        pinBox.setTitle(getString(R.string.activate_pin));
                        pinBox.setMessage(getString(R.string.settingsactivity_enter_new_pin));
                        pinBox.setView(layout);
                        pinBox.setCanceledOnTouchOutside(false);

                        // Cancel clears all three keys, resets the switch and restores the timeout
                        // summary, so the lock stays off.
                        pinBox.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.alert_button_cancel),
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which)
                                    {
                                        privatePref.edit().remove("pref_key_pin").apply();
                                        privatePref.edit().remove("pref_key_pin_time").apply();
                                        privatePref.edit().putBoolean("pref_key_pin_active", false).apply();
                                        pinActivatePref.setTitle(getResources()
                                                .getString(R.string.activate_pin));
                                        pinActivatePref.setChecked(false);
                                        prefPinTime.setSummary(R.string.pref_pin_time_summary);
                                    }
                                });

                        pinBox.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alert_button_activate),
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which)
                                    {
                                        // Same match and length checks as the change-PIN dialog,
                                        // without the same-PIN check; each failure clears the keys
                                        // and unchecks the switch, so the user must toggle again
                                        // to retry.
                                        if (pin1.getText().toString().equals(pin2.getText().toString()) == false)
                                        {
                                            privatePref.edit().remove("pref_key_pin").apply();
                                            privatePref.edit().remove("pref_key_pin_time").apply();
                                            privatePref.edit().putBoolean("pref_key_pin_active", false).apply();
                                            pinActivatePref.setChecked(false);
                                            pinActivatePref.setTitle(getResources()
                                                    .getString(R.string.activate_pin));
                                            Toast.makeText(context,
                                                    getString(R.string.pinactivity_pins_do_not_match),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                        else if (pin1.getText().toString().length() < 4)
                                        {
                                            privatePref.edit().remove("pref_key_pin").apply();
                                            privatePref.edit().remove("pref_key_pin_time").apply();
                                            privatePref.edit().putBoolean("pref_key_pin_active", false).apply();
                                            pinActivatePref.setChecked(false);
                                            pinActivatePref.setTitle(getResources()
                                                    .getString(R.string.activate_pin));
                                            Toast.makeText(
                                                    context,
                                                    getString(R.string.pin_min_chars,
                                                            4), Toast.LENGTH_SHORT).show();
                                        }
                                        else
                                        {
                                            // On success the timeout key is cleared first, so any
                                            // earlier timeout choice is dropped and the list is
                                            // reset to the fallback below.
                                            privatePref.edit().remove("pref_key_pin").apply();
                                            privatePref.edit().remove("pref_key_pin_time").apply();
                                            privatePref.edit().putBoolean("pref_key_pin_active", true).apply();
                                            privatePref.edit().putString("pref_key_pin", CalvaUtils.encryptString(pin1.getText().toString())).apply();
                                            // The key was just removed, so getLong returns the
                                            // fallback 60 and the list value becomes "60";
                                            // getEntry further down shows the label paired with
                                            // that value in the XML.
                                            prefPinTime.setValue("" + privatePref.getLong("pref_key_pin_time",
                                                    60L));
                                            pinActivatePref.setChecked(true);
                                            pinActivatePref.setTitle(getResources()
                                                    .getString(R.string.deactivate_pin));
                                            Toast.makeText(context,
                                                    getString(R.string.pinactivity_pin_activated),
                                                    Toast.LENGTH_SHORT).show();
                                            prefPinTime.setSummary(prefPinTime.getEntry());
                                        }
                                    }
                                });
                        // Back acts like Cancel, clearing the keys and unchecking the switch
                        // before dismissing; returning false passes the key on.
                        pinBox.setOnKeyListener(new DialogInterface.OnKeyListener()
                        {
                            @Override
                            public boolean onKey(final DialogInterface dialog, final int keyCode,
                                                 final KeyEvent event)
                            {
                                if (keyCode == KeyEvent.KEYCODE_BACK)
                                {
                                    privatePref.edit().remove("pref_key_pin").apply();
                                    privatePref.edit().remove("pref_key_pin_time").apply();
                                    privatePref.edit().putBoolean("pref_key_pin_active", false).apply();
                                    pinActivatePref.setChecked(false);
                                    pinActivatePref.setTitle(getResources()
                                            .getString(R.string.activate_pin));
                                    dialog.dismiss();
                                    prefPinTime.setSummary(R.string.pref_pin_time_summary);
                                }
                                return false;
                            }
                        });
                        pinBox.show();
                        // Runs right after show(), before the user answers, so the title reads as
                        // deactivate while the dialog is open; every failing exit above sets it
                        // back.
                        preference.setTitle(getResources().getString(R.string.deactivate_pin));
                    }
                }
                else
                {
                    // Reached when newValue equals the current state; the switch is still forced
                    // unchecked.
                    pinActivatePref.setChecked(false);
                }
                // Returning true accepts newValue, which the switch then applies to itself and
                // saves in the default store.
                return true;
            }
        });
    }

    /**
     * Keeps the timeout list and the private store in step: a chosen value is parsed to a long and
     * saved, and each time the list is opened its value is reset from the store so the dialog
     * marks the saved choice.
     */
    private void setPrefPinTime()
    {
        prefPinTime = (ListPreference) findPreference("pref_key_pin_time");
        prefPinTime
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
                {
                    @Override
                    public boolean onPreferenceChange(final Preference preference, final Object newValue)
                    {
                        ListPreference listPreference = null;
                        if (preference instanceof ListPreference)
                        {
                            listPreference = (ListPreference) preference;
                        }
                        // newValue is the entry value string from the XML, for example "120" is
                        // saved as 120L; Long.parseLong throws NumberFormatException on a
                        // non-numeric string.
                        privatePref.edit().putLong("pref_key_pin_time", Long.parseLong((String) newValue)).apply();
                        if (listPreference != null)
                        {
                            // Re-reads the stored long instead of using newValue, so the list
                            // shows exactly what was saved, with 60 as the fallback when the key
                            // is missing.
                            listPreference.setValue("" + privatePref.getLong("pref_key_pin_time", 60L));
                            listPreference.setSummary(listPreference.getEntry());
                        }
                        return true;
                    }
                });

        prefPinTime
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
                {
                    @Override
                    public boolean onPreferenceClick(final Preference preference)
                    {
                        ListPreference listPreference = null;
                        if (preference instanceof ListPreference)
                        {
                            listPreference = (ListPreference) preference;
                        }
                        if (listPreference != null)
                        {
                            // Sets the list value before its dialog opens, so the dialog marks the
                            // stored timeout, or 60 if none is stored.
                            listPreference.setValue("" + privatePref.getLong("pref_key_pin_time", 60L));
                        }
                        return true;
                    }
                });
    }

    /**
     * Asks for confirmation and then runs the full reset with file deletion; the activity passed
     * in is the one asked for storage permission and finished on restart.
     */
    private void setBtnResetAll(final Activity activity)
    {
        final Preference pref = findPreference("btn_reset_calvadrive");

        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(final Preference preference)
            {
                final AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                builder.setTitle(getString(R.string.are_you_sure));
                builder.setMessage(getString(R.string.all_data_will_be_deleted));
                builder.setCancelable(true);
                builder.setPositiveButton(getString(R.string.alert_button_yes), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        // The toast is shown before resetCalvaDrive, which can end the process
                        // with System.exit.
                        Toast.makeText(context, context.getResources().getString(R.string.resetted), Toast.LENGTH_SHORT).show();
                        resetCalvaDrive(context, activity, true);
                    }
                });
                builder.setNegativeButton(getString(R.string.alert_button_cancel), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        // Cancel closes the dialog with nothing changed.
                        dialog.cancel();
                    }
                });
                builder.show();
                return true;
            }
        });
    }

    /**
     * Shows the up arrow only when an action bar exists; onOptionsItemSelected and onNavigateUp
     * both route it to onBackPressed.
     */
    private void setupActionBar()
    {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        // Every menu item, not only home, leads to onBackPressed and is reported as handled.
        onBackPressed();
        return true;
    }

    @Override
    protected void onResume()
    {
        // The PIN check runs before super.onResume; for example, with an allowed value of 60 and
        // 61 seconds in the background, CheckPinActivity opens and this screen finishes.
        if (CalvaUtils.isPinActivated(context))
        {
            if (CalvaUtils.getSecondsInBackground() > CalvaUtils.getAllowedTimeInBackground(context))
            {
                final Intent intent = new Intent(context, CheckPinActivity.class);
                startActivity(intent);
                finish();
            }
        }
        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
        // Temp cleanup and a background timestamp happen when the screen is destroyed; onPause
        // notes the time too, so the later of the two marks the start of background time.
        CalvaUtils.cleanUpTmp(null);
        CalvaUtils.noteBackgroundTimeForPIN();
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        // Records when the screen left the foreground so that onResume can measure the time away.
        CalvaUtils.noteBackgroundTimeForPIN();
        super.onPause();
    }

    /*
     * Reset all settings
     */
    public static void resetCalvaDrive(final Context context, final Activity activity, final boolean deleteFiles)
    {

        // The arguments are saved before anything else so that a permission answer can replay this
        // call; the replay clears both stores again.
        tempContext = context;
        tempActivity = activity;
        tempDeleteFiles = deleteFiles;
        // tmpPref is the same private store the settings screen writes; prefs is the default store
        // behind the preference XML.
        final SharedPreferences tmpPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Both stores are cleared before the permission check, so preferences are wiped whether or
        // not storage access is available. They are written at once, before the process ends.
        tmpPref.edit().clear().commit();
        prefs.edit().clear().commit();

        final int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean permissionGranted = (permissionCheck == PackageManager.PERMISSION_GRANTED);

        // To delete the downloads the reset asks for the permission and goes on in
        // onRequestPermissionsResult once the user has answered. Otherwise account removal, the
        // restart and System.exit below run in both branches.
        if (!permissionGranted)
        {
            if (deleteFiles)
            {
                // The request is made only when files are to be deleted; with deleteFiles false
                // and no permission, the folders are left and the code falls through to account
                // removal and restart.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);
                return;
            }
        }
        else
        {
            if (deleteFiles)
            {
                // Downloads are deleted only on request; the temp folder, the custom folder and
                // the custom colour path below are deleted whenever the permission is held.
                CalvaUtils.deleteFolder(CalvaDriveConstant.CALVA_DATA_DOWNLOAD);
            }

            CalvaUtils.deleteFolder(CalvaDriveConstant.CALVA_DATA_TMP);
            CalvaUtils.deleteFolder(Customizer.CALVA_DATA_CUSTOM_DIRECTORY);
            // File.delete returns false rather than throwing when the path is missing or is a
            // non-empty directory.
            new File(Customizer.CALVA_DATA_CUSTOM_COLOR_DIRECTORY).delete();
        }
        // Accounts are removed whether or not any files were deleted.
        deleteAccount(context, activity);

        final Intent mStartActivity = new Intent(context, MainActivity.class);
        // NEW_TASK with CLEAR_TASK starts MainActivity in a fresh task, dropping this screen's
        // back stack.
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(mStartActivity);
        activity.finish();
        // The process ends with status 1 right after the restart is requested, so in-memory state
        // such as the static fields above is lost.
        System.exit(1);
    }

    /*
     * Delete Account from System
     */
    public static void deleteAccount(final Context context, final Activity activity)
    {
        // Accounts whose type equals the package name are the app's own; each is removed with no
        // callback or handler, so removal finishes asynchronously and this method does not wait
        // for it.
        final AccountManager accountManager = AccountManager.get(context);
        final String accountType = context.getPackageName();
        if (accountManager.getAccountsByType(accountType).length > 0)
        {
            final Account[] accounts = accountManager.getAccountsByType(accountType);
            for (final Account account : accounts)
            {
                accountManager.removeAccount(account, null, null);
            }
        }
        else
        {
            // With no matching accounts, only an info line is logged.
            Log.i("Account removing", "No Account to remove ");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onNavigateUp()
    {
        onBackPressed();
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed()
    {
        // super closes this screen first; CalvaActivity is then started with paths built from the
        // first account's name.
        super.onBackPressed();
        final AccountManager accountManager = AccountManager.get(context);
        final String accountType = context.getPackageName();
        // For example, an account named "user1" gives "/home/user1"; with no account, userName
        // stays empty and the path is "/home/".
        String userName = "";
        if (accountManager.getAccountsByType(accountType).length > 0)
        {
            final Account[] accounts = accountManager.getAccountsByType(accountType);
            final Account account = accounts[0];
            userName = account.name;
        }
        final Intent activityIntent = new Intent(context, CalvaActivity.class);
        activityIntent.putExtra("cmis_myfilespath", "/home/" + userName);
        activityIntent.putExtra("cmis_sharedfilespath", "/workspace");
        startActivity(activityIntent);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode)
        {
            // A grant replays the reset with the saved arguments, which now takes the granted
            // branch; a denial replays it with deleteFiles false, which skips both the request and
            // every folder deletion.
            case REQUEST_WRITE_STORAGE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    resetCalvaDrive(tempContext, tempActivity, tempDeleteFiles);
                    Log.i("Permission", "Storage permission has been granted by user");
                    Log.i("RESET", "Storage is freed");
                }
                else
                {
                    Toast.makeText(this, getString(R.string.memory_could_not_be_cleared), Toast.LENGTH_LONG).show();
                    Log.i("Permission", "Storage permission has been denied by user");
                    // The rest of the reset goes on without the files.
                    resetCalvaDrive(tempContext, tempActivity, false);
                }
                break;
            // account permission request
            case 110:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // A grant reruns onCreate with the saved bundle, which loads the preference
                    // screen and its listeners again; a denial ends the process.
                    onCreate(saved);
                    Log.i("Permission", "Account permission has been granted by user");
                }
                else
                {
                    System.exit(1);
                }
                break;
        }
    }

    /**
     * The body is empty, so any change reported through this callback has no effect.
     */
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key)
    {
    }

}
