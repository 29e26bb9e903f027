package de.gartevan.calvadrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void withoutAccountShowsLoginForm() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            assertFalse(activity.isFinishing());
            for (int id : new int[]{R.id.login_url, R.id.login_user, R.id.login_password, R.id.login_button}) {
                assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
            }
        }
    }
}
