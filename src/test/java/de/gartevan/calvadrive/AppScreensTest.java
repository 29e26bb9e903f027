/*
 * Robolectric tests for the screens around the browser: info and licence, the rate action,
 * maintenance mode, branding, menu items hidden by the server, and the authenticator service. Most
 * tests log in through StandInSupport.login and then act on the activity's options menu or views.
 * An activity that the app starts is taken from the shadow's queue of started intents and built
 * with Robolectric, which is how a test follows the app from one screen to the next. Tests that
 * change server settings with switchSettings restore them in a finally block, so later tests see
 * the server in its default state.
 */
package de.gartevan.calvadrive;

import static de.gartevan.calvadrive.StandInSupport.toast;
import static de.gartevan.calvadrive.StandInSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.NavigationView;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ImageButton;
import android.widget.TextView;

import de.gartevan.calvadrive.authentication.AccountAuthenticatorService;
import de.gartevan.calvadrive.fragment.MaintenanceFragment;
import de.gartevan.calvadrive.fragment.MyFilesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {

    /**
     * Menu status with all five entries visible. The menu test writes it back after hiding one
     * entry, so every later test sees all drawer items again.
     */
    private static final String MENU_STATUS = "[{\"name\": \"myfiles\", \"visible\": true}, "
            + "{\"name\": \"sharedfiles\", \"visible\": true}, {\"name\": \"favoritefiles\", \"visible\": true}, "
            + "{\"name\": \"downloadedfiles\", \"visible\": true}, {\"name\": \"settings\", \"visible\": true}]";

    @Test
    public void infoShowsNameAndVersionAndOpensTheLicence() {
        CalvaActivity calva = StandInSupport.login("alice", "alice-secret").get();
        // Robolectric records the intent but does not start the activity itself, so InfoActivity
        // is built from the recorded intent.
        calva.optionsMenu.performIdentifierAction(R.id.info, 0);
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, shadowOf(calva).getNextStartedActivity())
                .setup().get();
        String text = ((TextView) info.findViewById(R.id.info_version)).getText().toString();
        assertTrue(text, text.contains("CalvaDrive") && text.contains(BuildConfig.VERSION_NAME));
        // The licence button's background must be exactly this color, compared as a packed ARGB
        // int.
        assertEquals(Color.parseColor("#6C3483"),
                ((ColorDrawable) info.findViewById(R.id.info_license).getBackground()).getColor());
        info.findViewById(R.id.info_license).performClick();
        LicenseActivity license = Robolectric.buildActivity(LicenseActivity.class, shadowOf(info).getNextStartedActivity())
                .setup().get();
        String licence = ((TextView) license.findViewById(R.id.text_license)).getText().toString();
        // The heading is checked together with its exact blank lines, so the test fails if the
        // licence text loses its line breaks.
        assertTrue(licence, licence.contains("Apache License") && licence.contains("Version 2.0")
                && licence.contains("DISTRIBUTION\n\n1. Definitions.\n\n"));
        // The up button in the action bar must be handled by the licence screen.
        assertTrue(shadowOf(license).clickMenuItem(android.R.id.home));
    }

    @Test
    public void rateTriesTheMarketThenTheWebThenSaysSo() {
        CalvaActivity calva = StandInSupport.login("alice", "alice-secret").get();
        // With activity checking on, an intent that no installed activity resolves throws as on a
        // device. So the first attempt finds no app and the toast reports it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        calva.optionsMenu.performIdentifierAction(R.id.evaluate_app, 0);
        assertEquals(calva.getString(R.string.calvaactivity_no_app_to_open_link), toast());
        // Each added viewer moves the rate action one step up its fallbacks: with only a web
        // viewer it opens the store web page, and once a market viewer exists it uses the market
        // link.
        StandInSupport.installViewer(Intent.ACTION_VIEW, null, "http");
        calva.optionsMenu.performIdentifierAction(R.id.evaluate_app, 0);
        assertEquals("http://play.google.com/store/apps/details?id=de.gartevan.calvadrive",
                shadowOf(calva).getNextStartedActivity().getDataString());
        StandInSupport.installViewer(Intent.ACTION_VIEW, null, "market");
        calva.optionsMenu.performIdentifierAction(R.id.evaluate_app, 0);
        assertEquals("market://details?id=de.gartevan.calvadrive", shadowOf(calva).getNextStartedActivity().getDataString());
    }

    @Test
    public void maintenanceShowsItsScreenUntilTheServerIsBack() throws Exception {
        StandInSupport.switchSettings("{\"maintenance\": true}");
        try {
            // Maintenance is on before the login. The login used here does not wait for a loaded
            // list, because the screen expected next is the maintenance one.
            CalvaActivity calva = StandInSupport.loginWithoutWaiting(StandInSupport.URL, "alice", "alice-secret").get();
            waitFor(() -> StandInSupport.shown(calva) instanceof MaintenanceFragment);
            Menu drawer = ((NavigationView) calva.findViewById(R.id.nav_view)).getMenu();
            // During maintenance the drawer's My Files entry is disabled, and a retry while the
            // server is still down only shows a toast.
            assertFalse(drawer.findItem(R.id.nav_myfiles).isEnabled());
            calva.findViewById(R.id.maintenance_button_try_again).performClick();
            assertEquals(calva.getString(R.string.still_not_available), toast());

            // Once maintenance is off, the same retry button leads to My Files with its list, and
            // the drawer entry is enabled again.
            StandInSupport.switchSettings("{\"maintenance\": false}");
            calva.findViewById(R.id.maintenance_button_try_again).performClick();
            waitFor(() -> StandInSupport.shown(calva) instanceof MyFilesFragment);
            StandInSupport.waitLoaded(calva);
            assertTrue(drawer.findItem(R.id.nav_myfiles).isEnabled());
            assertTrue(StandInSupport.names(calva).contains("Documents"));
        } finally {
            // Runs even if an assertion fails, so other tests against the same server do not start
            // in maintenance.
            StandInSupport.switchSettings("{\"maintenance\": false}");
        }
    }

    /**
     * The highlight color reaches the views after login, so the toolbar arrow and the drawer
     * header image are awaited with waitFor. The upload button's color filter is checked directly
     * after the arrow has its color.
     */
    private static void assertBranded(CalvaActivity calva) {
        int highlight = Color.parseColor("#D35400");
        Toolbar toolbar = calva.findViewById(R.id.toolbar);
        waitFor(() -> ((DrawerArrowDrawable) toolbar.getNavigationIcon()).getColor() == highlight);
        ImageButton upload = calva.findViewById(R.id.uploadButton);
        assertEquals(highlight, ((PorterDuffColorFilter) upload.getDrawable().getColorFilter()).getColor());
        waitFor(() -> calva.findViewById(R.id.navi_left).getBackground() instanceof BitmapDrawable);
    }

    @Test
    public void brandingTintsTheAppAlsoAfterARestart() {
        CalvaActivity calva = StandInSupport.login("alice", "alice-secret").get();
        calva.invalidateOptionsMenu();
        assertBranded(calva);

        // MainActivity is started again with the account still stored and forwards to
        // CalvaActivity. Building that from the forwarded intent checks that branding is applied
        // to a fresh activity, not only kept in the first one's views.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CalvaActivity again = Robolectric.buildActivity(CalvaActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        StandInSupport.waitLoaded(again);
        again.invalidateOptionsMenu();
        assertBranded(again);
    }

    @Test
    public void navigationItemsThatTheMenuStatusHidesAreHidden() throws Exception {
        // Only the sharedfiles entry is sent, as hidden. My Files must still be visible, so
        // entries the status does not mention stay shown.
        StandInSupport.switchSettings("{\"menuStatus\": [{\"name\": \"sharedfiles\", \"visible\": false}]}");
        try {
            CalvaActivity calva = StandInSupport.login("alice", "alice-secret").get();
            Menu drawer = ((NavigationView) calva.findViewById(R.id.nav_view)).getMenu();
            waitFor(() -> !drawer.findItem(R.id.nav_sharedfiles).isVisible());
            assertTrue(drawer.findItem(R.id.nav_myfiles).isVisible());
        } finally {
            StandInSupport.switchSettings("{\"menuStatus\": " + MENU_STATUS + "}");
        }
    }

    @Test
    public void authenticatorServiceBindsForTheAuthenticatorActionOnly() {
        // A binder is returned for the authenticator intent's action, and null for any other
        // action.
        AccountAuthenticatorService service = Robolectric.buildService(AccountAuthenticatorService.class).create().get();
        assertNotNull(service.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
        assertNull(service.onBind(new Intent("some.other.action")));
    }
}
