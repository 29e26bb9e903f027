/*
 * Sorts CMIS objects for a listing in two groups: folders first, then everything else, and within
 * each group by case-insensitive name.
 */
package de.gartevan.calvadrive.utils;

import java.util.Comparator;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;

/**
 * Orders a listing: folders before documents, each by name, ignoring case, in the given order.
 */
public class CMISObjectComparator implements Comparator<CmisObject> {

    public enum SortOrder {
        ASCENDING, DESCENDING
    }

    private final SortOrder sortOrder;

    public CMISObjectComparator(SortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    public int compare(CmisObject first, CmisObject second) {
        boolean firstIsFolder = BaseTypeId.CMIS_FOLDER == first.getBaseTypeId();
        boolean secondIsFolder = BaseTypeId.CMIS_FOLDER == second.getBaseTypeId();
        // Folders come first whatever the order, because DESCENDING only reverses the names inside
        // each group; with names "b" (folder), "a" (document) and "c" (folder), descending order
        // gives c, b, a.
        if (firstIsFolder != secondIsFolder) {
            return firstIsFolder ? -1 : 1;
        }
        int byName = first.getName().compareToIgnoreCase(second.getName());
        // Negating the name comparison turns ascending order into descending.
        return sortOrder == SortOrder.ASCENDING ? byName : -byName;
    }
}
