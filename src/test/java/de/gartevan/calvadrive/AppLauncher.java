package de.gartevan.calvadrive;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;

import static org.robolectric.Shadows.shadowOf;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android's launcher does and saves a picture of the screen to the file named
 * by -Dscreenshot (screen.png). With -Dcalva.url, -Dcalva.user and -Dcalva.password it logs in
 * through the form first and pictures the screen that follows. Not part of the tests: run it
 * with -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(BuildConfig.APPLICATION_ID);
        launcher.setComponent(launcher.resolveActivity(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()));
        Activity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        if (System.getProperty("calva.url") != null) {
            ((EditText) activity.findViewById(R.id.login_url)).setText(System.getProperty("calva.url"));
            ((EditText) activity.findViewById(R.id.login_user)).setText(System.getProperty("calva.user"));
            ((EditText) activity.findViewById(R.id.login_password)).setText(System.getProperty("calva.password"));
            activity.findViewById(R.id.login_button).performClick();
            final Activity main = activity;
            StandInSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
            activity = Robolectric.buildActivity(CalvaActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
            final View list = activity.findViewById(R.id.swipe_refresh_browser_listview);
            StandInSupport.waitFor(() -> list != null && !((SwipeRefreshLayout) list).isRefreshing());
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("screenshot", "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
