package de.gartevan.calvadrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.SessionParameter;
import org.apache.chemistry.opencmis.commons.enums.BindingType;
import org.apache.commons.io.IOUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Test helpers: the stand-in server's address (-Dstandin.url), waiting for the app's background
 * work, and logging in through MainActivity's form as a user does.
 */
final class StandInSupport {

    static final String URL = System.getProperty("standin.url", "http://127.0.0.1:8765");

    private StandInSupport() {
    }

    /** Runs the main looper until the condition holds; fails after 30 seconds. */
    static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 30000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("Timed out waiting");
    }

    /** The names the activity's browser list or grid shows, in their order. */
    static List<String> names(Activity activity) {
        AdapterView<?> browser = browser(activity);
        List<String> names = new ArrayList<>();
        for (int i = 0; browser.getAdapter() != null && i < browser.getAdapter().getCount(); i++) {
            Object item = browser.getAdapter().getItem(i);
            names.add(item instanceof CmisObject ? ((CmisObject) item).getName() : item.toString());
        }
        return names;
    }

    static AdapterView<?> browser(Activity activity) {
        View list = activity.findViewById(R.id.browser_listview);
        return (AdapterView<?>) (list != null ? list : activity.findViewById(R.id.browser_gridview));
    }

    /** Waits until the browser has stopped loading. */
    static void waitLoaded(final Activity activity) {
        waitFor(() -> {
            SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh_browser_listview);
            return swipe != null && !swipe.isRefreshing() && browser(activity).getAdapter() != null;
        });
    }

    /** Taps the browser's entry with this name and waits for what it loads. */
    static void tap(Activity activity, String name) {
        int position = names(activity).indexOf(name);
        assertTrue(name + " in " + names(activity), position >= 0);
        AdapterView<?> browser = browser(activity);
        browser.performItemClick(null, position, browser.getItemIdAtPosition(position));
        waitLoaded(activity);
    }

    /** The fragment that CalvaActivity shows. */
    static Fragment shown(CalvaActivity calva) {
        return calva.getSupportFragmentManager().findFragmentById(R.id.container_body);
    }

    /** Taps the drawer's item and waits for the fragment it shows. */
    static void openDrawerItem(CalvaActivity calva, int item) {
        ((NavigationView) calva.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        waitFor(() -> shown(calva) != null && shown(calva).isResumed());
    }

    /** A CMIS session of the user's own, beside the app's, to change things on the server. */
    static Session serverSession(String user, String password) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put(SessionParameter.USER, user);
        parameters.put(SessionParameter.PASSWORD, password);
        parameters.put(SessionParameter.BINDING_TYPE, BindingType.BROWSER.value());
        parameters.put(SessionParameter.BROWSER_URL, URL + "/cmis/browser");
        return SessionFactoryImpl.newInstance().getRepositories(parameters).get(0).createSession();
    }

    /** Long-presses the browser's entry with this name, as a user does; returns the menu shown. */
    static AlertDialog openContextMenu(Activity activity, String name) {
        AbsListView browser = (AbsListView) browser(activity);
        int position = names(activity).indexOf(name);
        assertTrue(name + " in " + names(activity), position >= 0);
        browser.setSelection(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View row = browser.getChildAt(position - browser.getFirstVisiblePosition());
        assertTrue(browser.showContextMenuForChild(row));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The titles of the entry's context menu. */
    static List<String> contextMenuItems(Activity activity, String name) {
        AlertDialog menu = openContextMenu(activity, name);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            items.add(menu.getListView().getItemAtPosition(i).toString());
        }
        menu.dismiss();
        return items;
    }

    /** Chooses the item with this title from the entry's context menu. */
    static void chooseFromContextMenu(Activity activity, String name, String item) {
        ListView items = openContextMenu(activity, name).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (item.equals(items.getItemAtPosition(i).toString())) {
                items.performItemClick(items.getChildAt(i), i, items.getItemIdAtPosition(i));
                return;
            }
        }
        fail(item + " not in the context menu");
    }

    /** The views of this class in the tree, in their order. */
    static <T extends View> List<T> findAll(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(findAll(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** Pulls the browser down to refresh, as a user does, and waits for what it loads. */
    static void swipeToRefresh(Activity activity) throws Exception {
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh_browser_listview);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitLoaded(activity);
    }

    /** Types the text into the latest dialog's field and presses its button. */
    static void answerDialog(String text, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null) {
            findAll(dialog.getWindow().getDecorView(), EditText.class).get(0).setText(text);
        }
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app start activities of other apps that view this type (or take photos). */
    static void installViewer(String action, String mimeType, String scheme) {
        Context app = RuntimeEnvironment.getApplication();
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View" + action.hashCode() + scheme);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (mimeType != null) {
            try {
                filter.addDataType(mimeType);
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new AssertionError(e);
            }
        }
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    /** The app's private preferences. */
    static SharedPreferences preferences() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** Grants what the activity asked for last and hands it the answer, as Android does. */
    static void grantRequested(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity).getNextStartedActivity();
        grant(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Sends a request to the stand-in's REST API and returns the answer's body. */
    static String rest(String method, String path, String header, String value, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(URL + "/rest" + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty(header, value);
        if (body != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(IOUtils.toByteArray(in), StandardCharsets.UTF_8);
        }
    }

    /** Switches settings of the stand-in while it runs, e.g. {"maintenance": true}. */
    static void switchSettings(String json) throws Exception {
        rest("PUT", "/settings", "Content-Type", "application/json", json);
    }

    /** Runs the action, which must end the process, and returns the status it ends it with. */
    static int exitStatusOf(Runnable action) {
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException(String.valueOf(status));
            }

            @Override
            public void checkPermission(Permission permission) {
            }
        });
        try {
            action.run();
        } catch (SecurityException e) {
            return Integer.parseInt(e.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        throw new AssertionError("The process did not end");
    }

    static String title(AppCompatActivity activity) {
        return activity.getSupportActionBar().getTitle().toString();
    }

    /** Fills the login form of a new MainActivity and presses the button. */
    static MainActivity submitLogin(String url, String user, String password) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.login_url)).setText(url);
        ((EditText) main.findViewById(R.id.login_user)).setText(user);
        ((EditText) main.findViewById(R.id.login_password)).setText(password);
        main.findViewById(R.id.login_button).performClick();
        return main;
    }

    /** Logs in, starts the CalvaActivity that MainActivity opens and waits for its list. */
    static ActivityController<CalvaActivity> login(String user, String password) {
        return login(URL, user, password);
    }

    static ActivityController<CalvaActivity> login(String url, String user, String password) {
        ActivityController<CalvaActivity> calva = loginWithoutWaiting(url, user, password);
        waitLoaded(calva.get());
        return calva;
    }

    static ActivityController<CalvaActivity> loginWithoutWaiting(String url, String user, String password) {
        final MainActivity main = submitLogin(url, user, password);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(CalvaActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(CalvaActivity.class, next).setup();
    }
}
