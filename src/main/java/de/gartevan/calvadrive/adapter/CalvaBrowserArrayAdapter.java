/*
 * Builds list rows for the repository browser from CMIS objects. Each row shows the object's name,
 * a second line with modification date and content size, and a type icon. Documents marked as
 * favourite also get a heart. The adapter keeps the same list it hands to ArrayAdapter and reads
 * each row's object from it by position in getView. The layout inflater is fetched on first use
 * and kept, and rows handed back by the list are reused rather than inflated again.
 */
package de.gartevan.calvadrive.adapter;

import android.content.Context;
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

import java.math.BigInteger;
import java.util.List;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

/**
 * The array adapter that handles the repository browser.
 */
@SuppressWarnings("PMD.MoreThanOneLogger")
public class CalvaBrowserArrayAdapter extends ArrayAdapter<CmisObject> {
    private static final String TAG = "CalvaBrowserArrayAdapter";

    private final Context context;

    private Session session;
    private List<CmisObject> cmisObjects;

    private LayoutInflater inflater;

    /**
     * The constructor.
     * 
     * @param context
     *            ApplicationContext
     * @param cmisObjects
     *            List of CmisObjects
     * @param session
     *            CMIS session
     */
    public CalvaBrowserArrayAdapter(final Context context, final List<CmisObject> cmisObjects, final Session session) {
        // The row layout passed here is the same one getView inflates, and the list is the same
        // one kept in the field, so the row count and the row contents come from one source.
        super(context, R.layout.rowlayout_browser, cmisObjects);

        this.context = context;
        this.session = session;
        this.cmisObjects = cmisObjects;
    }

    /**
     * Returns convertView, inflated only when none is given, after filling it from the object at
     * position. The size check and the null check below each return the row unfilled when there is
     * no readable object.
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        if (this.inflater == null) {
            this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.rowlayout_browser, null);
        }
        // The selector background is set on every call, on new and recycled rows alike.
        convertView.setBackground(this.context.getResources().getDrawable(R.drawable.browser_selector));
        // get layout-elements
        final TextView text = (TextView) convertView.findViewById(R.id.firstLine);
        final TextView infos = (TextView) convertView.findViewById(R.id.secondLine);
        final ImageView img = (ImageView) convertView.findViewById(R.id.icon);
        final ImageView fav = (ImageView) convertView.findViewById(R.id.icon_favourite);
        // A position past the end of the list returns the row without filling it.
        if (this.cmisObjects.size() > position) {
            CmisObject cmisObject = null;
            // A CmisRuntimeException from reading the list is logged and leaves cmisObject null,
            // so the filling below is skipped.
            try {
                cmisObject = this.cmisObjects.get(position);
            } catch (CmisRuntimeException e) {
                Log.e(TAG, e.getMessage(), e);
            }

            // set text of first and second line
            if (cmisObject != null) {

                // A result above zero picks the shared folder icon further down. It is computed
                // for every object, but only the folder branch reads it.
                int shared = CalvaUtils.isSharedFolder(cmisObject);

                text.setText(cmisObject.getName());

                BigInteger contentStreamLength = cmisObject.getPropertyValue("cmis:contentStreamLength");
                // A null content stream length counts as size 0, so formatToInfoList always
                // receives a number.
                long size = contentStreamLength != null ? contentStreamLength.longValue() : 0;
                String content =
                    this.context.getString(R.string.modification_date) + " "
                        + CalvaUtils.formatToInfoList(cmisObject.getLastModificationDate(), size, this.context);
                infos.setText(content);

                // select icons
                if ("ds:linkingFolder".equals(cmisObject.getType().getId())) {
                    img.setImageDrawable(Customizer.loadCustomizedIcon(this.context, R.drawable.folder_link_closed));
                    fav.setImageDrawable(null);
                } else if (BaseTypeId.CMIS_FOLDER == cmisObject.getBaseTypeId()) {
                    if (shared > 0) {
                        img.setImageDrawable(Customizer.loadCustomizedIcon(this.context, R.drawable.folder_shared_closed));
                    }
                    else {
                        img.setImageDrawable(Customizer.loadCustomizedIcon(this.context, R.drawable.folder_closed));
                    }
                    fav.setImageDrawable(null);
                } else if (BaseTypeId.CMIS_DOCUMENT == cmisObject.getBaseTypeId()) {
                    // The document icon is chosen by CalvaUtils from the object's name alone.
                    img.setImageResource(CalvaUtils.selectItemIcon(cmisObject.getName()));

                    // Only documents can show the favourite heart. Other objects clear it.
                    if (CalvaUtils.isMarkedFavourite(cmisObject)) {
                        fav.setImageDrawable(Customizer.loadCustomizedIcon(this.context, R.drawable.heart));
                        fav.setVisibility(View.VISIBLE);
                    } else {
                        fav.setVisibility(View.INVISIBLE);
                    }
                } else {
                    img.setImageResource(R.drawable.ic_launcher);
                    fav.setImageDrawable(null);
                }
            }
        }
        return convertView;
    }

}
