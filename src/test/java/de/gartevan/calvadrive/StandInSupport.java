package de.gartevan.calvadrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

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

    /** Fills the login form of a new MainActivity and presses the button. */
    static MainActivity submitLogin(String url, String user, String password) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.login_url)).setText(url);
        ((EditText) main.findViewById(R.id.login_user)).setText(user);
        ((EditText) main.findViewById(R.id.login_password)).setText(password);
        main.findViewById(R.id.login_button).performClick();
        return main;
    }

    /** Logs in and starts the CalvaActivity that MainActivity opens. */
    static ActivityController<CalvaActivity> login(String user, String password) {
        final MainActivity main = submitLogin(URL, user, password);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(CalvaActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(CalvaActivity.class, next).setup();
    }
}
