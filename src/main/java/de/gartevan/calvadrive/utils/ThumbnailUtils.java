/*
 * Chooses the picture for a tile in the tile view. generateDrawable walks the object's renditions
 * and returns the first one of kind cmis:thumbnail whose content decodes to a bitmap. If no
 * rendition decodes, it falls back to the icon that CalvaUtils.selectItemIcon picks from the
 * object's name, loaded through getDrawable. A rendition that fails to read is logged and skipped,
 * so one broken thumbnail never hides a later good one.
 */
package de.gartevan.calvadrive.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Rendition;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

/**
 * Pictures for the tile view: a document's thumbnail rendition, or the icon of its type.
 */
public final class ThumbnailUtils {

    private static final String TAG = ThumbnailUtils.class.getSimpleName();

    private ThumbnailUtils() {
    }

    /**
     * Decodes the object's thumbnail rendition, which the tile view's operation context asks for;
     * without one, the object's type icon.
     */
    public static Drawable generateDrawable(CmisObject object, Context context) {
        // A null list means the object carries no renditions at all, and the method goes straight
        // to the name-based icon.
        List<Rendition> renditions = object.getRenditions();
        if (renditions != null) {
            for (Rendition rendition : renditions) {
                if ("cmis:thumbnail".equals(rendition.getKind())) {
                    try {
                        ContentStream contentStream = rendition.getContentStream();
                        if (contentStream != null) {
                            // try-with-resources closes the stream whether decoding succeeds or
                            // not. A null bitmap, from content that is not an image, falls through
                            // to the next rendition and finally to the icon.
                            try (InputStream stream = contentStream.getStream()) {
                                Bitmap bitmap = BitmapFactory.decodeStream(stream);
                                if (bitmap != null) {
                                    return new BitmapDrawable(context.getResources(), bitmap);
                                }
                            }
                        }
                    } catch (IOException | CmisRuntimeException e) {
                        // The catch sits inside the loop, so a read or server failure on one
                        // rendition still lets the remaining renditions be tried.
                        Log.e(TAG, "Can't read thumbnail", e);
                    }
                }
            }
        }
        return getDrawable(CalvaUtils.selectItemIcon(object.getName()), context);
    }

    /**
     * The resource id is resolved against the given context's theme and resources, so callers pass
     * an R.drawable id.
     */
    public static Drawable getDrawable(int resource, Context context) {
        return ContextCompat.getDrawable(context, resource);
    }
}
