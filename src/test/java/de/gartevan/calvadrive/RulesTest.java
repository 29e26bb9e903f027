/*
 * Checks the sort rule of CMISObjectComparator: folders come before documents, and within each
 * group names are compared without regard to case. DESCENDING reverses the name order inside each
 * group but still puts folders first. object() builds a dynamic proxy CmisObject that answers only
 * getName and getBaseTypeId, and returns null for every other method.
 */
package de.gartevan.calvadrive;

import static org.junit.Assert.assertEquals;

import de.gartevan.calvadrive.utils.CMISObjectComparator;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.junit.Test;

/** The rules the browsing jobs rest on. */
public class RulesTest {

    /**
     * The proxy returns the given name for getName, the given type for getBaseTypeId, and null for
     * any other call.
     */
    private static CmisObject object(String name, BaseTypeId type) {
        return (CmisObject) Proxy.newProxyInstance(RulesTest.class.getClassLoader(), new Class<?>[]{CmisObject.class},
                (proxy, method, args) -> "getName".equals(method.getName()) ? name
                        : "getBaseTypeId".equals(method.getName()) ? type : null);
    }

    /**
     * The objects are copied into a new list before sorting, so the caller's array keeps its order
     * and can be sorted again with the other order.
     */
    private static List<String> sorted(CMISObjectComparator.SortOrder order, CmisObject... objects) {
        List<CmisObject> list = new ArrayList<>(Arrays.asList(objects));
        list.sort(new CMISObjectComparator(order));
        List<String> names = new ArrayList<>();
        list.forEach(o -> names.add(o.getName()));
        return names;
    }

    @Test
    public void comparatorPutsFoldersFirstAndSortsNamesIgnoringCase() {
        CmisObject[] objects = {object("b.txt", BaseTypeId.CMIS_DOCUMENT), object("zeta", BaseTypeId.CMIS_FOLDER),
                object("A.txt", BaseTypeId.CMIS_DOCUMENT), object("Alpha", BaseTypeId.CMIS_FOLDER)};
        // Ascending: the folders Alpha and zeta come first, with a before z once case is ignored,
        // then the documents A.txt and b.txt. Descending keeps the folders in front but reverses
        // each group, giving zeta, Alpha, b.txt, A.txt.
        assertEquals(Arrays.asList("Alpha", "zeta", "A.txt", "b.txt"),
                sorted(CMISObjectComparator.SortOrder.ASCENDING, objects));
        assertEquals(Arrays.asList("zeta", "Alpha", "b.txt", "A.txt"),
                sorted(CMISObjectComparator.SortOrder.DESCENDING, objects));
    }
}
