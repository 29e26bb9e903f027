/*
 * Applies server-supplied branding to the UI: colors for icons, buttons and the menu icon, and a
 * background image for the user profile area. initCustomizer must run first. It ensures the custom
 * folder exists, waits up to five seconds for the color settings and serializes them to a file,
 * and starts the image download without waiting. It then reads the settings file back into a
 * static field, which the other methods use alongside the files, falling back to the default look
 * when either is absent.
 */
package de.gartevan.calvadrive.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;

import de.gartevan.calvadrive.MainActivity;
import de.gartevan.calvadrive.api.model.ColorSetting;
import de.gartevan.calvadrive.api.task.CalvaApiBackgroundImageTask;
import de.gartevan.calvadrive.api.task.CalvaApiColorSettingsTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class Customizer {

    /**
     * Evaluated when the class loads, so the application context must already be available the
     * first time Customizer is touched.
     */
    public static final String CALVA_DATA_CUSTOM_DIRECTORY = MainActivity.getAppContext().getFilesDir().getAbsolutePath()
            + "/custom";

    /**
     * This path is the serialized settings file itself; the streams below write and read it
     * directly.
     */
    public static final String CALVA_DATA_CUSTOM_COLOR_DIRECTORY = CALVA_DATA_CUSTOM_DIRECTORY + "/colorsettings";
    private static final String KEYVISUAL = "keyvisual.jpg.nomedia";
    private static final String COLORSETTINGS = "colorsettings";
    private static final long API_TIMEOUT_IN_MS = 5000L;
    private static final String TAG = Customizer.class.getSimpleName();

    private static ColorSetting colorSetting;

    /**
     * Private c'tor to avoid instantiation.
     */
    private Customizer() {
    }

    public static String initCustomizer(final String url, Context context) {

        // The returned value is always this constant, not anything derived from the server
        // response.
        String customer = "doubleSlash";
        // If it is not existing create a custom directory.
        File customFolder = new File(CALVA_DATA_CUSTOM_DIRECTORY);
        // A plain file sitting where the folder belongs is removed so that mkdirs can create the
        // directory.
        if (!customFolder.exists()) {
            customFolder.mkdirs();
        } else if (!customFolder.isDirectory()) {
            Log.i(TAG, "custom is a file. The file will be deleted.");
            customFolder.delete();
            customFolder.mkdirs();
        }

        // The color settings block the caller for up to 5000 ms, while the key visual downloads in
        // the background, so the image may not exist yet when the UI first reads it.
        downloadColorSettings(url, customFolder, context);
        downloadKeyvisual(url, customFolder);

        // may be null
        colorSetting = getColorSetting();

        return customer;
    }

    private static void downloadKeyvisual(String url, File customFolder) {
        CalvaApiBackgroundImageTask calvaApiBackgroundImageTask = new CalvaApiBackgroundImageTask(customFolder);
        calvaApiBackgroundImageTask.execute(url);
    }

    private static void downloadColorSettings(final String url, File customerFolder, Context context) {
        CalvaApiColorSettingsTask calbaApiColorSettingsTask = new CalvaApiColorSettingsTask(url, context);
        try {
            // get() blocks the calling thread; after 5000 ms a TimeoutException is thrown and
            // handled below, while the task itself keeps running.
            ColorSetting result = calbaApiColorSettingsTask.execute().get(API_TIMEOUT_IN_MS,
                    TimeUnit.MILLISECONDS);

            // A null result leaves any earlier settings file untouched.
            if (result == null) {
                return;
            }

            FileOutputStream fout = null;
            ObjectOutputStream oos = null;
            try {
                // Each successful download replaces the previous settings file in full.
                fout = new FileOutputStream(CALVA_DATA_CUSTOM_COLOR_DIRECTORY);
                oos = new ObjectOutputStream(fout);
                oos.writeObject(result);
            } catch (java.io.IOException e) {
                Log.e(TAG, "Can't write object.");
            } finally {
                if (oos != null) {
                    try {
                        fout.close();
                        oos.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Can't close stream");
                    }
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException | TimeoutException e) {
            Log.i("Customizer: ", "Could not download color settings!");
        }
    }

    public static Drawable loadCustomizedIcon(Context context, int icon) {
        Drawable drawable = VectorDrawableCompat.create(context.getResources(), icon, context.getTheme());

        File colorSettingsFile = new File(CALVA_DATA_CUSTOM_COLOR_DIRECTORY);
        // Without a stored settings file the icon keeps the colors of its own vector resource.
        if (!colorSettingsFile.exists()) {
            return drawable;
        }

        // Color.parseColor takes strings such as "#RRGGBB"; with "#FF0000" the filter paints the
        // icon red, and SRC_ATOP keeps the icon's own transparency.
        if (drawable != null && colorSetting != null && colorSetting.getHeaderHighlightColor().getCurrentColor() != null) {
            drawable.setColorFilter(
                    new PorterDuffColorFilter(Color.parseColor(colorSetting.getHeaderHighlightColor().getCurrentColor())
                            , PorterDuff.Mode.SRC_ATOP));
        }

        return drawable;

    }

    public static Button loadCustomziedButton(Context context, Button button) {

        File colorSettingsFile = new File(CALVA_DATA_CUSTOM_COLOR_DIRECTORY);
        if (!colorSettingsFile.exists()) {
            return button;
        }

        if (button != null && colorSetting != null) {

            // setBackgroundColor swaps the button's background drawable for a flat fill in the
            // action item color.
            button.setBackgroundColor(Color.parseColor(colorSetting.getActionItemColor().getCurrentColor()));
        }

        return button;
    }

    @Nullable
    private static ColorSetting getColorSetting() {
        ColorSetting result = null;
        ObjectInputStream oin = null;
        // A missing file, unreadable content or an incompatible ColorSetting class all land in the
        // catch, leaving the result null.
        try (FileInputStream fin = new FileInputStream(CALVA_DATA_CUSTOM_COLOR_DIRECTORY)) {
            oin = new ObjectInputStream(fin);
            result = (ColorSetting) oin.readObject();
        } catch (java.io.IOException
                | ClassNotFoundException e) {
            Log.e(TAG, "Can't load color settings.");
        } finally {
            if (oin != null) {
                try {
                    oin.close();
                } catch (IOException e) {
                    Log.e(TAG, "Can't close stream");
                }
            }
        }
        return result;
    }

    public static int getBurgerIconColor(int defaultColor) {
        // For example, "#00FF00" yields 0xFF00FF00 (opaque green); when no settings or no color
        // are loaded, the caller's default is returned unchanged.
        if (colorSetting == null || colorSetting.getHeaderHighlightColor().getCurrentColor() == null) {
            return defaultColor;
        }
        return Color.parseColor(colorSetting.getHeaderHighlightColor().getCurrentColor());
    }

    public static void setUserProfile(LinearLayout userBackground) {

        File keyvisualFile = new File(CALVA_DATA_CUSTOM_DIRECTORY, KEYVISUAL);
        // An empty file, as left when the image could not be decoded, is skipped so the layout
        // keeps its existing background.
        if (keyvisualFile.exists() && keyvisualFile.length() > 0) {
            Bitmap src = BitmapFactory.decodeFile(keyvisualFile.getAbsolutePath());

            Drawable drawable = new BitmapDrawable(src);
            userBackground.setBackground(drawable);
        }
    }

}
