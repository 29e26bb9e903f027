/*
 * Exercises the settings screen opened from the drawer of a logged-in CalvaActivity: the tile-view
 * switch, the PIN dialogs and the background-time list, the PIN gate shown after a resume, and the
 * full reset. The helpers build on each other. openSettings takes the intent that the drawer
 * started and sets up a SettingsActivity from it. click finds a preference's row in the list and
 * taps it. pins uses click, then fills the dialog and checks the toast it leaves. Each tap is
 * followed by idling the main looper, so dialogs and toasts exist before they are read.
 */
package de.gartevan.calvadrive;

import static de.gartevan.calvadrive.StandInSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import de.gartevan.calvadrive.utils.CalvaDriveConstant;
import de.gartevan.calvadrive.utils.CalvaUtils;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Opens the settings from the drawer. */
    private static SettingsActivity openSettings(CalvaActivity calva) {
        StandInSupport.openDrawerItem(calva, R.id.nav_settings);
        // getNextStartedActivity consumes the intent that the drawer tap recorded, so each drawer
        // tap is matched by one openSettings call.
        Intent settings = shadowOf(calva).getNextStartedActivity();
        return Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
    }

    /** Taps the preference in the settings list. */
    private static void click(SettingsActivity settings, String key) {
        Preference preference = settings.findPreference(key);
        ListView list = settings.getListView();
        // A row is matched by reference identity against the Preference object. A key that is not
        // in the adapter ends the loop and fails with the key as the message.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, i);
                // Idling runs the work posted by the click, such as showing a dialog, before the
                // caller reads ShadowDialog.getLatestDialog.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(key);
    }

    /** Taps the PIN preference, types the two PINs into its dialog, confirms and checks the answer. */
    private static void pins(SettingsActivity settings, String key, String first, String second, String answer) {
        click(settings, key);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog must hold at least two EditText fields; the first one found gets the PIN and
        // the second the repeat.
        List<EditText> fields = StandInSupport.findAll(dialog.getWindow().getDecorView(), EditText.class);
        fields.get(0).setText(first);
        fields.get(1).setText(second);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Every step is judged only by the latest toast's text, so the expected answer must be the
        // exact resource string.
        assertEquals(answer, toast());
    }

    @Test
    public void tileViewSwitchTurnsTheBrowserToTilesAndBack() {
        CalvaActivity calva = StandInSupport.login("bea", "bea-secret").get();
        SettingsActivity settings = openSettings(calva);
        click(settings, "pref_key_tile_view");
        // Going back makes the settings screen start a CalvaActivity, which is built from that
        // intent to check that the browser now uses the grid view.
        settings.onBackPressed();
        CalvaActivity tiles = Robolectric.buildActivity(CalvaActivity.class, shadowOf(settings).getNextStartedActivity())
                .setup().get();
        StandInSupport.waitLoaded(tiles);
        assertNotNull(tiles.findViewById(R.id.browser_gridview));
        assertTrue(StandInSupport.names(tiles).contains("photo.png"));

        settings = openSettings(tiles);
        click(settings, "pref_key_tile_view");
        // The default passed to getBoolean is true, so reading false proves the second tap stored
        // the switch as off.
        assertFalse(StandInSupport.preferences().getBoolean("pref_key_tile_view", true));
    }

    @Test
    public void pinIsCheckedActivatedChangedAndDeactivated() {
        CalvaActivity calva = StandInSupport.login("bea", "bea-secret").get();
        SettingsActivity settings = openSettings(calva);
        // Mismatched entries, 1234 against 1235, are refused, and the PIN stays off.
        pins(settings, "pref_key_pin_active", "1234", "1235", settings.getString(R.string.pinactivity_pins_do_not_match));
        assertFalse(CalvaUtils.isPinActivated(settings));
        // Two digits fall short of the minimum, so the message is the min-chars text formatted
        // with 4.
        pins(settings, "pref_key_pin_active", "12", "12", settings.getString(R.string.pin_min_chars, 4));
        pins(settings, "pref_key_pin_active", "1234", "1234", settings.getString(R.string.pinactivity_pin_activated));
        assertTrue(CalvaUtils.isPinActivated(settings));

        // Changing to the PIN already set is refused. 5678 is then accepted, and trying 5678 again
        // is refused, which shows that the change took effect.
        pins(settings, "pref_key_pin", "1234", "1234", settings.getString(R.string.new_pin_cant_be_same));
        pins(settings, "pref_key_pin", "5678", "5678", settings.getString(R.string.pin_was_changed));
        pins(settings, "pref_key_pin", "5678", "5678", settings.getString(R.string.new_pin_cant_be_same));

        click(settings, "pref_key_pin_time");
        AlertDialog times = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 3 of the time list is the entry whose value reads back as 300, matching the "5
        // minutes" summary.
        times.getListView().performItemClick(null, 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(300L, CalvaUtils.getAllowedTimeInBackground(settings));
        assertEquals("5 minutes", ((ListPreference) settings.findPreference("pref_key_pin_time")).getSummary().toString());

        // Tapping the active switch again turns the PIN off and also removes the stored
        // pref_key_pin value.
        click(settings, "pref_key_pin_active");
        assertFalse(CalvaUtils.isPinActivated(settings));
        assertFalse(StandInSupport.preferences().contains("pref_key_pin"));
    }

    @Test
    public void pinGateAsksForThePinAfterTheTimeInBackground() {
        ActivityController<CalvaActivity> controller = StandInSupport.login("bea", "bea-secret");
        SettingsActivity settings = openSettings(controller.get());
        pins(settings, "pref_key_pin_active", "4321", "4321", settings.getString(R.string.pinactivity_pin_activated));
        // The first time entry is picked. The gate check below only holds if that allowed time is
        // shorter than the two seconds the clock is advanced.
        click(settings, "pref_key_pin_time");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        controller.pause();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        controller.resume();
        // On resume after the allowed time, the activity finishes and starts CheckPinActivity
        // instead of showing the browser.
        assertTrue(controller.get().isFinishing());
        Intent gate = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(CheckPinActivity.class.getName(), gate.getComponent().getClassName());
        CheckPinActivity check = Robolectric.buildActivity(CheckPinActivity.class, gate).setup().get();
        EditText pin = check.findViewById(R.id.pinInput);
        pin.setText("1111");
        check.findViewById(R.id.btnCheckPin).performClick();
        // A wrong PIN empties the input field and shows the invalid-PIN toast; only the PIN set
        // above leads on to MainActivity.
        assertEquals("", pin.getText().toString());
        assertEquals(check.getString(R.string.checkpinactivity_invalid_pin), toast());
        pin.setText("4321");
        check.findViewById(R.id.btnCheckPin).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(check).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resetAsksForStorageThenRemovesAccountPreferencesAndFoldersAndReturnsToLogin() {
        CalvaActivity calva = StandInSupport.login("bea", "bea-secret").get();
        CalvaUtils.checkCalvaFileSystem();
        SettingsActivity settings = openSettings(calva);
        click(settings, "btn_reset_calvadrive");
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the reset waits for the answer to its storage request
        assertEquals(1, StandInSupport.exitStatusOf(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            StandInSupport.grantRequested(settings);
        }));

        Context app = RuntimeEnvironment.getApplication();
        // After the reset, no account of the app's type is left, the stored URL is gone, and the
        // download and tmp folders no longer exist.
        assertEquals(0, AccountManager.get(app).getAccountsByType(app.getPackageName()).length);
        assertFalse(StandInSupport.preferences().contains("pref_key_url"));
        assertFalse(new File(CalvaDriveConstant.CALVA_DATA_DOWNLOAD).exists());
        assertFalse(new File(CalvaDriveConstant.CALVA_DATA_TMP).exists());
        assertTrue(settings.isFinishing());
        Intent login = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), login.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, login).setup().get();
        // The restarted MainActivity shows its login button, that is, the login form rather than
        // the browser.
        assertEquals(View.VISIBLE, main.findViewById(R.id.login_button).getVisibility());
    }
}
