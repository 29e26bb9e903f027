/*
 * Builds browser rows from three parallel string lists: titles, info lines and type names, each
 * read at the same position. The title list decides the row count, so the other two lists must be
 * at least as long or getView fails with an index error. Icons come only from the type string and,
 * for documents, from the title.
 */
package de.gartevan.calvadrive.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.gartevan.calvadrive.R;
import de.gartevan.calvadrive.utils.CalvaUtils;

import java.util.List;

/**
 * The array adapter that handles the repository browser.
 */
@SuppressWarnings("PMD.MoreThanOneLogger")
public class CalvaOfflineBrowserArrayAdapter extends ArrayAdapter<String> {

    private final Context context;

    private List<String> titleList;
    private List<String> infoList;
    private List<String> cmisObjectList;

    /**
     * Constructor.
     * 
     * @param context
     *            The context.
     * @param titleList
     *            The titles.
     * @param infoList
     *            The subtitles.
     * @param cmisObjectList
     *            The object types for icon definition.
     */
    public CalvaOfflineBrowserArrayAdapter(final Context context, final List<String> titleList, final List<String> infoList,
        final List<String> cmisObjectList) {
        super(context, R.layout.rowlayout_browser, titleList);

        this.context = context;
        this.titleList = titleList;
        this.infoList = infoList;
        this.cmisObjectList = cmisObjectList;
    }

    /**
     * Counts rows by titles alone. The sizes of infoList and cmisObjectList are never checked.
     */
    @Override
    public int getCount() {
        return this.titleList.size();
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {

        final LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is ignored. Passing parent with
        // false applies its layout parameters without attaching the row to it.
        final View rowView = inflater.inflate(R.layout.rowlayout_browser, parent, false);
        rowView.setBackground(this.context.getResources().getDrawable(R.drawable.browser_selector));
        // get layout-elements
        final TextView text = (TextView) rowView.findViewById(R.id.firstLine);
        final TextView infos = (TextView) rowView.findViewById(R.id.secondLine);
        final ImageView img = (ImageView) rowView.findViewById(R.id.icon);

        text.setText(this.titleList.get(position));
        infos.setText(this.infoList.get(position));

        // select icon
        if ("cmis:folder".equals(this.cmisObjectList.get(position))) {
            img.setImageResource(R.drawable.folder_closed);
        } else if ("ds:linkingFolder".equals(this.cmisObjectList.get(position))) {
            img.setImageResource(R.drawable.folder_link_closed);
        } else if ("cmis:document".equals(this.cmisObjectList.get(position))) {
            img.setImageResource(CalvaUtils.selectItemIcon(this.titleList.get(position)));
        } else {
            img.setImageResource(R.drawable.ic_launcher);
        }

        return rowView;
    }

}
