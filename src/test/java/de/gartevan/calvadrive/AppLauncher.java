package de.gartevan.calvadrive;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
        Activity activity;
        if (System.getProperty("calva.url") == null) {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(BuildConfig.APPLICATION_ID);
            launcher.setComponent(launcher.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()));
            activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        } else {
            activity = StandInSupport.login(System.getProperty("calva.url"), System.getProperty("calva.user"),
                    System.getProperty("calva.password")).get();
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("screenshot", "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
