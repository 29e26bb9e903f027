package de.gartevan.calvadrive.utils;

import android.os.Environment;

/**
 * The app's folders on the external storage.
 */
public final class CalvaDriveConstant {

    private static final String CALVA_DATA = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CalvaDrive";
    /** Downloaded documents, listed by DownloadedFilesFragment. */
    public static final String CALVA_DATA_DOWNLOAD = CALVA_DATA + "/download";
    /** Opened documents and camera photos waiting for their upload. */
    public static final String CALVA_DATA_TMP = CALVA_DATA + "/tmp";

    private CalvaDriveConstant() {
    }
}
