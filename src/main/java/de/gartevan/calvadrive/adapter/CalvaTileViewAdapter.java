/*
 * Builds tiles for a grid view of CMIS objects. Each tile shows the name, an icon or document
 * thumbnail, and a heart for documents marked as favourite. Document thumbnails are cached in a
 * map keyed by object id. That map is the one passed in, so entries added here are seen by the
 * caller and by later tiles. The inflater is fetched on first use and kept, and recycled tiles are
 * refilled in place.
 */
package de.gartevan.calvadrive.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.gartevan.calvadrive.R;
import de.gartevan.calvadrive.custom.Customizer;
import de.gartevan.calvadrive.utils.CalvaUtils;
import de.gartevan.calvadrive.utils.ThumbnailUtils;

import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

/**
 * The array adapter that handles the tile view of the repository browser.
 */
@SuppressWarnings("PMD.MoreThanOneLogger")
public class CalvaTileViewAdapter extends ArrayAdapter<CmisObject> {
    private static final String TAG = "CalvaTileViewAdapter";

    private final Context context;
    private final List<CmisObject> cmisObjects;

    private LayoutInflater inflater;
    /**
     * Cache of document thumbnails by object id, filled lazily in getView.
     */
    private Map<String, Drawable> thumbnailMap;

    /**
     * The Constructor.
     * 
     * @param context
     *            ApplicationContext
     * @param cmisObjects
     *            List of CmisObjects
     * @param thumbnailMap
     *             map of (file-id, thumbnail)
     */
    public CalvaTileViewAdapter(final Context context, final List<CmisObject> cmisObjects, Map<String, Drawable> thumbnailMap) {
        super(context, R.layout.tilelayout_browser, cmisObjects);

        this.context = context;
        this.cmisObjects = cmisObjects;
        this.thumbnailMap = thumbnailMap;
    }

    /**
     * Reads the object at position only when the index is in range. A CmisRuntimeException while
     * reading is logged, and the tile is returned unfilled, either as given or freshly inflated.
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        if (this.inflater == null) {
            this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        CmisObject cmisObject = null;
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.tilelayout_browser, null);
        }
        // get layout-elements
        final TextView text = (TextView) convertView.findViewById(R.id.title);
        final ImageView img = (ImageView) convertView.findViewById(R.id.icon);
        final ImageView fav = (ImageView) convertView.findViewById(R.id.icon_favourite);

        if (this.cmisObjects.size() > position) {
            try {
                cmisObject = this.cmisObjects.get(position);
            } catch (CmisRuntimeException e) {
                Log.e(TAG, e.getMessage(), e);
            }

            if (cmisObject != null) {
                // set title
                int shared = CalvaUtils.isSharedFolder(cmisObject);

                // The shared value above zero selects the shared folder icon, and only the folder
                // branch reads it.
                text.setText(cmisObject.getName());

                // The heart is set on every folder and document tile, then shown or hidden, and other
                // tiles hide it. This way a recycled tile never keeps a stale favourite image.
                Drawable heart = Customizer.loadCustomizedIcon(this.context, R.drawable.heart);

                // select icon
                if ("ds:linkingFolder".equals(cmisObject.getType().getId())) {
                    img.setImageDrawable(Customizer.loadCustomizedIcon(this.context, R.drawable.folder_link_closed));
                    fav.setImageDrawable(heart);
                    fav.setVisibility(View.INVISIBLE);
                } else if (BaseTypeId.CMIS_FOLDER == cmisObject.getBaseTypeId()) {
                    if (shared > 0) {
                        // The shared folder image is loaded through ThumbnailUtils, while the
                        // other folder icons go through Customizer.
                        img.setImageDrawable(ThumbnailUtils.getDrawable(R.drawable.folder_shared_closed, this.context));
                    }
                    else {
                        img.setImageDrawable(Customizer.loadCustomizedIcon(this.context, R.drawable.folder_closed));
                    }
                    fav.setImageDrawable(heart);
                    fav.setVisibility(View.INVISIBLE);
                } else if (BaseTypeId.CMIS_DOCUMENT == cmisObject.getBaseTypeId()) {

                    // A miss in the cache generates the drawable once and stores it under the
                    // object id, so later calls for the same id reuse it.
                    Drawable thumbnail = this.thumbnailMap.get(cmisObject.getId());

                    if (thumbnail == null) {
                        // If generation returns null, null is stored, so the next lookup misses
                        // again and regenerates.
                        thumbnail = ThumbnailUtils.generateDrawable(cmisObject, this.context);
                        this.thumbnailMap.put(cmisObject.getId(), thumbnail);
                    }
                    img.setImageDrawable(thumbnail);
                    fav.setImageDrawable(heart);
                    if (CalvaUtils.isMarkedFavourite(cmisObject)) {
                        fav.setVisibility(View.VISIBLE);
                    }
                    else {
                        fav.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // Objects of any other base type get the launcher icon. The heart is hidden,
                    // but its image is left as it was.
                    img.setImageResource(R.drawable.ic_launcher);
                    fav.setVisibility(View.INVISIBLE);
                }
            }
        }
        return convertView;
    }
}
